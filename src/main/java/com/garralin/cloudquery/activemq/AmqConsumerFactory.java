/*
 * Picks the consumer class from the message type: Queue gives ActiveMqConsumer and Topic gives
 * ActiveMqTopicConsumer. A null param returns null. The caller still has to call init on the
 * result.
 */
package com.garralin.cloudquery.activemq;

public class AmqConsumerFactory {
	public static IAmqConsumer create(AmqParam param){
		if(param==null)
			return null;		
		IAmqConsumer consumer = null;
		switch(param.get_mqType()){
		case Queue:
			consumer =  new ActiveMqConsumer(param);			
			break;
		case Topic:
			consumer = new ActiveMqTopicConsumer(param);
			break;		
		}
		return consumer;
	}
}
