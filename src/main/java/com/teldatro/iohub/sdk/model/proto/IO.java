package com.teldatro.iohub.sdk.model.proto;

/**
 * Facts of this SDK build that the client reports when it registers a task.
 */
public interface IO {
    /**
     * Build time of this SDK, UTC epoch millis (2026-08-01T00:00:00Z).
     */
    long BUILD_TIME = 1785542400000L;
}
