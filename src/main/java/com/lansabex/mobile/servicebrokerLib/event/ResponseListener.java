/*
 * Callback handed one ResponseEvent per request through receive.
 */
package com.lansabex.mobile.servicebrokerLib.event;

public interface ResponseListener {
	void receive(ResponseEvent responseEvent);
}
