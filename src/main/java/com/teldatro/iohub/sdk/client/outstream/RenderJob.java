package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.model.proto.OutStore;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Renders data into an Excel file on a worker: fill {@link #outStore()}, then {@link #render2Excel()}.
 */
public interface RenderJob {

    /**
     * The store the caller fills with the segments to render (segments committed, file name set).
     */
    OutStore outStore();

    /**
     * Pushes the store's data to the worker control assigns; the future completes with the url of the rendered
     * file. A missing assignment throws IllegalArgumentException, a failed push IllegalStateException.
     */
    RenderFuture render2Excel();

    /**
     * Called once the render ends.
     */
    interface RenderListener {

        /**
         * @param outFileUrl url of the rendered file, null on error
         * @param error      the error, null on success
         */
        void onRender(String outFileUrl, Throwable error);
    }

    /**
     * The future of one render.
     */
    interface RenderFuture {

        /**
         * The url of the rendered file; TimeoutException once the wait exceeds the limit, CancellationException
         * after a cancel, ExecutionException if rendering failed.
         */
        String get(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException, CancellationException, ExecutionException;

        boolean cancelled();

        /**
         * Stops waiting for the render; polling ends.
         */
        void cancel();

        void setRenderListener(RenderListener renderListener);
    }
}
