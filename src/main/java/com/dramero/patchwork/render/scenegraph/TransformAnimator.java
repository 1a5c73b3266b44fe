package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.util.MathUtils;

import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.TreeMap;

/**
 * Defines animated transforms as sequences of interpolation keyframes with values.  Subclasses need only implement
 * the single-frame interpolate method.
 *
 */
public abstract class TransformAnimator<T> {
  /*
   * Constructors
   */
  public TransformAnimator(final Map<Double, T> rawKeyframes, final boolean normalize) {
    // Keys are sorted by the TreeMap, so lookups can use floor and ceiling entries.
    this.normalized = normalize;
    if (normalize) {
      // Normalize keyframe values to 0-1 range, for easy mapping to time.
      double keyMax = Double.NEGATIVE_INFINITY;
      double keyMin = Double.POSITIVE_INFINITY;
      // With one key min equals max, so what rangeFraction returns for a zero-width range decides
      // the normalized key.
      for (final double key : rawKeyframes.keySet()) {
        keyMax = Math.max(key, keyMax);
        keyMin = Math.min(key, keyMin);
      }
      for (final Map.Entry<Double, T> entry : rawKeyframes.entrySet()) {
        // Distinct raw keys can map to the same fraction only if rangeFraction is not one-to-one;
        // a later entry would then replace an earlier one.
        valuesByKeyframe.put(MathUtils.rangeFraction(entry.getKey(), keyMin, keyMax), entry.getValue());
      }
    } else {
      // As-is
      valuesByKeyframe.putAll(rawKeyframes);
    }
  }

  /*
   * Getters and Setters
   */
  /** Get all specified keyframes in order. */
  public NavigableSet<Double> getKeyframes() {return valuesByKeyframe.navigableKeySet();}

  /** Get the last specified keyframe, or 0 if this animator has no keyframes. */
  public Double getLastKeyframe() {
    // Returns 0 for an empty animator, so callers cannot tell it apart from a single keyframe at
    // 0.
    if (valuesByKeyframe.isEmpty()) return 0.0;
    return valuesByKeyframe.lastKey();
  }

  public boolean isNormalized() {return normalized;}

  /*
   * Public methods
   */
  /**
   * Get animated value for the specified timestep.  Returns null if there are no keyframes.
   * Values will be held at first/last keyframe outside keyframe range.
   */
  public T getValueAt(final double frame) {
    if (valuesByKeyframe.isEmpty()) return null;
    final T value = valuesByKeyframe.get(frame);
    // Exact key hit; a null stored value falls through to interpolation.
    if (value != null) return value;
    final Map.Entry<Double, T> ceilEntry = valuesByKeyframe.ceilingEntry(frame);
    final Map.Entry<Double, T> floorEntry = valuesByKeyframe.floorEntry(frame);
    // Use only ceiling value when out of frame range
    if (ceilEntry != null && floorEntry == null) {
      return ceilEntry.getValue();
    }
    // Past the last keyframe the last value is held.
    if (ceilEntry == null && floorEntry != null) {
      return floorEntry.getValue();
    }
    // Both entries exist here; for keys 2 and 6 and frame 3 the fraction is 0.25 if rangeFraction
    // is linear.
    final double intervalFraction = MathUtils.rangeFraction(frame, floorEntry.getKey(), ceilEntry.getKey());
    return interpolate(floorEntry.getValue(), ceilEntry.getValue(), intervalFraction);
  }

  /*
   * Protected methods
   */
  /**
   * Interpolate an animated value between two input values.
   *
   * @param v1 first value
   * @param v2 second value
   * @param frameFraction fraction of interval before final time, in [0, 1]
   */
  protected abstract T interpolate(T v1, T v2, double frameFraction);

  /*
   * Members
   */
  private final NavigableMap<Double, T> valuesByKeyframe = new TreeMap<>();
  private final boolean normalized;
}
