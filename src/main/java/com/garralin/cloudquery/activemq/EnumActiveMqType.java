/*
 * Destination kind; the factory and statistics code branch on Queue versus Topic.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息队列类型枚举
 * 点对点、订阅发布
 * 
 *
 */
public enum EnumActiveMqType {
	Queue,
	Topic
}
