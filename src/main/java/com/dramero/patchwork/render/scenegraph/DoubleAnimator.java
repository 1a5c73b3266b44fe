/*
 * Animates a single double: the base class holds the keyframes, optionally normalized, and this
 * class blends two neighbouring values by the interval fraction using MathUtils.interpolate.
 */
package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.util.MathUtils;

import java.util.Map;

public class DoubleAnimator extends TransformAnimator<Double>
  {
    public DoubleAnimator(Map<Double, Double> rawKeyframes, boolean normalize)
      {
        super(rawKeyframes, normalize);
      }

    @Override
    protected Double interpolate(Double from, Double to, double intervalFraction)
      {
        return MathUtils.interpolate(intervalFraction, from, to);
      }
  }
