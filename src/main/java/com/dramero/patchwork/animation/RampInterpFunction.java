/*
 * Turns an input fraction into 0 before the ramp, 1 after it, and a proportional fraction inside
 * it. The static form lets the same calculation be used without an instance.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.MathUtils;

public class RampInterpFunction implements InterpolationFunction {

    public static final float getInterpFraction(float inputFraction, float rampStart, float rampEnd) {
        // Inputs equal to rampStart give 0 and inputs equal to rampEnd give 1. When start equals
        // end, the middle branch is never reached with a zero-width range.
        if (inputFraction <= rampStart) {
            return 0f;
        } else if (inputFraction >= rampEnd) {
            return 1f;
        } else {
            return (float) MathUtils.rangeFraction(inputFraction, rampStart, rampEnd);
        }
    }

    private final Range<Float> ramp;

    public RampInterpFunction(float rampStart, float rampEnd) {
        this.ramp = new Range<Float>(rampStart, rampEnd);
    }

    @Override
    public float getInterpFraction(float inputFraction) {
        return getInterpFraction(inputFraction, ramp.getMin(),ramp.getMax());
    }
}
