/*
 * Maps an input fraction onto a stretch of the sine curve between two quarter-turn angles. The
 * result is rescaled so the start angle gives 0 and the end angle gives 1.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.MathUtils;

public class SineInterpFunction implements InterpolationFunction {

    private final double startAngle, endAngle;

    /**
     * Quadrant q becomes angle q·π/2. The default (-1, 1) spans -π/2 to π/2, where sine rises from
     * -1 to 1, slowly at both ends and fastest in the middle.
     */
    public SineInterpFunction(int startQuadrant, int endQuadrant) {
        this.startAngle = Math.PI/2.0 * startQuadrant;
        this.endAngle = Math.PI/2.0 * endQuadrant;
    }

    public SineInterpFunction() {
        this(-1, 1);
    }

    @Override
    public float getInterpFraction(float inputFraction) {
        final double angle = MathUtils.interpolate(inputFraction, startAngle, endAngle);
        // The sine of the interpolated angle is placed within the span from sin(start) to
        // sin(end). Quadrant pairs whose sines are equal, such as 0 and 2, hand rangeFraction a
        // zero-width span.
        return (float) MathUtils.rangeFraction(Math.sin(angle),
                Math.sin(startAngle), Math.sin(endAngle));
    }

}
