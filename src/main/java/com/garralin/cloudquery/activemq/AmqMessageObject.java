/*
 * Event object whose source is the received JMS message, plus a success flag that stays false
 * until set_suc changes it.
 */
package com.garralin.cloudquery.activemq;

import java.util.EventObject;

public class AmqMessageObject extends EventObject {
	private boolean _suc = false;

	public void set_suc(boolean _suc) {
		this._suc = _suc;
	}

	public boolean is_suc() {
		return _suc;
	}
	
	public AmqMessageObject(Object source) {
		super(source);
	}
}
