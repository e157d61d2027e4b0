/*
 * Shared consumer logic: subclasses fill _connection, _session, _destination and _consumer in
 * init, then startReceiveMsg delivers messages by push (a JMS MessageListener) or by pull (a
 * blocking receive loop). Each message is wrapped in an AmqMessageObject and passed to a
 * HandleMessageBase, which runs inline when single-threaded and otherwise on a thread pool. close
 * sets a volatile flag that the pull loop checks, closes the JMS objects and shuts down both
 * pools. Because run calls startReceiveMsg, the consumer can be started on its own thread, which
 * Pull mode occupies until it is closed or interrupted.
 */
package com.garralin.cloudquery.activemq;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqConsumerBase implements IAmqConsumer,Runnable  {
	protected Logger _logger = LoggerFactory.getLogger(this.getClass());	
	public Connection _connection;
	public Session _session;	
	public Destination _destination;
	public MessageConsumer _consumer;	
	/**
	 * Set by addListener and returned by get_listener; this class itself only stores it.
	 */
	public AmqListener _listener;
	public AmqParam _param;	
	private ExecutorService _threadPool=null;
	/**
	 * Volatile because close is called from a different thread than the one running the pull loop.
	 */
	private volatile boolean _closed=false;
	@Override
	public Connection getConnection() {
		return _connection;
	}

	@Override
	public Destination getDestination() {
		return _destination;
	}

	@Override
	public MessageConsumer getConsumer() {
		return _consumer;
	}

	@Override
	public Session getSession() {
		return _session;
	}

	@Override
	public AmqParam getParam() {	
		return _param;
	}

	public AmqListener get_listener() {
		return _listener;
	}
	@Override	
	public boolean init(){
		return true;
	}
	@Override
	public void addListener(AmqListener listener) {
		_listener = listener;
	}
	@Override
	public boolean startReceiveMsg(){	
		boolean ret = true;
		try {
			switch(_param.get_pushPull() ){
			case Push:
				// The push pool has a fixed size of threadCount threads and is created even when
				// singleThread is set, in which case handlers run on the delivery thread instead.
				_threadPool = Executors.newFixedThreadPool(_param.get_threadCount()  );
				push();			
				break;
			case Pull:				
				// pull blocks here until the loop ends, so in Pull mode startReceiveMsg does not
				// return while messages are being consumed.
				pull();
				break;
			}
		} catch (Exception ex) {			
			_logger.error(ex.getMessage(),ex);
			ex.printStackTrace();
			ret =false;					
		}		
		return ret;
	}	
	
	@Override
	public void run() {
		startReceiveMsg();		
	}
	private void push() throws JMSException{
		_consumer.setMessageListener(new AmqMessageListener(this));		
	}
	
	/**
	 * Created on the first multi-threaded pull and kept for later calls; close shuts the executor
	 * down.
	 */
	LinkedBlockingQueue<Runnable> queue = null;
	ThreadPoolExecutor executor = null;
	private void pull(){
		//not single thread, so the pool must be initialized
		if(!_param.is_singleThread() && queue==null){
			// The queue capacity and the pool size both equal threadCount, so with the default of
			// 500, at most 500 handlers run and 500 wait.
			queue = new LinkedBlockingQueue<Runnable>(_param.get_threadCount());						
			executor = new ThreadPoolExecutor(_param.get_threadCount(), _param.get_threadCount(), 0, TimeUnit.SECONDS, queue);			
		}
		// The loop ends when close sets the flag, when the thread is interrupted, or when a JMS
		// IllegalStateException breaks out.
		while(!_closed && !Thread.currentThread().isInterrupted()){			
			try{								
				if(_param.is_singleThread()){
					// receive() has no timeout, so this thread blocks until a message arrives or
					// the consumer is closed.
					Message msg = _consumer.receive();
					AmqMessageObject obj = new AmqMessageObject(msg);
					HandleMessageBase handle = new HandleMessageBase(obj,this);
					handle.run();
				}
				else{			
					// A message is taken only while fewer than threadCount workers are busy. For
					// example, with threadCount 4 and 4 active workers, the loop logs a warning
					// and sleeps 500 ms before checking again.
					int threadSize = executor.getActiveCount();
					if(threadSize<_param.get_threadCount()){
						_logger.info("total thread count:"+_param.get_threadCount()+" running thread count:"+threadSize);
						Message msg = null;
						try{
							long start = System.currentTimeMillis();
							msg = _consumer.receive();
							long dur = System.currentTimeMillis()-start;
							// Receives that block for more than 300 ms are logged as warnings.
							if(dur>300)
								_logger.warn("msg recv "+dur+" ms");
						}
						catch(JMSException ex){
							_logger.error("",ex);									
							// A closed consumer or connection ends the loop; another failed receive
							// skips to the next pass without building a handler.
							if(ex instanceof javax.jms.IllegalStateException)
								break;
							continue;
						}		
						AmqMessageObject obj = new AmqMessageObject(msg);	
						HandleMessageBase handle = new HandleMessageBase(obj,this);	
						executor.execute(handle);
					}
					else{
						_logger.warn("total thread count:"+_param.get_threadCount()+" running thread count:"+threadSize+",当前消费者已满负荷运行");
						Thread.sleep(500);
					}
				}				
			}
			catch(Exception ex){
				// Errors after close are not logged. An InterruptedException from the sleep
				// restores the interrupt flag so the while condition stops the loop.
				if(!_closed)_logger.error("",ex);
				if(ex instanceof javax.jms.IllegalStateException)
					break;
				if(ex instanceof InterruptedException)
					Thread.currentThread().interrupt();
			}		
		}		
	}
	/**
	 * Push-mode callback; JMS calls onMessage for each delivered message.
	 */
	class AmqMessageListener implements MessageListener{
		AmqConsumerBase _consumerBase;
		public AmqMessageListener(AmqConsumerBase consumer){
			_consumerBase = consumer;
		}	
		
		public void onMessage(Message message) {			
			try {
				AmqMessageObject obj = new AmqMessageObject(message);
				HandleMessageBase handle = new HandleMessageBase(obj,_consumerBase);								
				// When single-threaded, the handler runs on the JMS delivery thread; otherwise it
				// runs on _threadPool, which startReceiveMsg created.
				if(_param.is_singleThread()){
					handle.run();
				}
				else{
					_threadPool.execute(handle);
				}				
			} catch (Exception e) {
				_logger.error(e.getMessage(),e);
				e.printStackTrace();
			}			
		}			
	}

	@Override
	public boolean close() {
		// Closes the consumer, then the session, then the connection. An exception skips the
		// remaining closes and returns false. The worker pools are shut down in either case.
		boolean ret = true;
		// The flag is set before closing, so the pull loop stops and does not log the errors
		// caused by closing under it.
		_closed = true;
		try{			
			if (_consumer != null) {
				_consumer.close();
			}
			if (_session != null) {
				_session.close();
			}
			if (_connection != null) {
				_connection.close();
			}
		}catch(Exception e){
			_logger.error(e.getMessage(),e);
			e.printStackTrace();
			ret = false;
		}
		// 结束消息消费线程池
		if (_threadPool != null) {
			_threadPool.shutdown();
		}
		if (executor != null) {
			executor.shutdown();
		}
		return ret;
	}
}
