/*
 * Callback contract that receives a message wrapped as an AmqMessageObject; it is registered on a
 * consumer through addListener.
 */
package com.garralin.cloudquery.activemq;

import java.util.EventListener;

public interface AmqListener extends EventListener {
	public void onMessageEvent(AmqMessageObject messageObject);
}
