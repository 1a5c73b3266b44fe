package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.MathUtils;

import java.util.Map;

/**
 * Scalar animator whose values are angles in degrees; blends the two keyframe values the short way
 * round the circle.
 */
public class AngleAnimator extends DoubleAnimator {
	private final Range<Double> angleRange;
	
	/**
	 * Creates a new angle animator using the specified key-frames
	 * @param rawKeyframes a map from frame number to an angle in degrees
	 * @param normalize passed on to {@link DoubleAnimator}
	 * @param minAngle the minimum angle for this animator
	 * @param maxAngle the maximum angle for this animator
	 */
	public AngleAnimator(Map<Double, Double> rawKeyframes, boolean normalize, double minAngle, double maxAngle) {
		super(rawKeyframes, normalize);
		this.angleRange = new Range<>(minAngle, maxAngle);
	}
	
	@Override
	protected Double interpolate(Double from, Double to, double fraction) {
		double result = 0;
		
		// Take the shorter way around the circle by unwrapping one end
		// of the interval by 360 degrees.
		if (from < to) {
			// Example: from 10, to 350 gives 370 - 350 = 20 < 340, so from becomes 370 and the
			// blend runs 370 to 350 instead of crossing 180.
			if ((from + 360) - to < to - from) {
				from += 360;
			}
		} else {
			if ((to + 360) - from < from - to) {
				to += 360;
			}
		}
		
		result = MathUtils.interpolate(fraction, from, to);
		
		// Wrap the result back into the angle range
		if (result > angleRange.getMax()) {
			result -= 360;
		} else if (result < angleRange.getMin()) {
			result += 360;
		}
		
		return result;
	}
}
