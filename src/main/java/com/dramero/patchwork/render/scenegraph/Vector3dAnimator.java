/*
 * Linearly blends two keyframe vectors for TransformAnimator: fraction 0.25 between (0,0,0) and
 * (4,0,0) yields (1,0,0).
 */
package com.dramero.patchwork.render.scenegraph;

import java.util.Map;

import javax.vecmath.Vector3d;

/**
 * Transform animator for vectors.
 *
 */
public class Vector3dAnimator extends TransformAnimator<Vector3d> {
  /*
   * Constructors
   */
  public Vector3dAnimator(final Map<Double, Vector3d> rawKeyframes, final boolean normalize) {
    super(rawKeyframes, normalize);
  }
  
  /*
   * Protected methods
  */
  @Override
  protected Vector3d interpolate(final Vector3d v1, final Vector3d v2, final double frameFraction) {
    // A new vector on each call leaves the animator's stored keyframe vectors untouched.
    final Vector3d result = new Vector3d();
    result.interpolate(v1, v2, frameFraction);
    return result;
  }
}
