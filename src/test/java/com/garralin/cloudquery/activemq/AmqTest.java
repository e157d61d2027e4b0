/*
 * Exercises the ActiveMQ queue and topic clients against one embedded broker, started once for the
 * class with TCP and JMX each on a free port. Each test builds an AmqParam for a destination,
 * opens consumers and producers through the factories, and registers their close calls in closers
 * so that closeAll runs them after the test. Received messages go from the listener into a
 * BlockingQueue that next polls with a five-second limit. Broker-side counts are read from the
 * broker's destination statistics or over JMX. Tests that send use destination names that no other
 * test uses, so leftover messages stay out of other tests.
 */
package com.garralin.cloudquery.activemq;

import static com.garralin.cloudquery.activemq.EnumActiveMqType.Queue;
import static com.garralin.cloudquery.activemq.EnumActiveMqType.Topic;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/** The three jobs and the branches they rest on, against one embedded broker on 127.0.0.1. */
@Timeout(30)
class AmqTest {
	/**
	 * Shared by every test in the class; start creates it and stop stops it after the last test.
	 */
	static BrokerService broker;
	static String url;
	/**
	 * Kept apart from the TCP port because only brokerStatisticsOverJmx needs it, to reach the
	 * broker's JMX beans.
	 */
	static int jmxPort;
	/**
	 * An instance field, so under JUnit's default per-method lifecycle each test starts with an
	 * empty list that closeAll then drains.
	 */
	final List<Runnable> closers = new ArrayList<>();

	/**
	 * The cast needs Logback to be the SLF4J binding; the root level drops to WARN. Both ports are
	 * chosen before the broker starts so url can be built from the TCP one.
	 */
	@BeforeAll
	static void start() throws Exception {
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
		int tcp = AmqExample.freePort();
		jmxPort = AmqExample.freePort();
		broker = AmqExample.startBroker(tcp, jmxPort);
		url = "tcp://127.0.0.1:" + tcp;
	}

	@AfterEach
	void closeAll() {
		// Closers run in the order they were added.
		closers.forEach(Runnable::run);
	}

	@AfterAll
	static void stop() throws Exception {
		broker.stop();
	}

	static AmqParam param(EnumActiveMqType type, String key) {
		return AmqExample.param(url, type, key);
	}

	/** Starts a consumer that puts each message in got; with failFirst the first delivery is not marked done. */
	IAmqConsumer consumer(AmqParam p, BlockingQueue<Message> got, boolean failFirst) {
		IAmqConsumer c = AmqConsumerFactory.create(p);
		closers.add(c::close);
		// got is checked before the message is added, so with failFirst the first delivery sees an
		// empty queue and sets suc to false (!true || !true), and every later one sets true.
		// Without failFirst the result is always true.
		c.addListener(o -> {
			o.set_suc(!failFirst || !got.isEmpty());
			got.add((Message) o.getSource());
		});
		assertTrue(c.init());
		// In Pull mode the consumer is itself a Runnable receive loop and needs its own thread;
		// other modes register for pushed delivery through startReceiveMsg. The thread is not
		// joined here, and the close in closers is what ends it.
		if (p.get_pushPull() == EnumPushPull.Pull)
			new Thread((Runnable) c).start();
		else
			assertTrue(c.startReceiveMsg());
		return c;
	}

	IAmqProducer producer(AmqParam p) {
		IAmqProducer pr = AmqProducerFactory.create(p);
		closers.add(pr::close);
		assertTrue(pr.init());
		return pr;
	}

	static Message next(BlockingQueue<Message> got) throws InterruptedException {
		Message m = got.poll(5, TimeUnit.SECONDS);
		assertNotNull(m, "no message within 5 s");
		return m;
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		// The condition is checked first, and the deadline is asserted only after a failed check,
		// followed by a 20 ms sleep, so a condition that already holds returns at once.
		for (long end = System.currentTimeMillis() + 5000; !cond.call(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "condition not met within 5 s");
	}

	static long pending(String queue) throws Exception {
		// The count of messages the broker still holds for the queue, so it reaches 0 only once
		// the consumer has acknowledged everything.
		return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getMessages().getCount();
	}

	@Test
	void queueMessagingDeliversEveryMessageKind() throws Exception {
		// The second argument of each send is null here; the selector test passes AmqExample.kind
		// in that place.
		AmqParam p = param(Queue, "t.queue");
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		consumer(p, got, false);
		IAmqProducer pr = producer(p);
		assertTrue(pr.sendString("text", null));
		assertTrue(pr.sendMap(Map.of("k", 7), null));
		assertTrue(pr.sendBytes(new byte[] { 1, 2, 3 }, null));
		assertTrue(pr.sendSerializable("obj", null));
		assertTrue(pr.sendObject(42, null));
		// One consumer on a queue receives in send order, so each next call can be cast to the
		// type its send produced; sendObject of 42 arrives as a StreamMessage.
		assertEquals("text", ((TextMessage) next(got)).getText());
		assertEquals(7, ((MapMessage) next(got)).getInt("k"));
		assertEquals(3, ((BytesMessage) next(got)).getBodyLength());
		assertEquals("obj", ((ObjectMessage) next(got)).getObject());
		assertEquals(42, ((StreamMessage) next(got)).readObject());
		waitFor(() -> pending("t.queue") == 0);
	}

	@Test
	void topicMessagingReachesTheSubscriber() throws Exception {
		AmqParam p = param(Topic, "t.topic");
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		// The subscriber starts before the producer sends, so it is already subscribed when "one"
		// and "two" are published.
		consumer(p, got, false);
		IAmqProducer pr = producer(p);
		assertTrue(pr.sendString("one", null));
		assertTrue(pr.sendString("two", null));
		assertEquals("one", ((TextMessage) next(got)).getText());
		assertEquals("two", ((TextMessage) next(got)).getText());
	}

	@Test
	void brokerStatisticsOverJmx() throws Exception {
		IAmqProducer pr = producer(param(Queue, "t.stats"));
		pr.sendString("a", null);
		pr.sendString("b", null);
		// With two sends and no consumer, the stats show 2 enqueued, 2 pending, the one open
		// producer and no consumers.
		AmqStatistical s = new AmqStatistical("127.0.0.1", jmxPort);
		AmqStatisticalInfo i = s.GetInfo().stream().filter(x -> x.getName().equals("t.stats")).findFirst().orElseThrow();
		assertEquals(Queue, i.getMqType());
		assertEquals(2, i.getEnqueueCount());
		assertEquals(2, i.getPendingCount());
		assertEquals(1, i.getProducerCount());
		assertEquals(0, i.getConsumerCount());
		assertEquals("t.stats", s.GetViewBean("t.stats", Queue).getName());
		// GetViewBean gives null for a destination the broker does not have.
		assertNull(s.GetViewBean("t.none", Queue));
		s.Close();
	}

	@Test
	void unhandledMessageIsRecoveredAndComesAgainThenAcknowledged() throws Exception {
		AmqParam p = param(Queue, "t.recover");
		// Pull mode with failFirst: the first delivery is not marked done, so the broker delivers
		// the same message again with the redelivered flag set. The second delivery is marked
		// done, which drains the queue to 0.
		p.set_pushPull(EnumPushPull.Pull);
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		consumer(p, got, true);
		producer(p).sendString("once", null);
		Message first = next(got), again = next(got);
		assertEquals(first.getJMSMessageID(), again.getJMSMessageID());
		assertTrue(again.getJMSRedelivered());
		waitFor(() -> pending("t.recover") == 0);
	}

	@Test
	void selectorLetsOnlyMatchingMessagesThrough() throws Exception {
		AmqParam p = param(Queue, "t.selector");
		p.set_selector("kind = 'a'");
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		consumer(p, got, false);
		IAmqProducer pr = producer(p);
		// "b" is sent first, so if the selector let it through, next would return it instead of
		// "a".
		pr.sendString("b", AmqExample.kind("b"));
		pr.sendString("a", AmqExample.kind("a"));
		assertEquals("a", ((TextMessage) next(got)).getText());
		// The rejected "b" stays in the queue, so pending settles at 1 and nothing more arrives in
		// got.
		waitFor(() -> pending("t.selector") == 1);
		assertTrue(got.isEmpty());
	}

	@Test
	void factoriesPickTheClassByTypeAndGiveNullForNoParam() {
		// The factories are only called here, with no init, so no connection is opened.
		assertInstanceOf(ActiveMqProducer.class, AmqProducerFactory.create(param(Queue, "f")));
		assertInstanceOf(ActiveMqTopicProducer.class, AmqProducerFactory.create(param(Topic, "f")));
		assertInstanceOf(ActiveMqConsumer.class, AmqConsumerFactory.create(param(Queue, "f")));
		assertInstanceOf(ActiveMqTopicConsumer.class, AmqConsumerFactory.create(param(Topic, "f")));
		assertNull(AmqProducerFactory.create(null));
		assertNull(AmqConsumerFactory.create(null));
	}

	@Test
	void prefetchSizeReachesTheConsumer() {
		// The prefetch check runs for each destination type; t.name() labels the failing case.
		for (EnumActiveMqType t : EnumActiveMqType.values()) {
			AmqParam p = param(t, "t.prefetch");
			p.set_prefetchSize(5);
			IAmqConsumer c = AmqConsumerFactory.create(p);
			closers.add(c::close);
			assertTrue(c.init());
			assertEquals(5, ((ActiveMQMessageConsumer) c.getConsumer()).getPrefetchNumber(), t.name());
		}
	}

	@Test
	void transactedProducersInit() throws Exception {
		for (EnumActiveMqType t : EnumActiveMqType.values()) {
			AmqParam p = param(t, "t.tx");
			// SESSION_TRANSACTED makes the producer's session transacted for both queue and topic.
			p.set_ackType(EnumAckType.SESSION_TRANSACTED);
			assertTrue(producer(p).getSession().getTransacted(), t.name());
		}
	}

	@Test
	void transactedProducerSendsReachTheQueueAndATransactedConsumerCommitsThem() throws Exception {
		AmqParam p = param(Queue, "t.txsend");
		p.set_ackType(EnumAckType.SESSION_TRANSACTED);
		// The send is on a transacted session, yet pending reaches 1 before any consumer exists.
		// The transacted consumer started afterwards then takes the message and drains the queue
		// to 0.
		assertTrue(producer(p).sendString("tx", null));
		waitFor(() -> pending("t.txsend") == 1);
		BlockingQueue<Message> got = new LinkedBlockingQueue<>();
		consumer(p, got, false);
		assertEquals("tx", ((TextMessage) next(got)).getText());
		waitFor(() -> pending("t.txsend") == 0);
	}

	@Test
	void pullLoopEndsWhenItsConnectionIsClosedOrItsThreadInterrupted() throws Exception {
		// The four cases: i = 0 single thread with the connection closed, 1 single thread
		// interrupted, 2 worker threads with the connection closed, 3 worker threads interrupted.
		for (int i = 0; i < 4; i++) {
			boolean interrupt = i % 2 == 1;
			AmqParam p = param(Topic, "t.end." + i);
			p.set_pushPull(EnumPushPull.Pull);
			p.set_singleThread(i < 2);
			IAmqConsumer c = AmqConsumerFactory.create(p);
			closers.add(c::close);
			assertTrue(c.init());
			Thread loop = new Thread((Runnable) c);
			loop.start();
			// Waiting for the WAITING state ensures the loop is already blocked in receive, with
			// no messages sent, before it is stopped.
			waitFor(() -> loop.getState() == Thread.State.WAITING);
			if (interrupt)
				loop.interrupt();
			else
				c.getConnection().close();
			loop.join(5000);
			assertFalse(loop.isAlive(), "case " + i);
		}
	}

	@Test
	void closeEndsThePullLoopAndTheWorkerThreads() throws Exception {
		// The consumer is closed by the test itself rather than through closers, so that close's
		// return value and its effect on both threads can be checked.
		for (EnumPushPull mode : EnumPushPull.values()) {
			AmqParam p = param(Queue, "t.close." + mode);
			p.set_pushPull(mode);
			// With singleThread off, the listener runs on a worker thread, which the listener
			// records so that the test can join it after close.
			p.set_singleThread(false);
			BlockingQueue<Thread> workers = new LinkedBlockingQueue<>();
			IAmqConsumer c = AmqConsumerFactory.create(p);
			c.addListener(o -> {
				o.set_suc(true);
				workers.add(Thread.currentThread());
			});
			assertTrue(c.init());
			Thread loop = new Thread((Runnable) c);
			loop.start();
			producer(p).sendString("work", null);
			Thread worker = workers.poll(5, TimeUnit.SECONDS);
			assertNotNull(worker, mode.name());
			assertTrue(c.close());
			loop.join(5000);
			worker.join(5000);
			assertFalse(loop.isAlive(), mode.name());
			assertFalse(worker.isAlive(), mode.name());
		}
	}
}
