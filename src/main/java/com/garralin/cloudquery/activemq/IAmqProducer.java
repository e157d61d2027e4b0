/*
 * Producer contract returned by AmqProducerFactory. Callers send text, bytes, serializable, map,
 * stream or prebuilt messages, with an optional Selector list applied as message properties, then
 * close. In AmqProducerBase every send method reports failure by returning false rather than
 * throwing, so callers must check the result.
 */
package com.garralin.cloudquery.activemq;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * 消息生产者的接口
 *
 */
public interface IAmqProducer {
	Connection getConnection();
	Session getSession();
	Destination getDestination();
	MessageProducer getProducer();
	AmqParam getParam();
	
	/**
	 * 初始化
	 */
	boolean init();
	
	/**
	 * 发送字符串消息
	 * 参数：消息内容
	 */
	boolean sendString(String msg, List<Selector> filters);
	
	/**
	 * 发送字节消息
	 * 参数：消息内容
	 */
	boolean sendBytes(byte[] msg, List<Selector> filters);
	
	/**
	 * 发送实现Serializable的对象的消息
	 * 参数：消息内容
	 */
	boolean sendSerializable(Serializable msg, List<Selector> filters);
	
	/**
	 * 发送字典对象的消息
	 * 参数：消息内容
	 */
	boolean sendMap(Map<String, Object> map, List<Selector> filters);
	
	/**
	 * 发送Object对象的消息<br>
	 * 参数：消息内容
	 */
	boolean sendObject(Object msg, List<Selector> filters);
	
	/**
	 * 发送Message对象的消息
	 * 参数：消息内容
	 */
	boolean send(Message msg);
	
	/**
	 * 关闭
	 */
	boolean close();
}
