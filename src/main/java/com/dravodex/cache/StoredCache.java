/*
 * Gives the whole process one shared cache through static methods that pass each call to whichever
 * AbsCacheApi backend is installed, starting with a MemoryCache. Every method is synchronized on
 * the class, so calls through this front never overlap.
 */
package com.dravodex.cache;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;

import java.util.List;

public final class StoredCache {
    private static AbsCacheApi api = new MemoryCache(true);
    private final static Logger log = LoggerFactory.getLogger(StoredCache.class);

    /**
     * Only the reference is swapped: entries held by the previous backend are not carried over,
     * and later calls reach the new one.
     */
    public synchronized static void setApi(AbsCacheApi _api) {
        api = _api;
    }

    public synchronized static void set(String name, Object value) {
        log.debug("Set Cache: {}", name);
        // Every entry stored through this front passes Integer.MAX_VALUE as the third argument to
        // the backend.
        api.set(name, value, Integer.MAX_VALUE);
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

    public synchronized static void shutdown() {
        api.shutdown();

    }
}
