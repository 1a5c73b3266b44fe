/*
 * Checks MultiHashMap. Keys keep the order of their first put and values keep their put order. A
 * key goes away only when removal empties it, while clearValues keeps the key with an empty list.
 * Reading an absent key inserts nothing.
 */
package com.dramero.patchwork.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MultiHashMapTest {

	@Test
	public void keepsPutOrderAndDropsOnlyKeysEmptiedByRemoval() {
		final MultiMap<String, Integer> map = new MultiHashMap<String, Integer>();
		map.putLast("b", 1);
		map.putLast("a", 2);
		map.putLast("b", 3);
		map.putLast("c", 4);
		// "b" keeps its first place even though it was put again after "a".
		assertEquals(Arrays.asList("b", "a", "c"), Arrays.asList(map.keySet().toArray()));
		assertEquals(Arrays.asList(1, 3), map.getAll("b"));

		assertEquals(Integer.valueOf(1), map.removeFirst("b"));
		assertEquals(Integer.valueOf(3), map.removeFirst("b"));
		assertFalse(map.keySet().contains("b"));
		// With the key gone, removeFirst returns null.
		assertNull(map.removeFirst("b"));

		// Removing a pair that is not present returns false and leaves the key in place.
		assertFalse(map.remove("a", 9));
		assertTrue(map.remove("a", 2));
		assertFalse(map.keySet().contains("a"));

		map.clearValues("c");
		assertTrue(map.keySet().contains("c"));
		assertEquals(Collections.emptyList(), map.get("c"));
		assertNull(map.getFirst("c"));
	}

	@Test
	public void getAllOfAbsentKeyIsEmptyAndDoesNotInsert() {
		final MultiMap<String, Integer> map = new MultiHashMap<String, Integer>();
		assertTrue(map.getAll("x").isEmpty());
		assertTrue(map.isEmpty());
	}
}
