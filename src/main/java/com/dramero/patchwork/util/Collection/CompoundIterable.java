/*
 * Chains two iterables lazily: each new iterator drains the first source's iterator, then switches
 * once to the second's, which is created up front.
 */
package com.dramero.patchwork.util.Collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the first iterable and then the second, without copying either.
 */
public class CompoundIterable<T> implements Iterable<T> {

	private final Iterable<? extends T> first;
	private final Iterable<? extends T> second;

	public CompoundIterable(final Iterable<? extends T> first, final Iterable<? extends T> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private Iterator<? extends T> current = first.iterator();
			private Iterator<? extends T> next = second.iterator();

			@Override
			public boolean hasNext() {
				// Loops because the second source may itself be empty; nulling next marks the
				// single switch, after which iteration ends.
				while (!current.hasNext()) {
					if (next == null) return false;
					current = next;
					next = null;
				}
				return true;
			}

			@Override
			public T next() {
				// Runs any pending switch, so next works without a prior hasNext.
				if (!hasNext()) throw new NoSuchElementException();
				return current.next();
			}
		};
	}
}
