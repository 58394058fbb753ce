// Stand-in for the worker renderer's class proto.SegmentCache (the renderer is not rebuilt): only the members the listeners call.
package com.teldatro.iohub.modules.proto;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Values kept while one segment is rendered, computed once per key.
 */
public class SegmentCache {

    private final Map<String, Entry> map = new HashMap<>();

    /**
     * The entry of key; function computes its value the first time the key is asked for.
     */
    public Entry putIfAbsentAndGet(String key, Function<String, ?> function) {
        return map.computeIfAbsent(key, k -> new Entry(function.apply(k)));
    }

    /**
     * One cached value.
     */
    public record Entry(Object value) {
    }
}
