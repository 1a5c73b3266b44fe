package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.MathUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Base implementation for java-based animations. All methods are expected to be called from the event
 * dispatch thread.
 */
public abstract class AbstractAnimation implements Animation {

  /**
   * Creates a new animation with duration 2 seconds that does not loop.
   */
  public AbstractAnimation() {
    // The timer fires about every 40 ms, roughly 25 frames a second, on the event dispatch thread.
    // It only moves the fraction forward while it is running.
    timer = new Timer(MILLIS_PER_FRAME, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        eachFrame();
      }
    });
    listeners = new ArrayList<AnimationListener>();
  }

  /**
   * {@inheritDoc}
   */
  public void setElapsedFraction(float elapsedFraction) {
    // Manual seeking stops playback first, so the timer cannot immediately overwrite the requested
    // position.
    if (timer.isRunning()) stop();
    setElapsedFractionImpl(elapsedFraction);
  }

  /**
   * {@inheritDoc}
   */
  public float getElapsedFraction() {
    return elapsedFraction;
  }

  /**
   * {@inheritDoc}
   */
  public void setDurationInMillis(long durationInMillis) {
    this.durationInMillis = durationInMillis;
  }

  /**
   * {@inheritDoc}
   */
  public long getDurationInMillis() {
    return durationInMillis;
  }

  /**
   * {@inheritDoc}
   */
  public void setLoop(boolean isLoop) {
    this.isLoop = isLoop;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isLoop() {
    return isLoop;
  }

  /**
   * {@inheritDoc}
   */
  public void start() {
    // The fraction is measured from this moment, so a restart begins again at 0 rather than
    // resuming from the last fraction.
    startTime = System.currentTimeMillis();
    timer.start();
    fireStarted();
  }

  /**
   * {@inheritDoc}
   */
  public void stop() {
    timer.stop();
    fireStopped();
  }

  /**
   * {@inheritDoc}
   */
  public boolean isRunning() {
    return timer.isRunning();
  }

  /**
   * {@inheritDoc}
   */
  public void addListener(AnimationListener listener) {
    listeners.add(listener);
  }

  /**
   * {@inheritDoc}
   */
  public void removeListener(AnimationListener listener) {
    listeners.remove(listener);
  }

  /**
   * Updates the animation's visual properties to reflect a new elapsed fraction. This method is
   * called only from the EDT.
   *
   * @param elapsedFraction the elapsed fraction, as a value between 0 and 1.
   */
  protected abstract void elapsedFractionChanged(float elapsedFraction);

  /**
   * Obtains the Animation instance that will be passed to {@link AnimationListener} methods. The
   * instance returned here will be its target. By default this simply returns <code>this</code>.
   *
   * @return the {@link Animation} instance that will be passed to {@link AnimationListener} methods.
   */
  protected Animation getEventSource() {
    return this;
  }

  /**
   * This method is called when the animation's {@link #start} method is called, before any
   * {@link AnimationListener} objects added to this object are notified. By default
   * this method does nothing.
   *
   * @param source the animation object that was started.
   */
  protected void animationStarted(Animation source) { }

  /**
   * This method is called when the animation is stopped via its {@link #stop()}
   * method, before any {@link AnimationListener} objects added to this animation are notified.
   * By default this does nothing.
   *
   * @param source the animation object that stopped.
   */
  protected void animationStopped(Animation source) { }

  /**
   * This method is called from {@link #setElapsedFraction}, before any {@link AnimationListener}
   * objects added to this animation are notified. By default this does nothing.
   *
   * @param source the animation object that was manipulated.
   * @param elapsedFraction the animation's new elapsed fraction.
   */
  protected void elapsedFractionChanged(Animation source, float elapsedFraction) { }


  private void setElapsedFractionImpl(float fraction) {
    // The fraction is normalised before subclasses and listeners see it, so they only receive
    // values in [0, 1]; a looping animation receives [0, 1).
    elapsedFraction = toNormalRange(fraction);
    elapsedFractionChanged(elapsedFraction);
    fireElapsedFractionChanged();
  }

  private void eachFrame() {
    long elapsedTime = System.currentTimeMillis() - startTime;
    // With a duration of 0 this divides by zero and gives Infinity, which then clamps to 1, or
    // becomes NaN when looping. For example, 1000 ms into a 2000 ms run gives 0.5.
    setElapsedFractionImpl((float)elapsedTime / durationInMillis);
    // The timer check stops a second stop event from firing if a listener already stopped the
    // animation during the update.
    if (elapsedFraction >= 1 && timer.isRunning() && !isLoop) {
      stop(); //fires stop event
    }
  }

  private float toNormalRange(float elapsedFraction) {
    // The remainder wraps the fraction, so 2.3 becomes 0.3; a negative input stays negative.
    if (isLoop) return elapsedFraction % 1;
    else return MathUtils.clamp(elapsedFraction, 0.0F, 1.0F);
  }

  private void fireStarted() {
    animationStarted(getEventSource());
    //avoid CME if new listeners are added/removed
    for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
      listener.animationStarted(getEventSource());
    }
  }

  private void fireStopped() {
    animationStopped(getEventSource());
    //avoid CME if new listeners are added/removed
    for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
      listener.animationStopped(getEventSource());
    }
  }

  private void fireElapsedFractionChanged() {
    elapsedFractionChanged(getEventSource(), elapsedFraction);
    //avoid CME if new listeners are added/removed
    for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
      listener.elapsedFractionChanged(getEventSource(), elapsedFraction);
    }
  }

  /**
   * Defaults to 2 seconds without looping, as the constructor's doc states.
   */
  private long durationInMillis = 2000;
  private boolean isLoop = false;
  private long startTime;
  private final Timer timer;
  private float elapsedFraction;
  private final List<AnimationListener> listeners;

  private static final int MILLIS_PER_FRAME = 40;
}
