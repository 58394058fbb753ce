/*
 * Passes each IOEvent to every processor in the injected list, in list order, through the shared
 * IOEventProcessor callback.
 */
package com.teldatro.iohub.sdk;

import java.util.List;

public class IOEventChainProcessor implements IOEventProcessor {

	List<IOEventProcessor> ioEventProcessorList;

	public void setIoEventProcessorList(List<IOEventProcessor> ioEventProcessorList) {
		this.ioEventProcessorList = ioEventProcessorList;
	}

	@Override
	public void onEvent(IOEvent ioEvent) {
		// Throws NullPointerException until setIoEventProcessorList has been called.
		for (IOEventProcessor ioEventProcessor : ioEventProcessorList) {
			ioEventProcessor.onEvent(ioEvent);
		}
	}

}
