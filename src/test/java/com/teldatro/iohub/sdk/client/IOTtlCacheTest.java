/*
 * Checks that IOTtlCache hands out one shared TTL cache and that putIfAbsentAndGet keeps the first
 * value. It also checks that expiry reaches subscribers with key, value and TTL in ms, and that a
 * deleted entry never expires to them.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.kv.KVEngine;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;

class IOTtlCacheTest {

    @Test
    void oneSharedCacheWhoseEntriesExpireToSubscribers() throws Exception {
        KVEngine.TtlFunc<String> ttl = IOTtlCache.getOrCreate();
        assertThat(IOTtlCache.getOrCreate()).isSameAs(ttl);
        BlockingQueue<String> expired = new LinkedBlockingQueue<>();
        // The key filter keeps the subscriber to this test's keys, since every getOrCreate returns
        // the same cache.
        ttl.subscribeTtl(k -> k.startsWith("ttl-test:"), (r, at, ms) -> expired.add(r.key() + "=" + r.value() + "/" + ms));

        assertThat(ttl.putIfAbsentAndGet("ttl-test:a", k -> "v1", 50, TimeUnit.MILLISECONDS)).isEqualTo("v1");
        // Within the TTL the key is present, so v1 is returned and v2 is not stored.
        assertThat(ttl.putIfAbsentAndGet("ttl-test:a", k -> "v2", 50, TimeUnit.MILLISECONDS)).isEqualTo("v1");
        ttl.putIfAbsentAndGet("ttl-test:b", k -> "x", 50, TimeUnit.MILLISECONDS);
        ttl.delete("ttl-test:b");

        assertThat(expired.poll(5, TimeUnit.SECONDS)).isEqualTo("ttl-test:a=v1/50");
        assertThat(expired.poll(200, TimeUnit.MILLISECONDS)).as("a deleted entry does not expire").isNull();
        // After expiry the key is absent, so v3 is stored. The delete keeps the one-minute entry
        // from expiring later.
        assertThat(ttl.putIfAbsentAndGet("ttl-test:a", k -> "v3", 1, TimeUnit.MINUTES)).isEqualTo("v3");
        ttl.delete("ttl-test:a");
    }
}
