package com.dramero.patchwork.util;

/**
 * General interface used to filter items.
 */
public interface Filter<V>
{
	/**
	 * Answer true if the input value should be accepted based on this filter, false otherwise
	 */
	boolean accept(V value);
}
