package com.dramero.patchwork.util;

import java.util.Objects;

/**
 * Comparison helpers.
 */
public class CompareUtilities {

	/**
	 * Null-safe equality: true when both are null or a.equals(b).
	 */
	public static boolean equals(final Object a, final Object b) {
		// Calls a.equals(b), so the result follows the first argument's equals.
		return Objects.equals(a, b);
	}
}
