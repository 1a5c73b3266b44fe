package com.dramero.patchwork.animation;

/**
 * An existing animation, whose properties can be manipulated.
 */
public interface Animation {

  /**
   * Jumps immediately to a certain place in the animation and updates the state of all components.
   * If this animation is already running then it will be stopped, and will need to be resumed (by 
   * calling {@link #start()} again.
   *
   * @param elapsedFraction the new elapsed fraction (range 0 to 1, inclusive).
   */
  public void setElapsedFraction(float elapsedFraction);

  /**
   * Obtains the current elapsed fraction of the animation.
   *
   * @return the current elapsed fraction of the animation.
   */
  public float getElapsedFraction();

  /**
   * Obtains the duration of the animation, in milliseconds.
   *
   * @return the duration of the animation, in milliseconds.
   */
  public long getDurationInMillis();

  /**
   * Defines the duration of the animation.
   *
   * @param durationInMillis the duration of the animation, in milliseconds.
   */
  public void setDurationInMillis(long durationInMillis);

  /**
   * Specifies if the animation will loop.
   *
   * @param isLoop if <code>true</code> the animation will loop.
   */
  public void setLoop(boolean isLoop);

  /**
   * Determines whether the animation will loop.
   *
   * @return <code>true</code> if the animation will loop.
   */
  public boolean isLoop();

  /**
   * Launches the animation.
   */
  public void start();

  /**
   * Interrupts the animation. This can be used to pause an animation, by calling
   * this and saving the current elapsed fraction via {@link #getElapsedFraction},
   * then using {@link #setElapsedFraction} before calling {@link #start} again
   * to resume.
   */
  public void stop();

  /**
   * Determines whether the animation is currently running.
   *
   * @return the whether the animation is currently running.
   */
  public boolean isRunning();

  /**
   * Adds a new listener. Once added the listener will be invoked whenever the animation state
   * changes.
   *
   * @param listener the listener to add.
   */
  public void addListener(AnimationListener listener);

  /**
   * Removes a listener.
   *
   * @param listener the listener to remove.
   */
  public void removeListener(AnimationListener listener);
}
