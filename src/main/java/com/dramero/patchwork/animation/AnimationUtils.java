package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.Rectangle4d;

/**
 * Utilities for animation-related functionality.
 */
public class AnimationUtils {

  public static String X_PROPERTY = "x";
  public static String Y_PROPERTY = "y";
  public static String SCALE_X_PROPERTY = "scaleX";
  public static String SCALE_Y_PROPERTY = "scaleY";
  public static String ALPHA_PROPERTY = "alpha";

  /**
   * Converts a target rectangle and a current rectangle into a set of {@link MultiPropertyKeyframes}
   * that shows a morph from one to the other in an animation.
   *
   * @param imageRectangle the total set of image dimensions.
   * @param fromRectangle the currently-located rectangle.
   * @param toRectangle the destination rectangle.
   * @return a set of image keyframes for the morph. This should be added to the animation.
   */
  public static MultiPropertyKeyframes getMorphKeyframes(Rectangle4d imageRectangle,
    Rectangle4d fromRectangle, Rectangle4d toRectangle) {
    // Keyframe 0 places the image on fromRectangle and keyframe 1 on toRectangle. Each frame uses
    // scale = target size / image size and offset = target origin - image origin * scale. For
    // example, a 200-wide image at x=10 mapped onto a 100-wide rectangle at x=50 gives scaleX 0.5
    // and x = 50 - 10*0.5 = 45.
    MultiPropertyKeyframes result = new MultiPropertyKeyframes(null);
    //zeroeth keyframe: starting position of image
    double scaleX = fromRectangle.getWidth() / imageRectangle.getWidth();
    // An image rectangle with zero width or height gives an infinite or NaN scale.
    double scaleY = fromRectangle.getHeight() / imageRectangle.getHeight();
    //offset so that the scaled image rectangle lands on the target rectangle
    double transX = fromRectangle.getX() - imageRectangle.getX() * scaleX;
    double transY = fromRectangle.getY() - imageRectangle.getY() * scaleY;
    result.addKeyframe(X_PROPERTY, 0.0F, (float)transX);
    result.addKeyframe(Y_PROPERTY, 0.0F, (float)transY);
    result.addKeyframe(SCALE_X_PROPERTY, 0.0F, (float)scaleX);
    result.addKeyframe(SCALE_Y_PROPERTY, 0.0F, (float)scaleY);
    //first keyframe: end position of image
    scaleX = toRectangle.getWidth() / imageRectangle.getWidth();
    scaleY = toRectangle.getHeight() / imageRectangle.getHeight();
    transX = toRectangle.getX() - imageRectangle.getX() * scaleX;
    transY = toRectangle.getY() - imageRectangle.getY() * scaleY;
    result.addKeyframe(X_PROPERTY, 1.0F, (float)transX);
    result.addKeyframe(Y_PROPERTY, 1.0F, (float)transY);
    result.addKeyframe(SCALE_X_PROPERTY, 1.0F, (float)scaleX);
    result.addKeyframe(SCALE_Y_PROPERTY, 1.0F, (float)scaleY);
    return result;
  }

  private AnimationUtils() { }
}
