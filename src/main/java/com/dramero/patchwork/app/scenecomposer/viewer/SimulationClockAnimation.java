package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.Animation;
import com.dramero.patchwork.animation.AnimationListener;
import com.dramero.patchwork.util.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for animations driven by a SimulationClock.
 */
public abstract class SimulationClockAnimation implements Animation {
	public SimulationClockAnimation() {
		listeners = new ArrayList<AnimationListener>();
	}
	
	/**
	 * Update the elapsed ticks elapsed millis state.
	 * This will advance the elapsed fraction proportional to the duration in millis of the animation. 
	 */
	public void setElapsedTicks(int elapsedTicks, long elapsedMillis ) {
		this.elapsedMillis = elapsedMillis;
		if (isRunning) {
			// -1 means not yet anchored. The first clock update after start() becomes time zero.
			// For example, starting at clock time 5000 ms with the 2000 ms duration, clock time
			// 6000 gives fraction 0.5.
			if (startMillis < 0) {
				startMillis = elapsedMillis;
			}
			setElapsedMillis(elapsedMillis - startMillis);
		}
	}
	
	/**
	 * Force the elapsed fraction of the animation to an absolute value. 
	 */
	@Override
	public void setElapsedFraction(float elapsedFraction) {
		// Bypasses the running check and the automatic stop. Loop wrapping or clamping still
		// applies, and the subclass and listeners are notified.
		setElapsedFractionImpl(elapsedFraction);
	}
	
	/**
	 * @return the elapsed fraction of the animation [0,1].
	 */
	@Override
	public float getElapsedFraction() {
		return elapsedFraction;
	}
	
	/**
	 * Set the duration of the animation in milliseconds.  This is the time span from [0,1] of elapsed fraction.
	 */
	@Override
	public void setDurationInMillis(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}
	
	/**
	 * @return the duration in milliseconds of the animation
	 */
	@Override
	public long getDurationInMillis() {
		return durationInMillis;
	}
	
	/**
	 * @param isLoop whether the animation should automatically repeat indefinitely 
	 */
	@Override
	public void setLoop(boolean isLoop) {
		this.isLoop = isLoop;
	}

	/**
	 * @return whether the animation should automatically repeat indefinitely
	 */
	@Override
	public boolean isLoop() {
		return isLoop;
	}
	
	/**
	 * Start the animation.
	 */
	@Override
	public void start() {
		isRunning = true;
		// Cleared so the next clock update re-anchors the start time.
		startMillis = -1;
		fireStarted();
	}
	
	/**
	 * Stop the animation.
	 */
	@Override
	public void stop() {
		isRunning = false;
		fireStopped();
	}
	
	/**
	 * @return whether the animation is running
	 */
	@Override
	public boolean isRunning() {
		return isRunning;
	}
	
	/**
	 * Add a listener for animation updates. 
	 */
	@Override
	public void addListener(AnimationListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Remove a listener added via addListener.
	 */
	@Override
	public void removeListener(AnimationListener listener)  {
		listeners.remove(listener);
	}
	
	/**
	 * Called when the elapsed fraction changes.  Subclasses must implement this to drive the animation.
	 * @param elapsedFraction
	 */
	protected abstract void elapsedFractionChanged(float elapsedFraction);

	/**
	 * @return the object that this Animation implementation should use as a source in fired events.  Subclasses may override, but the default implementation just returns this object.
	 */
	protected Animation getEventSource() {
		return this;
	}
	
	/**
	 * Subclass hooks, called before registered listeners. They do nothing by default.
	 */
	protected void animationStarted(Animation source) {
	}
	
	protected void animationStopped(Animation source) {
	}
	
	protected void elapsedFractionChanged(Animation source, float elapsedFraction) {
	}
	
	private void setElapsedFractionImpl(float fraction) {
		// Order: normalise, then the subclass hook, then listeners, so listeners see the state the
		// subclass has already applied.
		elapsedFraction = toNormalRange(fraction);
		elapsedFractionChanged(elapsedFraction);
		fireElapsedFractionChanged();
	}

	private void setElapsedMillis(long elapsedMillis) {
		setElapsedFractionImpl((float)elapsedMillis / durationInMillis);
		// Non-looping animations stop themselves once the fraction reaches 1. Looping ones wrap
		// below 1, so they run until stop() is called.
		if ((elapsedFraction >= 1.0f) && (isRunning) && (!isLoop)) {
			stop();
		}
	}
	
	private float toNormalRange(float elapsedFraction) {
		if (isLoop) {
			// Keeps only the fractional part. For example, 2.3 becomes about 0.3, and a whole
			// number of loops gives 0.
			return elapsedFraction % 1.0f;
		} else {
			return MathUtils.clamp(elapsedFraction, 0.0f, 1.0f);
		}
	}
	
	private void fireStarted() {
		animationStarted(getEventSource());
		
		// Copy the list in case something unregisters itself in the update event
		for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
			listener.animationStarted(getEventSource());
		}
	}
	
	private void fireStopped() {
		animationStopped(getEventSource());
		
		// Copy the list in case something unregisters itself in the update event
		for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
			listener.animationStopped(getEventSource());
		}
	}
	
	private void fireElapsedFractionChanged() {
		elapsedFractionChanged(getEventSource(), elapsedFraction);
		
		// Copy the list in case something unregisters itself in the update event
		for (AnimationListener listener : new ArrayList<AnimationListener>(listeners)) {
			listener.elapsedFractionChanged(getEventSource(), elapsedFraction);
		}
	}

	private final List<AnimationListener> listeners;

	private long durationInMillis = 2000;
	private boolean isLoop = false;
	private boolean isRunning = false;
	private long elapsedMillis;
	private long startMillis = -1;
	private float elapsedFraction;
}
