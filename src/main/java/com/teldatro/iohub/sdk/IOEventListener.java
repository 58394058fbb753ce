package com.teldatro.iohub.sdk;

/**
 * @Description 事件监听者
 **/
public interface IOEventListener {

    /**
     * 事件触发后的处理方法
     * @param ioEvent 被触发的事件
     */
    void onEvent(IOEvent ioEvent);
}
