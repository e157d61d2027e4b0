/*
 * Maps AmqParam's queue-or-topic type to the matching producer class; a null param yields null.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息生产者的工厂类<br>
 * 通过AmqParam来判断实例化哪一种消息生产者<br>
 */
public class AmqProducerFactory {
	/**
	 * 根据参数创建消息生产者，参数为空时返回null
	 */
	public static IAmqProducer create(AmqParam param){
		if(param == null)
			return null;
		
		//生成消息生产者
		IAmqProducer producer = null;
		switch (param.get_mqType()){
		case Queue:
			producer = new ActiveMqProducer(param);
			break;
		case Topic:
			producer = new ActiveMqTopicProducer(param);
			break;
		}  
		return producer;
    }
}
