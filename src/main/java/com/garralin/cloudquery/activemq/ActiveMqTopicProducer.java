/*
 * Topic-only producer: builds its URL from the cluster URL as given, with the async-send flag
 * first, then the window size when async is on, then optional acknowledge optimisation and the
 * redelivery limit. init opens a connection, session, topic and producer and sets the configured
 * delivery mode. The topic name carries the same consumer options as ActiveMqTopicConsumer builds.
 */
package com.garralin.cloudquery.activemq;

import javax.jms.DeliveryMode;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMqTopicProducer extends AmqProducerBase{
	private String _active_mq_url;	
	public ActiveMqTopicProducer(AmqParam param) {
		super();
		_param = param;				
		// The cluster URL is used unwrapped, unlike ActiveMqProducer, which adds "failover:(...)".
		_active_mq_url = _param.getClusterUrl();
		_active_mq_url+="?";
		// Always present, so each later option is joined with "&".
		_active_mq_url+="jms.useAsyncSend="+(_param.is_useAsyncSend()?"true":"false");
		if(_param.is_useAsyncSend()){
			// Only sent with async send; the default adds "&jms.producerWindowSize=1024000".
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
		// Non-positive values are raised to 1.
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
			// The only transacted case; under JMS, sends become visible after a commit.
			case SESSION_TRANSACTED:
				_session = _connection.createSession(true,Session.SESSION_TRANSACTED);
				break;			
			}			
			String queueName = _param.get_key();
			// Example: key "news", retroactive on and prefetch 5 give
			// "news?consumer.retroactive=true&consumer.prefetchSize=5".
			queueName += "?consumer.retroactive="+(_param.is_retroactive()?"true":"false");
			if(_param.get_prefetchSize()>0)
				queueName += "&consumer.prefetchSize="+_param.get_prefetchSize();
			// Always a topic, regardless of _mqType.
			_destination = _session.createTopic(queueName);			
			_producer = _session.createProducer(_destination);
			switch(_param.get_mode()){
			case NON_PERSISTENT:
				_producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
				break;
			case PERSISTENT:
				_producer.setDeliveryMode(DeliveryMode.PERSISTENT);
				break;			
			}			
		} catch (Exception e) {
			_logger.error(e.getMessage(),e);
			e.printStackTrace();
			ret = false;
		}
        return ret;
	}
}
