/*
 * Fans each IOEvent out to every listener in the list, in list order; setIoEventProcessorList must
 * be called before onEvent, which iterates the list directly.
 */
package com.teldatro.iohub.sdk;

import java.util.List;

public class IOEventChainListener implements IOEventListener{

    List<IOEventListener> ioEventListenerList;

    public void setIoEventProcessorList(List<IOEventListener> ioEventListenerList) {
        this.ioEventListenerList = ioEventListenerList;
    }

    @Override
    public void onEvent(IOEvent ioEvent) {
        for (IOEventListener ioEventListener : ioEventListenerList){
            ioEventListener.onEvent(ioEvent);
        }
    }
}
