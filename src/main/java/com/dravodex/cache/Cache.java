/*
 * Static front for the process-wide cache: each call locks on the Cache class, logs at debug level
 * and forwards to the current AbsCacheApi, which is a MemoryCache until setApi replaces it.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;

import java.util.List;

public final class Cache {

	private static AbsCacheApi api = new MemoryCache();
	private static final Logger log = LoggerFactory.getLogger(Cache.class);

	public synchronized static void setApi(AbsCacheApi _api) {
		api = _api;
	}

	/**
	 * Changes the static sweep interval that every store's expiry thread reads before each sleep.
	 */
	public static void setTimer(long timer) {
		AbsCacheApi.TIMER = timer;
	}

	public synchronized static void set(String name, Object value, int life) {

		// A non-positive life returns here without reaching the store, so a set with life 0 leaves
		// any earlier value for the name in place.
		if (life > 0) {
			log.debug("Set Cache: {}", name);
			api.set(name, value, life);
		}

	}

	public synchronized static Object get(String name) {
		log.debug("Get Cache: {}", name);
		return api.get(name);
	}

	public synchronized static boolean included(String name) {
		log.debug("Included Cache: {}", name);
		boolean b = api.included(name);
		log.debug("Included: {}", b);
		return b;
	}

	public synchronized static void remove(String name) {
		log.debug("Remove Cache: {}", name);
		api.remove(name);
	}

	public synchronized static void removeAll() {
		log.debug("Remove All Cache");
		api.removeAll();
	}

	public synchronized static List<String> getNames() {
		return api.getNames();
	}
}
