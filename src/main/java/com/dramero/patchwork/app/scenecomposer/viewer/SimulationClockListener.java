package com.dramero.patchwork.app.scenecomposer.viewer;

/**
 * Both values are totals since the clock's last start, not per-tick increments.
 */
public interface SimulationClockListener {
	/**
	 * Called at each tick of the clock.
	 * @param elapsedTicks ticks elapsed since the clock was started
	 * @param elapsedMillis milliseconds elapsed since the clock was started
	 */
	public void tick(int elapsedTicks, long elapsedMillis);
}
