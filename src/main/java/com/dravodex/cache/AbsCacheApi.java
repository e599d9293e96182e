/*
 * Abstract contract for the cache stores. TIMER is the shared sleep in milliseconds between expiry
 * sweeps, and a true stored flag makes the subclasses keep entries with no expiry.
 */
package com.dravodex.cache;

import java.util.List;

public abstract class AbsCacheApi {
	
	protected static Long TIMER = 100L;
	protected Boolean stored = false;

	public AbsCacheApi() {

	}

	public AbsCacheApi(Boolean stored) {
		this.stored = stored;
	}

	abstract void set(String name, Object value, int life);

	abstract Object get(String name);

	abstract List<String> getNames();

	abstract boolean included(String name);

	abstract void remove(String name);

	abstract void removeAll();

	abstract void shutdown();
}
