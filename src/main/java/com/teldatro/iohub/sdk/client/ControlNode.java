package com.teldatro.iohub.sdk.client;

/**
 * The address of iohub-control.
 */
public interface ControlNode {

    String ip();

    int port();

    int uiPort();
}
