package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.MathUtils;

/**
 * An acceleration function, with a lookup table for fast operation.
 */
public class AccelerationInterpFunction implements InterpolationFunction {

  /**
   * Creates a new function.
   *
   * @param accelFraction the acceleration fraction (for example, 0.1 means the first 10%).
   * @param decelFraction the deceleration fraction - the proportion of the distance starting at
   *      1 and working backwards.
   * @param force the acceleration and deceleration rate (setting this too high can result in
   *     unrealistic results, with the animation slamming into one end and bouncing back before
   *     completing).
   */
  public AccelerationInterpFunction(float accelFraction, float decelFraction, float force) {
    // Simulates motion under constant force: a speed-up phase, a cruise, then a slow-down phase.
    // The result is sampled into 100 positions.
    float velocity = 0, minPositions = 0, maxPositions = 0;
    //step through with a reasonably fine-grained clock
    for (int i = 1; i < TIME_STEPS; ++i) { //start at 1 to avoid clobbering initial position
      // Sample i sits at i/100, so the last sample is 0.99 and time 1.0 itself is never simulated.
      float elapsedFraction = (float)i / TIME_STEPS;
      //adjust velocity according to acceleration/deceleration
      float acceleration = 0;
      if (elapsedFraction <= accelFraction) acceleration = force; //accelerating
      else if (elapsedFraction >= 1 - decelFraction) acceleration = -force; //decelerating
      velocity += acceleration;
      // Positions build up from positions[0], which stays 0 because Java zero-initialises arrays.
      float position = positions[i - 1] + velocity;
      positions[i] = position;
      minPositions = Math.min(minPositions, position);
      maxPositions = Math.max(maxPositions, position);
    }
    //scale all positions to the appropriate range
    for (int i = 0; i < TIME_STEPS; ++i) {
      // The positions are rescaled so the lowest becomes 0 and the highest becomes 1, whatever the
      // force. If the motion overshoots, 1 is the peak, not the end.
      positions[i] = (float)MathUtils.rangeFraction(positions[i], minPositions, maxPositions);
    }
  }

  /**
   * {@inheritDoc}. If {@code inputFraction} is outside the range <code>[0, 1]</code> it is clamped
   * to that range.
   */
  public float getInterpFraction(float inputFraction) {
    // Truncating to an index means 0.5 maps to index 49, and inputs outside [0, 1] clamp to the
    // first or last entry.
    int index = (int)(inputFraction * (TIME_STEPS - 1));
    return positions[MathUtils.clamp(index, 0, TIME_STEPS - 1)];
  }

  private final float positions[] = new float[TIME_STEPS];

  private static final int TIME_STEPS = 100;
}
