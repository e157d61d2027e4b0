package com.garralin.cloudquery.activemq;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * 消息处理者基类<br>
 * 包含AmqMessageObject、AmqConsumerBase、AmqListener对象<br>
 *
 */
public class HandleMessageBase implements Runnable {
	/**
	 * Runs one listener callback for one message, then acknowledges or recovers on the consumer's
	 * session.
	 */
	AmqMessageObject _msg;
	AmqListener _listener;
	AmqParam _param;
	Session _session;
	
	public HandleMessageBase(AmqMessageObject msg,
							 AmqConsumerBase consumer){
		_msg=msg;
		_listener = consumer.get_listener();
		_param = consumer.getParam();
		_session = consumer.getSession();
	}
	/**
	 * 开始执行消息通知
	 */
	public void run() {
		// With no listener, the message is neither acknowledged nor recovered.
		if(_listener!=null){
			_listener.onMessageEvent(_msg);
			
			Message msg = (Message)_msg.getSource();
			//确认消息成功处理
			if(_msg.is_suc()){
				// A transacted session commits; other modes get no explicit acknowledge here.
				switch(_param.get_ackType()){
				case CLIENT_ACKNOWLEDGE:
					try {
						msg.acknowledge();
					} catch (JMSException e) {
						e.printStackTrace();
					}
					break;
				case SESSION_TRANSACTED:
					try {
						_session.commit();
					} catch (JMSException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			//未确认成功时，回滚消息
			else{
				try {
					// recover (rollback in a transacted session) redelivers every unacknowledged
					// message of this session, not only this one.
					if(_session.getTransacted())
						_session.rollback();
					else
						_session.recover();
				} catch (JMSException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
