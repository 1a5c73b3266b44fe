/*
 * Keeps a list of values for each key in a LinkedHashMap, and creates a key's list on its first
 * putLast. removeFirst and remove(key, value) drop a key once its list is empty. clearValues
 * empties the list but leaves the key mapped, so keySet can hold keys that have no values. getAll
 * gives an empty list for an absent key, while get gives null. equals and hashCode go straight to
 * the backing map.
 */
package com.dramero.patchwork.util.Collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MultiMap backed by a LinkedHashMap of ArrayLists, so keys iterate in insertion order and
 * values in putLast order.
 */
public class MultiHashMap<K, V> implements MultiMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

	@Override
	public List<V> getAll(final K key) {
		final List<V> values = map.get(key);
		// Returns the map's own list, not a copy, so changes made through it change this map. An
		// absent key gets the shared immutable empty list instead.
		return values == null ? Collections.<V>emptyList() : values;
	}

	@Override
	public List<V> get(final Object key) {
		// Unlike getAll, an absent key gives null here.
		return map.get(key);
	}

	@Override
	public void putLast(final K key, final V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	@Override
	public V getFirst(final K key) {
		final List<V> values = map.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public V removeFirst(final K key) {
		final List<V> values = map.get(key);
		if (values == null) return null;
		// A key left empty by clearValues yields null here, and the next line then drops that key.
		final V result = values.isEmpty() ? null : values.remove(0);
		// Removing the last value drops the key. For example, key k holding [x] returns x and k
		// leaves keySet.
		if (values.isEmpty()) map.remove(key);
		return result;
	}

	@Override
	public boolean remove(final K key, final V value) {
		final List<V> values = map.get(key);
		if (values == null) return false;
		final boolean found = values.remove(value);
		// The key is dropped even when value was not found, provided its list was already empty.
		if (values.isEmpty()) map.remove(key);
		return found;
	}

	@Override
	public List<V> remove(final Object key) {
		return map.remove(key);
	}

	@Override
	public void clearValues(final K key) {
		final List<V> values = map.get(key);
		// The key stays mapped to an empty list, so keySet still holds it and getFirst returns
		// null for it.
		if (values != null) values.clear();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		// Exact class comparison, so an instance of a subclass never equals a MultiHashMap.
		if (obj == null || getClass() != obj.getClass()) return false;
		return map.equals(((MultiHashMap<?, ?>) obj).map);
	}
}
