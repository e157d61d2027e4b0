/*
 * Sends JMS messages through the producer and session held in public fields, and releases them on
 * close. Each typed send method builds a message of one JMS body type from _session, copies the
 * Selector list onto it as typed properties via setMsgProperty, sends it on _producer and commits
 * if the session is transacted. init here does nothing and returns true, so the fields must be
 * filled before any send. A null session or producer shows up as a caught exception and a false
 * return. Failures are logged and returned as false rather than thrown.
 */
package com.garralin.cloudquery.activemq;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息生产者基类<br>
 * 实现生产者接口IAmqProducer
 *
 */
public class AmqProducerBase implements IAmqProducer{
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected Logger _logger = LoggerFactory.getLogger(this.getClass());
	public Connection _connection;
	public Session _session;
	public Destination _destination;
	public MessageProducer _producer;
	
	public AmqParam _param;
	
	public Connection getConnection() {
		return _connection;
	}

	public Destination getDestination() {
		return _destination;
	}

	public MessageProducer getProducer() {
		return _producer;
	}

	public Session getSession() {
		return _session;
	}

	public AmqParam getParam() {
		return _param;
	}

	
	/**
	 * 构造函数
	 */
	public AmqProducerBase() {
		
	}
	
	/**
	 * 初始化
	 * 
	 */
	public boolean init(){
		return true;
	}
	
	/**
	 * 发送字符串消息
	 * 参数：消息内容
	 */
	public boolean sendString(String msg, List<Selector> filters){
		try {
			TextMessage message = _session.createTextMessage(msg); 
			setMsgProperty(message, filters);
			_producer.send(message);
			// Committing right after each send makes every message its own transaction in a
			// transacted session. Without the commit, the message would stay uncommitted and
			// unseen by consumers.
			if(_session.getTransacted())_session.commit();
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 发送字节消息
	 * 参数：消息内容
	 */
	public boolean sendBytes(byte[] msg, List<Selector> filters){
		try {
			BytesMessage message = _session.createBytesMessage(); 
			setMsgProperty(message, filters);
			message.writeBytes(msg);
			_producer.send(message);
			if(_session.getTransacted())_session.commit();
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 发送实现Serializable的对象的消息
	 * 参数：消息内容
	 */
	public boolean sendSerializable(Serializable msg, List<Selector> filters){
		try {
			 ObjectMessage message = _session.createObjectMessage(msg); 
			 setMsgProperty(message, filters);
			 message.setObject(msg);
			 _producer.send(message);
			 if(_session.getTransacted())_session.commit();
			 return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 发送字典对象的消息
	 * 参数：消息内容
	 */
	public boolean sendMap(Map<String, Object> map, List<Selector> filters){
		try {
			MapMessage message = _session.createMapMessage(); 
			setMsgProperty(message, filters);
			// A null map throws here and the send returns false. JMS MapMessage.setObject accepts
			// only primitive wrappers, String and byte[], so any other value type makes the send
			// fail.
			for (Map.Entry<String, Object> entry : map.entrySet()) {  
				message.setObject(entry.getKey(),  entry.getValue());
			}  
			_producer.send(message);
			if(_session.getTransacted())_session.commit();
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 发送Object对象的消息<br>
	 * 参数：消息内容
	 */
	public boolean sendObject(Object msg, List<Selector> filters){
		try {
			StreamMessage message = _session.createStreamMessage(); 
			setMsgProperty(message, filters);
			// StreamMessage.writeObject likewise accepts only primitive wrappers, String and
			// byte[]. Other objects make the send fail.
			message.writeObject(msg);
			_producer.send(message);
			if(_session.getTransacted())_session.commit();
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 发送Message对象的消息
	 * 参数：消息内容
	 */
	public boolean send(Message msg){
		try {
			// msg is sent as given, with no Selector properties applied. A transacted session is
			// still committed, just as in the typed senders.
			_producer.send(msg);
			if(_session.getTransacted())_session.commit();
			
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * 关闭
	 */
	public boolean close(){
		// Closes in producer, session, connection order, child before parent. If one close throws,
		// the later ones are skipped and false is returned. The fields are not cleared.
		try {
			if(_producer!=null)
				_producer.close();
			if(_session!=null)
				_session.close();
			if(_connection!=null)
				_connection.close();
			
			return true;
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * Null filters or a null message set no properties. Each value's runtime type must match its
	 * selector type. A mismatch or a null type is logged and thrown on, so the send fails and
	 * returns false.
	 */
	private void setMsgProperty(Message message, List<Selector> filters) throws JMSException{
		try{
			if(filters!=null&&message!=null){
				for(Selector filter : filters){
					// A null selector type throws NullPointerException at this switch. A null
					// value in any primitive case throws while unboxing, whereas stringProperty
					// and objectProperty hand null to the setter.
					switch(filter.get_selectorType()){
					case booleanProperty:
						message.setBooleanProperty(filter.get_key(), (Boolean)filter.get_value());
						break;
					case byteProperty:
						message.setByteProperty(filter.get_key(), (Byte)filter.get_value());
						break;
					case shortProperty:
						message.setShortProperty(filter.get_key(), (Short)filter.get_value());
						break;
					case intProperty:
						message.setIntProperty(filter.get_key(), (Integer)filter.get_value());
						break;
					case longProperty:
						message.setLongProperty(filter.get_key(), (Long)filter.get_value());
						break;
					case floatProperty:
						message.setFloatProperty(filter.get_key(), (Float)filter.get_value());
						break;
					case doubleProperty:
						message.setDoubleProperty(filter.get_key(), (Double)filter.get_value());
						break;
					case stringProperty:
						message.setStringProperty(filter.get_key(), (String)filter.get_value());
						break;
					case objectProperty:
						message.setObjectProperty(filter.get_key(), filter.get_value());
						break;
					}
				}
			}
		}
		catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
			// The rethrow reaches the calling send method's catch, which logs the same exception a
			// second time and returns false.
			throw ex;
		} 
	}
}
