/*
 * Mutable settings shared by the producers, the consumers and the factory. URL options are read
 * once in the constructors, and connection, session and destination options are read in init, so
 * later changes do not affect objects already built. The pull loop, however, rereads singleThread
 * and threadCount on every pass. Defaults are Pull mode, a single thread, 500 threads and a
 * prefetch of 1.
 */
package com.garralin.cloudquery.activemq;

public class AmqParam {
	/**
	 * The queue classes wrap this in "failover:(...)", while the topic classes use it unchanged,
	 * so a topic URL must include any transport prefix it needs.
	 */
	private String clusterUrl;
	//队列类型 队列或主题
	private EnumActiveMqType _mqType;
	//队列名
	private String _key;
	//传输模式 持久或非持久
	private EnumDeliveryMode _mode;
	//确认模式
	private EnumAckType _ackType;
	//后置确认===>预确认
	private boolean  _prefetchAck = false;
	//预确认定时器时间
	private Long _timeOut = 0L;
	//消费者每次预取的消息数
	private int _prefetchSize = 1;
	//重试次数
	private int _maximumRedeliveries;	
	/**
	 * Pull runs a blocking receive loop inside startReceiveMsg; Push registers a listener and
	 * returns.
	 */
	private EnumPushPull _pushPull = EnumPushPull.Pull;
	/**
	 * When true, each message is handled on the receiving thread; when false, the pools sized by
	 * _threadCount are used.
	 */
	private boolean _singleThread = true;
	/**
	 * Sizes the push pool, the pull executor and its queue, and sets the busy-worker limit in the
	 * pull loop.
	 */
	private int _threadCount = 500;
	private int _activeTime=120;
	/**
	 * Read only by the producers; when true, the window size is also sent.
	 */
	private boolean _useAsyncSend = false;
	private int _producerWindowSize = 1024000;
	/**
	 * Read only by the topic classes, which send it as consumer.retroactive.
	 */
	private boolean _retroactive = false;
	/**
	 * Passed to createConsumer; under JMS, a null selector means every message is delivered.
	 */
	private String _selector;
	public EnumActiveMqType get_mqType() {
		return _mqType;
	}
	public void set_mqType(EnumActiveMqType _mqType) {
		this._mqType = _mqType;
	}
	
	public String getClusterUrl() {
		return clusterUrl;
	}
	public void setClusterUrl(String clusterUrl) {
		this.clusterUrl = clusterUrl;
	}
	
	public String get_key() {
		return _key;
	}
	public void set_key(String _key) {
		this._key = _key;
	}
	
	public EnumDeliveryMode get_mode() {
		return _mode;
	}
	public void set_mode(EnumDeliveryMode _mode) {
		this._mode = _mode;
	}
	
	public EnumAckType get_ackType() {
		return _ackType;
	}
	public void set_ackType(EnumAckType _ackType) {
		this._ackType = _ackType;
	}
	
	public boolean is_prefetchAck() {
		return _prefetchAck;
	}
	public void set_prefetchAck(boolean _prefetchAck) {
		this._prefetchAck = _prefetchAck;
	}
	
	public Long get_timeOut() {
		return _timeOut;
	}
	/**
	 * Only a positive value adds an acknowledge timeout to the URL, and only when _prefetchAck is
	 * true.
	 */
	public void set_timeOut(Long _timeOut) {
		this._timeOut = _timeOut;
	}
	
	public int get_maximumRedeliveries() {
		return _maximumRedeliveries;
	}
	public void set_maximumRedeliveries(int _maximumRedeliveries) {
		// Values of 0 or less are sent as 1.
		this._maximumRedeliveries = _maximumRedeliveries;
	}
	public int get_prefetchSize() {
		return _prefetchSize;
	}
	public void set_prefetchSize(int _prefetchSize) {
		// A value of 0 or less leaves the prefetch option off the destination name.
		this._prefetchSize = _prefetchSize;
	}
	public EnumPushPull get_pushPull() {
		return _pushPull;
	}
	public void set_pushPull(EnumPushPull pushPull) {
		this._pushPull = pushPull;
	}
	
	public boolean is_singleThread() {
		return _singleThread;
	}
	public void set_singleThread(boolean _singleThread) {
		this._singleThread = _singleThread;
	}
	public int get_activeTime() {
		return _activeTime;
	}
	public void set_activeTime(int _activeTime) {
		this._activeTime = _activeTime;
	}
	public int get_threadCount() {
		return _threadCount;
	}
	public void set_threadCount(int _threadCount) {
		this._threadCount = _threadCount;
	}
	public boolean is_useAsyncSend() {
		return _useAsyncSend;
	}
	public void set_useAsyncSend(boolean _useAsyncSend) {
		this._useAsyncSend = _useAsyncSend;
	}
	public int get_producerWindowSize() {
		return _producerWindowSize;
	}
	public void set_producerWindowSize(int _producerWindowSize) {
		this._producerWindowSize = _producerWindowSize;
	}
	public boolean is_retroactive() {
		return _retroactive;
	}
	public void set_retroactive(boolean _retroactive) {
		this._retroactive = _retroactive;
	}
	public void set_selector(String selector) {
		_selector = selector;
	}
	public String get_selector() {
		return _selector;
	}
}
