/*
 * Chooses which typed Message property setter setMsgProperty applies for a Selector.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息过滤器类型枚举
 * 
 *
 */
public enum EnumSelectorType {
	booleanProperty,
	byteProperty,
	shortProperty,
	intProperty,
	longProperty,
	floatProperty,
	doubleProperty,
	stringProperty,
	objectProperty
}
