package com.teldatro.iohub.sdk;

/**
 * @Description 事件的定义
 **/
public interface IOEvent {


}
