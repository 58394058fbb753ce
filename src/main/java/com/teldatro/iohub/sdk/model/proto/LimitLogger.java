package com.teldatro.iohub.sdk.model.proto;

/**
 * Log sink of a running task; each task gives its own, which may cap how many lines reach control.
 */
public interface LimitLogger {

    void log(String content);

    /**
     * Implemented by stores that take the task's logger after they are created.
     */
    interface LimitLoggerSetter {
        void setLimitLogger(LimitLogger limitLogger);
    }
}
