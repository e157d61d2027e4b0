package com.garralin.cloudquery.activemq;

/**
 * Queue消息队列接收方式枚举<br>
 * push：直接接收数据<br>
 * pull：程序管道取数据
 *
 */
public enum EnumPushPull {
	Push,
	Pull
}
