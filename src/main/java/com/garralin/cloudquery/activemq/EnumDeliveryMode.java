package com.garralin.cloudquery.activemq;

/**
 * 消息队列持久化模式枚举
 * 不持久化
 * 持久化
 * 
 *
 */
public enum EnumDeliveryMode {
	/**
	 * Names mirror the JMS DeliveryMode constants of the same names.
	 */
	NON_PERSISTENT,
	PERSISTENT
}
