package com.dramero.patchwork.animation;

/**
 * A mapping from the range [0, 1] to itself.  Used to control the shape of interpolations between
 * keyframes.  Note that all interpolation functions are identical at x = {0, 1}.
 */
public interface InterpolationFunction {
    /**
     * @return the output value of the function for the given interpolation fraction x.  Must be
     * within the range [0, 1].
     */
    float getInterpFraction(float x);
}
