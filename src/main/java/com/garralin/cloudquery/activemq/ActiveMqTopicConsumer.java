/*
 * Topic-only consumer: the URL is the cluster URL as given plus a redelivery limit and optional
 * acknowledge optimisation. init opens a connection, session, topic and consumer with the
 * configured selector. The topic name carries consumer options: the retroactive flag always, and
 * the prefetch size when positive.
 */
package com.garralin.cloudquery.activemq;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMqTopicConsumer extends AmqConsumerBase{
	private String _active_mq_url;
	public ActiveMqTopicConsumer(AmqParam param){
		super();
		_param = param;
		// No failover wrapper is added here, so failover applies only if the configured cluster
		// URL already contains it.
		_active_mq_url = _param.getClusterUrl();
		_active_mq_url+="?";
		int maximumRedeliveries = _param.get_maximumRedeliveries();
		// Non-positive values become 1.
		if(maximumRedeliveries<=0)maximumRedeliveries = 1;
		_active_mq_url+="jms.redeliveryPolicy.maximumRedeliveries="+maximumRedeliveries;
		if(_param.is_prefetchAck()){
			_active_mq_url+="&jms.optimizeAcknowledge=true";
			Long timeOut = _param.get_timeOut();
			if(timeOut>0){
				_active_mq_url+="&jms.optimizeAcknowledgeTimeOut="+timeOut;
			}
		}
	}
	@Override
	public boolean init(){
		boolean ret = true;
        try {        	
			ActiveMQConnectionFactory factory =  new ActiveMQConnectionFactory(_active_mq_url);
			_connection = factory.createConnection();
			_connection.start();
			switch(_param.get_ackType()){
			case AUTO_ACKNOWLEDGE:
				_session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				break;
			case CLIENT_ACKNOWLEDGE:
				_session = _connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
				break;
			case DUPS_OK_ACKNOWLEDGE:
				_session = _connection.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
				break;
			case SESSION_TRANSACTED:
				_session = _connection.createSession(true, Session.SESSION_TRANSACTED);
				break;			
			}
			String queueName = _param.get_key();
			// Example: key "news", retroactive off and prefetch 1 give
			// "news?consumer.retroactive=false&consumer.prefetchSize=1". Because retroactive
			// always takes the "?", prefetch always uses "&".
			queueName += "?consumer.retroactive="+(_param.is_retroactive()?"true":"false");
			if(_param.get_prefetchSize()>0)
				queueName += "&consumer.prefetchSize="+_param.get_prefetchSize();
			// A topic is created whatever _mqType says.
			_destination = _session.createTopic(queueName);			
			_consumer = _session.createConsumer(_destination,_param.get_selector());			
		} catch (Exception e) {
			_logger.error(e.getMessage(),e);
			e.printStackTrace();
			ret = false;
		}
        
        return ret;
	}
}
