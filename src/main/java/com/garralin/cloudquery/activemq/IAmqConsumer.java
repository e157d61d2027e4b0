/*
 * Consumer contract: it exposes its JMS connection, session, destination, consumer and AmqParam,
 * takes an AmqListener, starts receiving and closes its thread and objects.
 */
package com.garralin.cloudquery.activemq;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * 消息消费者统一接口
 *
 */
public interface IAmqConsumer {
	Connection getConnection();
	Session getSession();
	Destination getDestination();
	MessageConsumer getConsumer();
	AmqParam getParam();
	
	/**
	 * 初始化
	 */
	boolean init();
	
	/**
	 * 启动消息消费，开始接收消息
	 */
	boolean startReceiveMsg();
	
	/**
	 * 添加AmqListener消息监听对象
	 */
	void addListener(AmqListener listener);
	
	/**
	 * 终止消息消费线程和内部对象
	 */
	boolean close();
}
