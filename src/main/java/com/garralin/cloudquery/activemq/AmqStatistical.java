/*
 * Reads ActiveMQ destination statistics over JMX. The constructor fills the service URL and broker
 * object name from host and port. Each lookup method then opens its own connector, asks the broker
 * MBean for its topic or queue names and builds a proxy for each. The proxies read attributes
 * remotely on every getter call, so their connectors are kept in _connectLst and stay open until
 * Close. GetInfo copies the values into plain AmqStatisticalInfo objects.
 */
package com.garralin.cloudquery.activemq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.broker.jmx.DestinationViewMBean;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.activemq.broker.jmx.TopicViewMBean;
import org.apache.log4j.Logger;

/**
 * 消息队列统计类<br>
 * 通过JMX获取ActiveMQ消息队列的统计信息
 *
 */
public class AmqStatistical{

    // jmx协议的URL
    private String url = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";
    // JMX的broker对象名，brokerName取主机名
    private String broker = "org.apache.activemq:brokerName=%s,type=Broker";
    
	protected Logger _logger = Logger.getLogger(this.getClass());
	
	private String _host;
	private int _port;
	
	/**
	 * Holds every connector opened by the lookup methods. Nothing is removed, so each call adds
	 * one more until Close.
	 */
	private List<JMXConnector> _connectLst;

    public AmqStatistical(String host, int port){
    	_host = host;
    	_port = port;
    	url=String.format(url, _host, _port);
    	broker=String.format(broker, _host);
    	
    	_connectLst = new ArrayList<JMXConnector>();
    }

    /**
     * 获得所有消息队列相关信息
     * @throws IOException
     */
    public List<DestinationViewMBean> GetAllViewBean() throws IOException{
    	List<DestinationViewMBean> result = new ArrayList<DestinationViewMBean>();
    	
    	// Topics come first, then queues. Each call opens its own connector, so this method leaves
    	// two open.
    	List<DestinationViewMBean> topic = GetTopicViewBean();
    	List<DestinationViewMBean> queue = GetQueueViewBean();
    	
    	if(topic!=null&&topic.size()>0)
    		result.addAll(topic);
    	
    	if(queue!=null&&queue.size()>0)
    		result.addAll(queue);
    	
    	return result;
    }
    
    /**
     * 获得所有Topic消息队列相关信息
     * @throws IOException
     */
    public List<DestinationViewMBean> GetTopicViewBean() throws IOException{
    	List<DestinationViewMBean> result = new ArrayList<DestinationViewMBean>();
    	JMXConnector connector = null;
		try {
			JMXServiceURL urls = new JMXServiceURL(url);

			connector = JMXConnectorFactory.connect(urls, null);

			connector.connect();
			// The connector is registered before use, so Close can release it even if a later step
			// fails. The returned proxies need it to stay open.
			_connectLst.add(connector);
			
			MBeanServerConnection conn = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName(broker);

			BrokerViewMBean mBean = MBeanServerInvocationHandler
					.newProxyInstance(conn, name, BrokerViewMBean.class, true);
			
			for (ObjectName na : mBean.getTopics()) {
				TopicViewMBean topicBean = MBeanServerInvocationHandler.newProxyInstance(conn, na, TopicViewMBean.class, true);
				result.add(topicBean);
			}
		} catch (Exception ex) {
			// Every exception is swallowed here, so the caller receives the beans added so far and
			// never sees the declared IOException.
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return result;
    }
    
    /**
     * 获得所有Queue消息队列相关信息
     * @throws IOException
     */
    public List<DestinationViewMBean> GetQueueViewBean() throws IOException{
    	List<DestinationViewMBean> result = new ArrayList<DestinationViewMBean>();
    	JMXConnector connector = null;
		try {
			JMXServiceURL urls = new JMXServiceURL(url);

			connector = JMXConnectorFactory.connect(urls, null);

			connector.connect();
			_connectLst.add(connector);
			
			MBeanServerConnection conn = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName(broker);

			BrokerViewMBean mBean = MBeanServerInvocationHandler
					.newProxyInstance(conn, name, BrokerViewMBean.class, true);
			
			// Same steps as GetTopicViewBean, reading the broker's queue names instead.
			for (ObjectName na : mBean.getQueues()) {
				QueueViewMBean queueBean = MBeanServerInvocationHandler.newProxyInstance(conn, na, QueueViewMBean.class, true);
				result.add(queueBean);
			}
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return result;
    }
    
    /**
     * 获得消息队列相关信息性Bean，未找到时返回null
     * @param mqName 消息队列名
     * @param type 消息队列类型
     */
    public DestinationViewMBean GetViewBean(String mqName, EnumActiveMqType type){
    	DestinationViewMBean result = null;
    	JMXConnector connector = null;
		try {
			JMXServiceURL urls = new JMXServiceURL(url);

			connector = JMXConnectorFactory.connect(urls, null);

			connector.connect();
			_connectLst.add(connector);
			
			MBeanServerConnection conn = connector.getMBeanServerConnection();
			ObjectName name = new ObjectName(broker);

			BrokerViewMBean mBean = MBeanServerInvocationHandler
					.newProxyInstance(conn, name, BrokerViewMBean.class, true);

			// A null type throws at this switch and ends with null returned, the same result as a
			// name the broker lacks.
			switch (type) {
			case Queue:
				for (ObjectName na : mBean.getQueues()) {

					QueueViewMBean queueBean = MBeanServerInvocationHandler.newProxyInstance(conn, na, QueueViewMBean.class, true);

					// Proxies are built one by one until a match, and each getName is a remote
					// call. A null mqName never matches.
					String qname = queueBean.getName();
					if (qname.equals(mqName)) {
						result = queueBean;
						// This break leaves only the for loop; the one after it leaves the switch.
						break;
					}
				}
				break;
			case Topic:
				for (ObjectName na : mBean.getTopics()) {
					TopicViewMBean topicBean = MBeanServerInvocationHandler.newProxyInstance(conn, na, TopicViewMBean.class, true);
					String tname = topicBean.getName();
					if (tname.equals(mqName)) {
						result = topicBean;
						break;
					}
				}
				break;
			}
		} catch (Exception ex) {
			_logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return result;
    }
    
    /**
     * 获得所有消息队列相关信息
     */
    public List<AmqStatisticalInfo> GetInfo(){
    	List<AmqStatisticalInfo> result=new ArrayList<AmqStatisticalInfo>();
    	
    	 try {
			List<DestinationViewMBean> beans = GetAllViewBean();
			for(DestinationViewMBean bean : beans){
				AmqStatisticalInfo info = new AmqStatisticalInfo();
				if(bean instanceof TopicViewMBean){
					info.setMqType(EnumActiveMqType.Topic);
				}
				else if(bean instanceof QueueViewMBean){
					info.setMqType(EnumActiveMqType.Queue);
				}
				info.setName(bean.getName());
				info.setEnqueueCount(bean.getEnqueueCount());
				info.setDequeueCount(bean.getDequeueCount());
				info.setDispatchCount(bean.getDispatchCount());
				info.setInFlightCount(bean.getInFlightCount());
				// pendingCount takes the broker's queue size, the count of messages not yet
				// consumed.
				info.setPendingCount(bean.getQueueSize());
				info.setConsumerCount(bean.getConsumerCount());
				info.setProducerCount(bean.getProducerCount());
				result.add(info);
			}
		} catch (Exception e) {
			// 出错时返回已统计的结果
		}
		return result;
    }
    
    /**
     * Closes every connector this instance opened, logging and continuing past individual
     * failures. Proxies obtained earlier stop working afterwards, and the list is not cleared.
     */
    public void Close(){
    	if(_connectLst!=null){
    		for(JMXConnector conn:_connectLst){
    			try{
    				conn.close();
    			}catch(Exception ex){
    				_logger.error(ex.getMessage(), ex);
    				ex.printStackTrace();
    			}
    		}
    	}
    }
}
