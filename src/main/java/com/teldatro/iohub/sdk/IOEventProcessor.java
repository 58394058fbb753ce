/*
 * Single-method callback through which a processor receives each IOEvent.
 */
package com.teldatro.iohub.sdk;

public interface IOEventProcessor {
	public void onEvent(IOEvent ioEvent);
}
