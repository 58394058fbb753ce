/*
 * Holds one process-wide TTL function from the KV engine, keyed by this class's name.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.kv.KVEngine;

/**
 * TTL cache
 */
public final class IOTtlCache {
	private static final KVEngine.TtlFunc<String> ttl = KVEngine
		.newTtl(IOTtlCache.class.getName());
	public static KVEngine.TtlFunc<String> getOrCreate() {
		return ttl;
	}
}
