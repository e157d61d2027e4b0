/*
 * Builds a producer-side broker URL from an AmqParam, then in init opens a connection, session,
 * destination and message producer with the configured delivery mode. The option order differs
 * from the consumer's: the async-send flag comes first and is always written. After it come the
 * producer window size (only when async send is on), acknowledge optimisation, and finally the
 * redelivery limit. Because the first option is always present, every later option can start with
 * "&".
 */
package com.garralin.cloudquery.activemq;

import javax.jms.DeliveryMode;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMqProducer extends AmqProducerBase{
	private String _active_mq_url;
	public ActiveMqProducer(AmqParam param){
		super();
		_param = param;
		_active_mq_url = String.format("failover:(%s)", _param.getClusterUrl());
		_active_mq_url+="?";
		// Written as an explicit true or false, so the query string never begins with "&".
		_active_mq_url+="jms.useAsyncSend="+(_param.is_useAsyncSend()?"true":"false");
		if(_param.is_useAsyncSend()){
			// With the default window size the URL gains "&jms.producerWindowSize=1024000".
			_active_mq_url+="&jms.producerWindowSize="+_param.get_producerWindowSize();		
		}
		if(_param.is_prefetchAck()){
			_active_mq_url+="&jms.optimizeAcknowledge=true";
			Long timeOut = _param.get_timeOut();
			if(timeOut>0){
				_active_mq_url+="&jms.optimizeAcknowledgeTimeOut="+timeOut;
			}
		}
		int maximumRedeliveries = _param.get_maximumRedeliveries();
		// Non-positive values are raised to 1, as on the consumer side.
		if(maximumRedeliveries<=0)maximumRedeliveries = 1;
		_active_mq_url+="&jms.redeliveryPolicy.maximumRedeliveries="+maximumRedeliveries;		
	}
	
	@Override
	public boolean init(){
		boolean ret = true;
        try {        	
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(_active_mq_url);			
			_connection = factory.createConnection();
			_connection.start();
			// Only SESSION_TRANSACTED makes a transacted session; under JMS, its sends reach the
			// broker only after the session commits.
			switch(_param.get_ackType()){
			case AUTO_ACKNOWLEDGE:
				_session = _connection.createSession(false,Session.AUTO_ACKNOWLEDGE);
				break;
			case CLIENT_ACKNOWLEDGE:
				_session = _connection.createSession(false,Session.CLIENT_ACKNOWLEDGE);
				break;
			case DUPS_OK_ACKNOWLEDGE:
				_session = _connection.createSession(false,Session.DUPS_OK_ACKNOWLEDGE);
				break;
			case SESSION_TRANSACTED:
				_session = _connection.createSession(true,Session.SESSION_TRANSACTED);
				break;			
			}			
			String queueName = _param.get_key();
			// The destination name gets the same prefetch suffix as ActiveMqConsumer builds, e.g.
			// "orders?consumer.prefetchSize=1" with the default size.
			if(_param.get_prefetchSize()>0)
				queueName+="?consumer.prefetchSize="+_param.get_prefetchSize();
			switch(_param.get_mqType()){
			case Queue:
				_destination = _session.createQueue(queueName);				
				break;
			case Topic:
				_destination = _session.createTopic(queueName);				
				break;
			}			
			_producer = _session.createProducer(_destination);
			// The delivery mode is set on the producer itself, so it applies to every send made
			// through it.
			switch(_param.get_mode()){
			case NON_PERSISTENT:
				_producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				break;
			case PERSISTENT:
				_producer.setDeliveryMode(DeliveryMode.PERSISTENT);
				break;			
			}			
		} catch (Exception e) {
			_logger.error("",e);
			ret = false;
		}
        return ret;
	}		
}
