package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Derives delta-units from mouse drags and wheel scrolls. Unitless means that no heed is taken of screen resolution,
 * horizontal-versus-vertical orientation of the device, etc.
 */
public abstract class UnitlessDragSensor
{	
	/**
	 * Constructs a new UnitlessDragSensor attached to the specified Component.
	 * @param target The Component to monitor for mouse drags and wheel scrolls.
	 * @param eventFilter The Filter used to determine "relevant" MouseEvents. If null, all MouseEvents are relevant.
	 */
	public UnitlessDragSensor(Component target, Filter<MouseEvent> eventFilter)
	{
		this.eventFilter = eventFilter;
		
		// Releases are not filtered, so any release ends a drag, even one started by a button the
		// event filter rejects.
		target.addMouseListener
		(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// An irrelevant press clears the anchor so that its drag events are ignored
					// instead of continuing an earlier drag.
					if (isRelevant(e))
					{
						onMousePressed(e.getPoint());
					}
					else
					{
						lastMousePosition = null;
					}
				}
				
				public void mouseReleased(MouseEvent e)
				{
					onMouseReleased(e.getPoint());
				}
			}
		);
		
		target.addMouseMotionListener
		(
			new MouseAdapter()
			{
				public void mouseDragged(MouseEvent e)
				{
					onMouseDrag(e.getPoint());
				}
			}
		);
		
		target.addMouseWheelListener
		(
			new MouseWheelListener()
			{
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					if (!isRelevant(e))
					{
						return;
					}
							
					// Only unit scrolls are handled; block scrolls are dropped without affecting
					// the cumulative values.
					if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
					{
						onMouseWheel(e.getUnitsToScroll());
					}
				}
			}
		);
	}
	
	/**
	 * Resets the sensor, zeroing cumulative delta values.
	 */
	public void reset()
	{
		// The drag anchor is kept, so a drag in progress keeps producing deltas after a reset.
		cumulativeDeltaX = 0;
		cumulativeDeltaY = 0;
	}
	
	/**
	 * Sets the scaling factor for mouse movements along the X axis.
	 * @param inputScale The scaling factor for mouse movements along the X axis.
	 */
	public void setInputScaleX(float inputScale)
	{
		this.inputScaleX = inputScale;
	}
	
	/**
	 * Sets the current scaling factor for mouse movements along the Y axis.
	 * @param inputScale The current scaling factor for mouse movements along the Y axis.
	 */
	public void setInputScaleY(float inputScale)
	{
		this.inputScaleY = inputScale;
	}
	
	/**
	 * Sets the GeometricAxis to use for mouse wheel scrolls. If null, mouse wheels scrolls will be ignored.
	 * @param mouseWheelAxis The GeometricAxis to use for mouse wheel scrolls.
	 */
	public void setMouseWheelAxis(GeometricAxis mouseWheelAxis)
	{
		this.mouseWheelAxis = mouseWheelAxis;
	}
	
	/**
	 * Sets the current scaling factor for mouse wheel movements.
	 * @param wheelScale The scaling factor for mouse wheel movements.
	 */
	public void setMouseWheelScale(float wheelScale)
	{
		this.wheelScale = wheelScale;
	}
	
	/**
	 * Gets whether this is currently enabled. When disabled, mouse wheel scrolls are still accumulated but not passed
	 * to the mutator, and drags are ignored.
	 * @return Whether this is currently enabled.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Sets whether this is currently enabled. When disabled, mouse wheel scrolls are still accumulated but not passed
	 * to the mutator, and drags are ignored.
	 * @param enabled Whether this is currently enabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Gets the Filter used to determine whether an operation may be initiated at a given location.
	 * @return The Filter used to determine whether an operation may be initiated at a given location.
	 */
	public Filter<Point> getLocationFilter()
	{
		return locationFilter;
	}
	
	/**
	 * Sets the Filter used to determine whether an operation may be initiated at a given location.
	 * @param locationFilter The Filter used to determine whether an operation may be initiated at a given location.
	 */
	public void setLocationFilter(Filter<Point> locationFilter)
	{
		this.locationFilter = locationFilter;
	}
	
	/**
	 * Updates the mutator to reflect motion events for the current "relevant" input. The "cumulative" values are 
	 * aggregated over the lifespan of this instance or since the most recent reset, if any.
	 * @param deltaX The change in X values, along with the specified mouse wheel axis. 
	 * @param deltaY The change in Y values, along with the specified mouse wheel axis.
	 * @param cumulativeDeltaX Total change in X values, along with the specified mouse wheel axis.
	 * @param cumulativeDeltaY Total change in Y values, along with the specified mouse wheel axis.
	 */
	protected abstract void update
	(
		float deltaX, 
		float deltaY, 
		float cumulativeDeltaX,
		float cumulativeDeltaY
	);
	
	/**
	 * A null event filter accepts every event.
	 */
	private boolean isRelevant(MouseEvent event)
	{
		return eventFilter == null || eventFilter.accept(event);
	}
	
	/**
	 * Converts wheel units into a delta on one axis only. With wheelScale 0.5 and 3 units on the Y
	 * axis, deltaY is 1.5 and deltaX stays 0.
	 */
	private void onMouseWheel(int unitsToScroll)
	{
		if (mouseWheelAxis == null)
		{
			return;
		}
		
		float scaledUnits = wheelScale * unitsToScroll;
		float deltaX = 0;
		float deltaY = 0;
		
		// An axis other than X or Y adds zero to both totals but still calls update while enabled.
		if (mouseWheelAxis == GeometricAxis.X)
		{
			deltaX = scaledUnits;
		}
		else if (mouseWheelAxis == GeometricAxis.Y)
		{
			deltaY = scaledUnits;
		}
		
		// Totals grow even while disabled, so the cumulative values passed after re-enabling
		// include scrolls made while disabled.
		cumulativeDeltaX += deltaX;
		cumulativeDeltaY += deltaY;
		
		if (enabled)
		{
			update(deltaX, deltaY, cumulativeDeltaX, cumulativeDeltaY);
		}
	}
	
	/**
	 * Turns mouse movement since the previous drag event into scaled deltas. For example, with
	 * inputScaleX 2, moving from x=10 to x=13 gives deltaX 6.
	 */
	private void onMouseDrag(Point point)
	{
		// While disabled, the anchor is not advanced, so the first drag after re-enabling measures
		// from the last point seen while enabled.
		if (!enabled)
		{
			return;
		}
		
		// A null anchor means the press was filtered out, rejected by the location filter, or
		// already released.
		if (lastMousePosition == null)
		{
			return;
		}
		
		float deltaX = inputScaleX * (point.x - lastMousePosition.x);
		float deltaY = inputScaleY * (point.y - lastMousePosition.y);
		
		cumulativeDeltaX += deltaX;
		cumulativeDeltaY += deltaY;
		
		if (enabled)
		{
			update(deltaX, deltaY, cumulativeDeltaX, cumulativeDeltaY);
		}
		
		// The anchor moves only after update, so each delta covers just the step since the
		// previous drag event.
		lastMousePosition = point;
	}
	
	private void onMouseReleased(Point point)
	{
		lastMousePosition = null;
	}
	
	/**
	 * A rejected press leaves the previous anchor unchanged. In normal use that anchor is already
	 * null after the last release.
	 */
	private void onMousePressed(Point point)
	{
		if (locationFilter == null || locationFilter.accept(point))
		{
			lastMousePosition = point;
		}
	}
	
	/**
	 * A scale of 1 passes raw pixel and wheel-unit counts through unchanged.
	 */
	private float inputScaleX = 1;
	private float inputScaleY = 1;
	/**
	 * Wheel input is ignored until an axis is set.
	 */
	private GeometricAxis mouseWheelAxis;
	private float wheelScale = 1;
	private Point lastMousePosition;
	private Filter<Point> locationFilter;
	private Filter<MouseEvent> eventFilter; 
	private boolean enabled = true;
	private float cumulativeDeltaX;
	private float cumulativeDeltaY;
}
