package com.dramero.patchwork.util.Collection;

import com.dramero.patchwork.util.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for collections. Lists returned as new are mutable ArrayLists.
 */
public final class CollectionUtils {

	private CollectionUtils() {}

	/**
	 * The first element in iteration order, or null when there is none.
	 */
	public static <T> T first(final Iterable<T> c) {
		final Iterator<T> iterator = c.iterator();
		// A null first element also gives null, so null does not prove the iterable is empty.
		return iterator.hasNext() ? iterator.next() : null;
	}

	/**
	 * The last element, or null for an empty list.
	 */
	public static <T> T last(final List<T> l) {
		// Likewise, null may also be a null last element.
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/**
	 * The first value in the map's iteration order, or null for an empty map.
	 */
	public static <K, V> V firstValue(final Map<K, V> m) {
		return first(m.values());
	}

	/**
	 * Adds the item only when it is not null, and tells whether the collection changed.
	 */
	public static <T> boolean addIfNotNull(final Collection<T> c, final T item) {
		// Also false when a Set already holds the item.
		return item != null && c.add(item);
	}

	/**
	 * A shallow copy; null gives null.
	 */
	public static <T> List<T> copyList(final List<T> l) {
		// The elements themselves are shared, not copied.
		return l == null ? null : new ArrayList<T>(l);
	}

	/**
	 * Adds the items the filter accepts to out, in iteration order, and returns out.
	 */
	public static <T, C extends Collection<T>> C filter(final Collection<? extends T> in, final Filter<? super T> f, final C out) {
		for (final T item : in) {
			// When out is a Set, duplicates collapse.
			if (f.accept(item)) out.add(item);
		}
		return out;
	}

	public static <T> List<T> filterList(final Collection<? extends T> in, final Filter<? super T> f) {
		return filter(in, f, new ArrayList<T>());
	}

	/**
	 * A new list holding a's elements and then b's.
	 */
	public static <T> List<T> concatenate(final List<? extends T> a, final List<? extends T> b) {
		// Neither list may be null. The capacity is sized for both lists up front.
		final List<T> result = new ArrayList<T>(a.size() + b.size());
		result.addAll(a);
		result.addAll(b);
		return result;
	}

	/**
	 * Boxes the values into a new list; null gives null.
	 */
	public static List<Float> asList(final float... v) {
		if (v == null) return null;
		final List<Float> result = new ArrayList<Float>(v.length);
		for (final float f : v) result.add(f);
		return result;
	}

	/**
	 * The non-null elements, in order.
	 */
	public static <T> List<T> asListIgnoreNulls(final T[] a) {
		// The array itself must not be null.
		return addNonNulls(a, new ArrayList<T>(a.length));
	}

	public static <T> Set<T> asHashSetIgnoreNulls(final T[] a) {
		// Duplicates collapse and the order is not kept.
		return addNonNulls(a, new HashSet<T>());
	}

	private static <T, C extends Collection<T>> C addNonNulls(final T[] a, final C out) {
		for (final T item : a) addIfNotNull(out, item);
		return out;
	}
}
