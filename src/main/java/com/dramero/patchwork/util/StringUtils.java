/*
 * Static helpers for strings: null and empty tests, joining numbers or objects with a delimiter,
 * and splitting. Also comma-separated text forms of AWT Dimension, Rectangle and Point and of
 * number arrays. Each decode method reverses its encode counterpart by splitting on the separator
 * and parsing each piece with valueOf.
 */
package com.dramero.patchwork.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

public class StringUtils {
	
	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.isEmpty();
	}
	
	public static boolean isNonEmpty(final String s) {
		return s != null && !s.isEmpty();
	}
	
	/**
	 * Elements use StringBuilder's double form, e.g. {1.0, 2.5} with "," gives 1.0,2.5; an empty
	 * array gives an empty string.
	 */
	public static String toDelimitedList(final double[] numbers, final String delimiter) {
		
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < numbers.length; ++i) {
			if (i > 0) sb.append(delimiter);
			sb.append(numbers[i]);
		}
		
		return sb.toString();
	}
	
	/**
	 * A null iterable gives null rather than an empty string.
	 */
	public static String toDelimitedList(final Iterable<?> elements, final String delimiter) {
		
		if (elements == null) return null;

		final StringBuilder sb = new StringBuilder();

		for (final Object element : elements) {
			if (sb.length() > 0) sb.append(delimiter);
			sb.append(element);
		}
		
		return sb.toString();
	}
	
	/**
	 * Each element sits between two copies of quote, e.g. [a, b] with "," and "'" gives 'a','b'.
	 */
	public static String toQuotedDelimitedList(final Iterable<?> elements, final String delimiter, final String quote) {
		
		final StringBuilder sb = new StringBuilder();

		for (final Object element : elements) {
			if (sb.length() > 0) sb.append(delimiter);
			sb.append(quote);
			sb.append(element);
			sb.append(quote);
		}
		
		return sb.toString();
	}
	
	/**
	 * separator is a regular expression for String.split, so characters such as . or | must be
	 * escaped, and trailing empty pieces are dropped. Pieces go into the given collection, which
	 * is returned so the caller chooses its type; null input leaves it unchanged.
	 */
	public static <C extends Collection<String>> C split(final String s, final String separator, final boolean trim, final C strings) {
		if (s == null) return strings;
		for (final String string : s.split(separator)) {
			strings.add(trim ? string.trim() : string);
		}
		return strings;
	}
	
	public static String encodeDimension(final Dimension d) {
		assert d != null : "dimension is null";
		return d.width + "," + d.height;
	}
	
	/**
	 * Expects exactly width,height, e.g. 640,480; any other piece count gives null, and
	 * non-numeric or space-padded pieces throw NumberFormatException.
	 */
	public static Dimension decodeDimension(final String s) {
		
		if (s == null) return null;
		
		final String[] substrings = s.split(",");
		if (substrings.length == 2) {
			return new Dimension(Integer.valueOf(substrings[0]), Integer.valueOf(substrings[1]));
		}
		else {
			return null;
		}
	}
	
	public static String encodeRectangle(final Rectangle r) {
		assert r != null : "rectangle is null";
		return r.x + "," + r.y + "," + r.width + "," + r.height;
	}
	
	/**
	 * Unlike the other decoders, a null string is caught only by the assertion; with assertions
	 * off, split throws NullPointerException. Exactly four pieces, x,y,width,height, are needed,
	 * otherwise the result is null.
	 */
	public static Rectangle decodeRectangle(final String s) {
		
		assert s != null : "str is null";
		
		final String[] substrings = s.split(",");
		if (substrings.length == 4) {
			return new Rectangle(Integer.valueOf(substrings[0]), Integer.valueOf(substrings[1]), Integer.valueOf(substrings[2]), Integer.valueOf(substrings[3]));
		}
		else {
			return null;
		}
	}
	
	public static String encodePoint(final Point p) {
		assert p != null : "point is null";
		return p.x + "," + p.y;
	}
	
	public static Point decodePoint(final String s) {
		
		if (s == null) return null;
		
		final String[] substrings = s.split(",");
		if (substrings.length == 2) {
			return new Point(Integer.valueOf(substrings[0]), Integer.valueOf(substrings[1]));
		}
		else {
			return null;
		}
	}
	
	public static String[] decodeStringArray(final String s, final String separator) {
		if (s == null) return null;
		final String[] values = s.split(separator);
		return values;
	}
	
	public static double[] decodeDoubleArray(final String s, final String separator) {
		
		if (s == null) return null;
		
		final String[] strings = s.split(separator);
		final double[] values = new double[strings.length];
		for (int i = 0; i < strings.length; ++i) values[i] = Double.valueOf(strings[i]);
		
		return values;
	}

	public static float[] decodeFloatArray(final String s, final String separator) {
		
		if (s == null) return null;
		
		final String[] strings = s.split(separator);
		final float[] values = new float[strings.length];
		for (int i = 0; i < strings.length; ++i) values[i] = Float.valueOf(strings[i]);
		
		return values;
	}
	
	public static double[] decodeDoubleArray(final String s) {
		return decodeDoubleArray(s, ",");
	}
	
	public static float[] decodeFloatArray(final String s) {
		return decodeFloatArray(s, ",");
	}
	
}
