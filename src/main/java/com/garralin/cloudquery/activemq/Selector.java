/*
 * Holds one message property: a key, a value and the type that picks the setter. setMsgProperty
 * casts the value to that type's wrapper class, so an intProperty needs an Integer value; a Long
 * fails the send.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息过滤器对象<br>
 *
 */
public class Selector {
	private String _key;
	private Object _value;
	private EnumSelectorType _selectorType;

	/**
	 * 设置过滤器属性名称
	 */
	public void set_key(String _key) {
		this._key = _key;
	}
	/**
	 * 获取过滤器属性名称
	 */
	public String get_key() {
		return _key;
	}
	/**
	 * 设置过滤器属性值
	 */
	public void set_value(Object _value) {
		this._value = _value;
	}
	/**
	 * 获取过滤器属性值
	 */
	public Object get_value() {
		return _value;
	}
	/**
	 * 设置过滤器属性类型
	 */
	public void set_selectorType(EnumSelectorType _selectorType) {
		this._selectorType = _selectorType;
	}
	/**
	 * 获取过滤器属性类型
	 */
	public EnumSelectorType get_selectorType() {
		return _selectorType;
	}
}
