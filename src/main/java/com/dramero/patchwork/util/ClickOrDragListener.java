package com.dramero.patchwork.util;

/**
 * Responds to ClickOrDragSensor events
 */
public interface ClickOrDragListener
{
	/**
	 * Called synchronously on the thread that delivered the mouse event, after the sensor's own
	 * eventOccurred hook.
	 */
	void eventOccurred(ClickOrDragSensor sender, ClickOrDragEvent event);
}
