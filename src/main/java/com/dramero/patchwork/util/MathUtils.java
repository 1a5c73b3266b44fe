package com.dramero.patchwork.util;

/**
 * Numeric helpers. Arguments follow (value, min, max) and (fraction, from, to) order.
 */
public class MathUtils {

	public static int clamp(final int value, final int min, final int max) {
		return value < min ? min : (value > max ? max : value);
	}
	
	public static float clamp(final float value, final float min, final float max) {
		// A NaN value fails both tests and is returned unchanged; the same holds for the double
		// version.
		return value < min ? min : (value > max ? max : value);
	}
	
	public static double clamp(final double value, final double min, final double max) {
		return value < min ? min : (value > max ? max : value);
	}
	
	/**
	 * Where the value lies between min and max, as a fraction: (v - min) / (max - min). Not clamped,
	 * and min may be above max. A zero-width range gives 0.
	 */
	public static double rangeFraction(final double value, final double min, final double max) {
		final double range = max - min;
		// e.g. value 15 from 10 to 30 gives 0.25; from 30 to 10 it gives 0.75.
		return range == 0 ? 0 : (value - min) / range;
	}
	
	/**
	 * Linear interpolation from (fraction 0) to (fraction 1); not clamped.
	 */
	public static double interpolate(final double fraction, final double from, final double to) {
		// e.g. fraction 0.25 from 10 to 30 gives 15; fraction 1.5 gives 40.
		return from + fraction * (to - from);
	}
	
	public static boolean epsilonEquals(final double a, final double b, final double epsilon) {
		return Math.abs(a - b) <= epsilon;
	}
	
	public static double degreesToRadians(final double degrees) {
		return Math.toRadians(degrees);
	}
	
	/**
	 * The non-negative remainder of a / n, so indices wrap around in both directions.
	 */
	public static int modulus(final int a, final int n) {
		// e.g. modulus(-1, 4) is 3, where -1 % 4 is -1. An n of zero throws ArithmeticException.
		return Math.floorMod(a, n);
	}
	
	/**
	 * The target when the value lies within the tolerance of it, else the value unchanged.
	 */
	public static double snap(final double value, final double target, final double tolerance) {
		// Inclusive: a value exactly tolerance away snaps.
		return Math.abs(value - target) <= tolerance ? target : value;
	}
}
