/*
 * Plain snapshot of one destination's statistics, filled by AmqStatistical.GetInfo from JMX proxy
 * values. The values are copied, so it stays readable after the connectors close. Fields are
 * package-private and keep whatever the setters receive; nothing is checked.
 */
package com.garralin.cloudquery.activemq;

/**
 * 消息队列统计信息
 *
 */
public class AmqStatisticalInfo {
	String name;
	/**
	 * Left null unless GetInfo recognised the bean as a topic or queue proxy.
	 */
	EnumActiveMqType mqType;
	long enqueueCount;
	long dequeueCount;
	/**
	 * Set from the broker's queue size, not from a counter of its own.
	 */
	long pendingCount;
	long dispatchCount;
	long inFlightCount;
	long consumerCount;
	long producerCount;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public EnumActiveMqType getMqType() {
		return mqType;
	}
	public void setMqType(EnumActiveMqType mqType) {
		this.mqType = mqType;
	}
	public long getDequeueCount() {
		return dequeueCount;
	}
	public void setDequeueCount(long dequeueCount) {
		this.dequeueCount = dequeueCount;
	}
	public long getDispatchCount() {
		return dispatchCount;
	}
	public void setDispatchCount(long dispatchCount) {
		this.dispatchCount = dispatchCount;
	}
	public long getEnqueueCount() {
		return enqueueCount;
	}
	public void setEnqueueCount(long enqueueCount) {
		this.enqueueCount = enqueueCount;
	}
	public long getInFlightCount() {
		return inFlightCount;
	}
	public void setInFlightCount(long inFlightCount) {
		this.inFlightCount = inFlightCount;
	}
	public long getPendingCount() {
		return pendingCount;
	}
	public void setPendingCount(long pendingCount) {
		this.pendingCount = pendingCount;
	}
	public long getConsumerCount() {
		return consumerCount;
	}
	public void setConsumerCount(long consumerCount) {
		this.consumerCount = consumerCount;
	}
	public long getProducerCount() {
		return producerCount;
	}
	public void setProducerCount(long producerCount) {
		this.producerCount = producerCount;
	}
	
}
