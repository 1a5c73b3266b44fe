package com.dramero.patchwork.util.Collection;

import java.util.List;
import java.util.Set;

/**
 * A map from each key to an ordered list of values. A key is present only while it has values,
 * except after clearValues, which keeps the key with an empty list.
 */
public interface MultiMap<K, V> {

	/**
	 * The live list of values for the key, or an empty unmodifiable list for an absent key; an
	 * absent key is not inserted. Never null.
	 */
	List<V> getAll(K key);

	/**
	 * The live list of values for the key, or null for an absent key.
	 */
	List<V> get(Object key);

	/**
	 * Appends the value to the key's list, creating the list if needed.
	 */
	void putLast(K key, V value);

	/**
	 * The first value for the key, or null if there is none.
	 */
	V getFirst(K key);

	/**
	 * Removes and returns the first value for the key, or null if there is none. The key is
	 * removed when its list becomes empty.
	 */
	V removeFirst(K key);

	/**
	 * Removes one occurrence of the value from the key's list and tells whether it was found.
	 * The key is removed when its list becomes empty.
	 */
	boolean remove(K key, V value);

	/**
	 * Removes the key with all its values, returning them, or null for an absent key.
	 */
	List<V> remove(Object key);

	/**
	 * Empties the key's list but keeps the key.
	 */
	void clearValues(K key);

	/**
	 * Includes keys emptied by clearValues.
	 */
	Set<K> keySet();

	/**
	 * False while any key remains, even one left empty by clearValues.
	 */
	boolean isEmpty();

	void clear();
}
