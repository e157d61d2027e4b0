/*
 * Builds an ActiveMQ broker URL from an AmqParam when constructed, then in init opens a
 * connection, a session, a queue or topic destination and a message consumer from it. The
 * constructor wraps the cluster URL in a failover transport and appends a redelivery limit and,
 * optionally, acknowledge optimisation. init must run before the base class's startReceiveMsg,
 * because receiving reads the _consumer set here.
 */
package com.garralin.cloudquery.activemq;

import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMqConsumer extends AmqConsumerBase {
	private String _active_mq_url;

	public ActiveMqConsumer(AmqParam param) {
		super();
		_param = param;
		_active_mq_url = String.format("failover:(%s)", _param.getClusterUrl());
		_active_mq_url += "?";
		// 重试次数，至少为1
		int maximumRedeliveries = _param.get_maximumRedeliveries();
		// A zero or negative setting is raised to 1, so the URL always carries a positive
		// redelivery limit.
		if (maximumRedeliveries <= 0)
			maximumRedeliveries = 1;
		_active_mq_url += "jms.redeliveryPolicy.maximumRedeliveries=" + maximumRedeliveries;
		// 开启预确认优化
		if (_param.is_prefetchAck()) {
			_active_mq_url += "&jms.optimizeAcknowledge=true";
			Long timeOut = _param.get_timeOut();
			// The timeout option is added only when it is positive; the default of 0 adds nothing.
			if (timeOut > 0) {
				_active_mq_url += "&jms.optimizeAcknowledgeTimeOut=" + timeOut;
			}
		}
	}

	@Override
	public boolean init() {
		boolean ret = true;
		try {
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(_active_mq_url);
			_connection = factory.createConnection();
			_connection.start();
			// Only SESSION_TRANSACTED opens a transacted session; the other three use a
			// non-transacted session with the matching acknowledge mode.
			switch (_param.get_ackType()) {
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
			// The prefetch size rides on the destination name, so key "orders" with size 10
			// becomes "orders?consumer.prefetchSize=10". A size of 0 or less leaves the name
			// unchanged.
			if (_param.get_prefetchSize() > 0)
				queueName += "?consumer.prefetchSize=" + _param.get_prefetchSize();
			switch (_param.get_mqType()) {
			case Queue:
				_destination = _session.createQueue(queueName);
				break;
			case Topic:
				_destination = _session.createTopic(queueName);
				break;
			}
			_consumer = _session.createConsumer(_destination, _param.get_selector());
		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
			ret = false;
		}
		return ret;
	}
}
