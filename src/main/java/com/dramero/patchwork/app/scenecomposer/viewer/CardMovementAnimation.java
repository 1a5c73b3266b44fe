/*
 * Moves a point from a start location to an end location as the simulation clock reports the
 * elapsed fraction. Each report recomputes both coordinates with MathUtils.interpolate and writes
 * them into one Point in place.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.util.MathUtils;

import java.awt.Point;

public class CardMovementAnimation extends SimulationClockAnimation {
	public CardMovementAnimation(Point startLocation, Point endLocation) {
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		// Copied so that updating the current position never alters the caller's start point.
		currentLocation = new Point(startLocation);
	}
	
	public Point getCurrentLocation() {
		// Returns the live object, so callers holding it see each later update without asking
		// again.
		return currentLocation;
	}
	
	@Override
	protected void elapsedFractionChanged(float elapsedFraction) {
		// The int cast truncates the interpolated value toward zero.
		int xCurrent = (int) MathUtils.interpolate(elapsedFraction,
				startLocation.x, endLocation.x);
		int yCurrent = (int) MathUtils.interpolate(elapsedFraction,
				startLocation.y, endLocation.y);
    currentLocation.setLocation(xCurrent, yCurrent);
	}

	private final Point startLocation;
	private final Point endLocation;
	private final Point currentLocation;
}
