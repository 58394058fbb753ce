// Stand-in for the maker's shared library class stream.Stream: only the members this project calls.
package com.teldatro.kernel.shared.stream;

import java.util.function.Consumer;

/**
 * A stream of one value, handed to each subscriber.
 */
public final class Stream<T> {

    private final T value;

    private Stream(T value) {
        this.value = value;
    }

    public static <T> Stream<T> from(T value) {
        return new Stream<>(value);
    }

    public void subscribe(Consumer<? super T> subscriber) {
        subscriber.accept(value);
    }
}
