package com.teldatro.iohub.sdk.client;

/**
 * A task's log, sent to control in batches.
 */
public interface JobLog {

    void log(String line);

    /**
     * Sends what is buffered once enough has gathered.
     */
    void flush();

    /**
     * Sends what is buffered; with force, whatever its size.
     */
    void flush(boolean force);

    void close();
}
