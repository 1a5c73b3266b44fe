package com.dramero.patchwork.animation;

/**
 * Notifications of animation events.
 */
public interface AnimationListener {

  /**
   * Invoked after an animation is started.
   * 
   * @param source the animation object that was started.
   */
  void animationStarted(Animation source);

  /**
   * Called when an animation has stopped.
   *
   * @param source the animation object that stopped.
   */
  void animationStopped(Animation source);

  /**
   * Informs the listener that the elapsed fraction has changed.
   * 
   * @param source the animation object that was manipulated.
   * @param elapsedFraction the animation's new elapsed fraction.
   */
  void elapsedFractionChanged(Animation source, float elapsedFraction);
}
