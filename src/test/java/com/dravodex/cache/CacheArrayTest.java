/*
 * Tests how a CacheArray feeds its items to the filter set on it and how the array ends. A null
 * item completes the array, while terminate, forceTerminate and the static forceStop each end it
 * in a different way. Several tests record CacheArray.getUsingPoolSize first and wait for it to
 * return to that value, which checks that an array gives its pool slot back when it ends. The
 * tests share CacheArray's static state, so the force-stop test restores it before it finishes.
 */
package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class CacheArrayTest {

	@Test
	void itemsReachExecuteInOrderAndNullMarkerCompletes() throws Exception {
		List<Object> seen = new CopyOnWriteArrayList<>();
		// Starting at -1 tells a completed call with any size, even 0, apart from no call at all.
		AtomicInteger count = new AtomicInteger(-1);
		CountDownLatch done = new CountDownLatch(1);
		int using = CacheArray.getUsingPoolSize();
		CacheArray<String> array = new CacheArray<>();
		// The filter is set before any add, because adds made before a filter are refused, as the
		// second test shows.
		array.filter(new CacheArrayFilter(1L) {
			@Override
			public void execute(Integer index, Object object) {
				seen.add(index + "=" + object);
			}

			@Override
			public void completed(Integer size) {
				count.set(size);
				done.countDown();
			}

			@Override
			public void terminated() {
				done.countDown();
			}
		});
		for (String s : List.of("a", "b", "c")) {
			assertNotNull(array.add(s));
		}
		// The null item is the end marker that makes the array call completed with the count of
		// items.
		array.add(null);

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(List.of("0=a", "1=b", "2=c"), seen);
		assertEquals(3, count.get());
		assertTrue(array.isCompleted());
		// The count may not drop back at once, so awaitUsing polls for up to five seconds.
		assertEquals(using, awaitUsing(using), "the pool slot is given back");
	}

	@Test
	void forceTerminatedArrayEndsThroughTerminated() throws Exception {
		CountDownLatch terminated = new CountDownLatch(1);
		AtomicInteger completed = new AtomicInteger();
		int using = CacheArray.getUsingPoolSize();
		CacheArray<String> array = new CacheArray<>();
		assertNull(array.add("before filter"), "adds are refused until a filter is set");
		// The third and fourth arguments are the completed and terminated callbacks; completed
		// must stay uncalled when the array is force terminated.
		array.filter(5, null, completed::incrementAndGet, terminated::countDown);
		String key = array.add("x");
		array.forceTerminate();

		assertTrue(terminated.await(10, TimeUnit.SECONDS));
		assertEquals(0, completed.get());
		assertFalse(array.isCompleted());
		assertNull(array.add("after"), "adds are refused after force termination");
		long end = System.currentTimeMillis() + 5000;
		// The items are removed after force termination, so the test polls for an empty array for
		// up to five seconds.
		while (array.size() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(0, array.size());
		// The key that add returned names the item's entry in StoredCache, and that entry must be
		// gone afterwards.
		assertFalse(StoredCache.included(key), "the stored value is cleared");
		assertEquals(using, awaitUsing(using), "the pool slot is given back");
	}

	@Test
	void terminatedArrayThatCompletesGivesBackOneSlot() throws Exception {
		int using = CacheArray.getUsingPoolSize();
		CountDownLatch done = new CountDownLatch(1);
		CacheArray<String> array = new CacheArray<>();
		array.filter(1, null, done::countDown, null);
		// Calling terminate before any item does not stop the array: the later add and the null
		// marker still reach completed.
		array.terminate();
		array.add("a");
		array.add(null);

		assertTrue(done.await(10, TimeUnit.SECONDS));
		// A fixed wait is used instead of awaitUsing, so a slot given back twice also shows as a
		// count below the recorded one.
		Thread.sleep(100);
		assertEquals(using, CacheArray.getUsingPoolSize());
	}

	@Test
	void forceStopWhileRunningEndsThroughTerminated() throws Exception {
		CountDownLatch terminated = new CountDownLatch(1);
		CacheArray<String> array = new CacheArray<>();
		array.filter(5, null, null, terminated::countDown);
		array.add("a");
		try {
			// forceStop is static, so it acts on every running array, including this one.
			CacheArray.forceStop();
			assertTrue(terminated.await(10, TimeUnit.SECONDS));
			assertTrue(array.isForceTerminated());
		} finally {
			// The force stop is static and stays set; the other tests of this class need it clear.
			java.lang.reflect.Field forceStop = CacheArray.class.getDeclaredField("forceStop");
			// setAccessible allows writing the private field, and set takes a null target because
			// the field is static.
			forceStop.setAccessible(true);
			forceStop.set(null, false);
			CacheArray.start();
		}
	}

	/**
	 * Polls every 10 ms for up to five seconds and returns the last count, so the caller's
	 * assertEquals shows the actual value when the wait times out.
	 */
	private static int awaitUsing(int expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (CacheArray.getUsingPoolSize() != expected && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return CacheArray.getUsingPoolSize();
	}
}
