// Stand-in for the maker's shared library class concurrent.ListenerFuture: only the members this project calls.
package com.teldatro.kernel.shared.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * A future that calls its listeners with (value, error) once it is done; a cancel gives a
 * CancellationException as error.
 */
public interface ListenerFuture<V> extends Future<V> {

    void addListener(BiConsumer<? super V, ? super Throwable> listener);

    static <V> ListenerFutureSetter<V> newFuture() {
        return new ListenerFutureSetter<>();
    }

    /**
     * The side that completes the future.
     */
    class ListenerFutureSetter<V> extends CompletableFuture<V> implements ListenerFuture<V> {

        /**
         * Completes with the error if there is one, else with the value.
         */
        public void setValueAndNotify(V value, Throwable error) {
            if (error != null) {
                completeExceptionally(error);
            } else {
                complete(value);
            }
        }

        public void cancelAndNotify() {
            cancel(true);
        }

        @Override
        public void addListener(BiConsumer<? super V, ? super Throwable> listener) {
            whenComplete(listener);
        }
    }
}
