// Stand-in for the maker's shared library class kv.KVEngine: only the members this project calls.
package com.teldatro.kernel.shared.kv;

import com.teldatro.kernel.shared.Util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * In-memory key-value maps.
 */
public final class KVEngine {

    private static final ScheduledThreadPoolExecutor EXPIRY = new ScheduledThreadPoolExecutor(1, Util.newThreadFactory("kv-ttl"));

    static {
        EXPIRY.setRemoveOnCancelPolicy(true);
    }

    private KVEngine() {
    }

    /**
     * A new map whose entries expire after their time to live.
     */
    public static <K> TtlFunc<K> newTtl(String name) {
        return new TtlFunc<>(name);
    }

    /**
     * An entry as handed to a subscriber.
     */
    public interface GetResult<K> {
        K key();

        Object value();
    }

    @FunctionalInterface
    public interface TtlSubscriber<K> {
        void onExpired(GetResult<K> getResult, long expireAt, long ttlMillis);
    }

    /**
     * A map with expiring entries; an expired entry is removed and passed to the subscribers whose
     * filter accepts its key.
     */
    public static final class TtlFunc<K> {

        private final String name;
        private final Map<K, Entry<K>> map = new ConcurrentHashMap<>();
        private final List<Subscription<K>> subscriptions = new CopyOnWriteArrayList<>();

        private TtlFunc(String name) {
            this.name = name;
        }

        /**
         * Stores valueFunc's value with its time to live unless key is present; returns the value
         * stored under key.
         */
        public Object putIfAbsentAndGet(K key, Function<? super K, ?> valueFunc, long ttl, TimeUnit unit) {
            return map.computeIfAbsent(key, k -> {
                long ttlMillis = unit.toMillis(ttl);
                Entry<K> entry = new Entry<>(k, valueFunc.apply(k), System.currentTimeMillis() + ttlMillis, ttlMillis);
                entry.expiry = EXPIRY.schedule(() -> expire(entry), ttlMillis, TimeUnit.MILLISECONDS);
                return entry;
            }).value;
        }

        public void delete(K key) {
            Entry<K> entry = map.remove(key);
            if (entry != null) {
                entry.expiry.cancel(false);
            }
        }

        public void subscribeTtl(Predicate<? super K> filter, TtlSubscriber<K> subscriber) {
            subscriptions.add(new Subscription<>(filter, subscriber));
        }

        private void expire(Entry<K> entry) {
            if (!map.remove(entry.key, entry)) {
                return;
            }
            for (Subscription<K> subscription : subscriptions) {
                if (subscription.filter.test(entry.key)) {
                    try {
                        subscription.subscriber.onExpired(entry, entry.expireAt, entry.ttlMillis);
                    } catch (Exception e) {
                        Util.log.error(name + ": expiry of " + entry.key + " failed: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private record Subscription<K>(Predicate<? super K> filter, TtlSubscriber<K> subscriber) {
    }

    private static final class Entry<K> implements GetResult<K> {
        final K key;
        final Object value;
        final long expireAt;
        final long ttlMillis;
        volatile ScheduledFuture<?> expiry;

        Entry(K key, Object value, long expireAt, long ttlMillis) {
            this.key = key;
            this.value = value;
            this.expireAt = expireAt;
            this.ttlMillis = ttlMillis;
        }

        @Override
        public K key() {
            return key;
        }

        @Override
        public Object value() {
            return value;
        }
    }
}
