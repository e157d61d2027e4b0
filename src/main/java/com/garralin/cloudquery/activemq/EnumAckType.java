/*
 * Acknowledgement modes; HandleMessageBase acts only on CLIENT_ACKNOWLEDGE and SESSION_TRANSACTED.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息队列反馈模式枚举
 * 自动、手动、事务
 *
 */
public enum EnumAckType {
	AUTO_ACKNOWLEDGE,
	CLIENT_ACKNOWLEDGE,
	DUPS_OK_ACKNOWLEDGE,
	SESSION_TRANSACTED
}
