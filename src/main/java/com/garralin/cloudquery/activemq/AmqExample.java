/*
 * Runs the package's ActiveMQ wrappers end to end in one process. startBroker brings up a
 * non-persistent broker with a loopback TCP connector and its own JMX endpoint. main attaches a
 * selector-filtered queue consumer and a topic consumer to one listener, sends five messages and
 * waits for four deliveries, then reads destination counters over JMX and shuts everything down.
 * The consumers start before anything is sent, so the topic subscriber already exists when the
 * topic messages go out.
 */
package com.garralin.cloudquery.activemq;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.TextMessage;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.activemq.broker.BrokerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 示例：在127.0.0.1上启动内嵌ActiveMQ，经队列和主题收发消息（队列消费者带过滤器），打印收到的消息和统计信息后退出
 */
public class AmqExample {
	static final String HOST = "127.0.0.1";
	private static final Logger _logger = LoggerFactory.getLogger(AmqExample.class);

	/**
	 * 启动内嵌broker（非持久化）。brokerName取主机名，因为AmqStatistical按主机名查找broker；
	 * JMX由自建的RMI注册表和JMXConnectorServer提供（Java 17上broker自带的connector无法绑定）
	 */
	public static BrokerService startBroker(int tcpPort, int jmxPort) throws Exception {
		// RMI stubs then advertise the same loopback address that the ssf sockets listen on.
		System.setProperty("java.rmi.server.hostname", HOST);
		RMIServerSocketFactory ssf = p -> new ServerSocket(p, 0, InetAddress.getByName(HOST));
		BrokerService broker = new BrokerService();
		broker.setBrokerName(HOST);
		broker.setPersistent(false);
		// The broker opens no JMX connector of its own; its MBeans go to the platform MBean
		// server, which the connector server below exports.
		broker.getManagementContext().setCreateConnector(false);
		broker.getManagementContext().setMBeanServer(ManagementFactory.getPlatformMBeanServer());
		broker.addConnector("tcp://" + HOST + ":" + tcpPort);
		broker.start();
		broker.waitUntilStarted();
		// The connector server binds itself in this registry under the jmxrmi name from its URL,
		// so the registry has to exist before jmx.start().
		LocateRegistry.createRegistry(jmxPort, null, ssf);
		JMXConnectorServer jmx = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + HOST + ":" + jmxPort + "/jmxrmi"),
				Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf),
				ManagementFactory.getPlatformMBeanServer());
		jmx.start();
		return broker;
	}

	/**
	 * Port 0 lets the OS choose a free loopback port; the socket is closed at once so the broker
	 * or the registry can take that port.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName(HOST))) {
			return s.getLocalPort();
		}
	}

	/**
	 * main passes the same settings object to a consumer and to a producer, so both address the
	 * same destination key.
	 */
	static AmqParam param(String url, EnumActiveMqType type, String key) {
		AmqParam p = new AmqParam();
		p.setClusterUrl(url);
		p.set_mqType(type);
		p.set_key(key);
		p.set_mode(EnumDeliveryMode.PERSISTENT);
		p.set_ackType(EnumAckType.CLIENT_ACKNOWLEDGE);
		p.set_pushPull(EnumPushPull.Push);
		return p;
	}

	/**
	 * The key kind is the property that the queue consumer's selector kind = 'a' tests.
	 */
	static List<Selector> kind(String value) {
		Selector s = new Selector();
		s.set_key("kind");
		s.set_value(value);
		s.set_selectorType(EnumSelectorType.stringProperty);
		return Collections.singletonList(s);
	}

	public static void main(String[] args) throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(ch.qos.logback.classic.Level.INFO);
		int tcpPort = freePort(), jmxPort = freePort();
		BrokerService broker = startBroker(tcpPort, jmxPort);
		String url = "tcp://" + HOST + ":" + tcpPort;
		// Four deliveries are expected: queue a1 and a2 pass the selector, b1 does not, and both
		// topic messages reach the topic consumer.
		CountDownLatch latch = new CountDownLatch(4);
		AmqListener listener = o -> {
			try {
				TextMessage m = (TextMessage) o.getSource();
				_logger.info("收到消息 {}: {}", m.getJMSDestination(), m.getText());
			} catch (Exception e) {
				_logger.error("", e);
			}
			// These run even when reading the message failed, so every delivery still counts
			// toward the latch.
			o.set_suc(true);
			latch.countDown();
		};
		// 队列消费者只收kind='a'的消息，主题消费者收全部
		AmqParam qp = param(url, EnumActiveMqType.Queue, "example.queue");
		qp.set_selector("kind = 'a'");
		AmqParam tp = param(url, EnumActiveMqType.Topic, "example.topic");
		List<IAmqConsumer> consumers = Arrays.asList(AmqConsumerFactory.create(qp), AmqConsumerFactory.create(tp));
		for (IAmqConsumer c : consumers) {
			c.addListener(listener);
			c.init();
			c.startReceiveMsg();
		}
		IAmqProducer queue = AmqProducerFactory.create(qp), topic = AmqProducerFactory.create(tp);
		queue.init();
		topic.init();
		queue.sendString("queue a1", kind("a"));
		queue.sendString("queue b1", kind("b"));
		queue.sendString("queue a2", kind("a"));
		topic.sendString("topic 1", null);
		topic.sendString("topic 2", null);
		// await gives false if four deliveries have not arrived within ten seconds; the statistics
		// are read either way.
		_logger.info("全部消息已收到: {}", latch.await(10, TimeUnit.SECONDS));

		AmqStatistical stat = new AmqStatistical(HOST, jmxPort);
		for (AmqStatisticalInfo i : stat.GetInfo()) {
			// Advisory destinations are created by the broker itself and are left out of the
			// report.
			if (!i.getName().startsWith("ActiveMQ.Advisory"))
				_logger.info("{} {}: 入队{} 出队{} 待处理{} 消费者{} 生产者{}", i.getMqType(), i.getName(), i.getEnqueueCount(),
						i.getDequeueCount(), i.getPendingCount(), i.getConsumerCount(), i.getProducerCount());
		}
		stat.Close();
		queue.close();
		topic.close();
		consumers.forEach(IAmqConsumer::close);
		broker.stop();
		System.exit(0);
	}
}
