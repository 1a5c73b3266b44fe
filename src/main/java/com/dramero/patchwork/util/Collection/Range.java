package com.dramero.patchwork.util.Collection;

/**
 * An immutable closed range. The bounds are kept as given; callers order them.
 */
public class Range<T extends Comparable<? super T>> {

	private final T min;
	private final T max;

	public Range(final T min, final T max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Reads the "min,max" form, e.g. "3,12" or "-5,-1". Returns null for a null string or one
	 * that is not two integers.
	 */
	public static Range<Integer> decodeIntegerRange(final String s) {
		if (s == null) return null;
		// split drops trailing empty strings, so "3," gives one piece and is rejected, as is
		// "3,4,5".
		final String[] pieces = s.split(",");
		if (pieces.length != 2) return null;
		try {
			return new Range<Integer>(Integer.valueOf(pieces[0].trim()), Integer.valueOf(pieces[1].trim()));
		}
		catch (final NumberFormatException e) {
			return null;
		}
	}

	public T getMin() {
		return min;
	}

	public T getMax() {
		return max;
	}

	/**
	 * Inclusive: ranges that only touch at an end overlap.
	 */
	public boolean overlaps(final Range<T> other) {
		// e.g. [1,3] and [3,5] overlap; [1,2] and [3,5] do not.
		return min.compareTo(other.max) <= 0 && other.min.compareTo(max) <= 0;
	}
}
