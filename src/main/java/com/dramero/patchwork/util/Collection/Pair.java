package com.dramero.patchwork.util.Collection;

import java.util.Objects;

/**
 * An immutable pair; equality and hash code are by value, so pairs can be map keys.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(final Object o) {
		// Any Pair matches by its values, whatever its type arguments; null parts equal null
		// parts.
		if (!(o instanceof Pair)) return false;
		final Pair<?, ?> other = (Pair<?, ?>) o;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal pairs hash alike, null parts included.
		return Objects.hash(first, second);
	}
}
