package com.dramero.patchwork.util;

import java.awt.Point;

/**
 * Immutable apart from the Point objects it returns, which are shared with the caller.
 */
public class ClickOrDragEvent 
{
	//### Interface ###
	//========================================
	/**
	 * Event types enumeration
	 */
	public enum Type
	{
		CLICKED,
		DRAG_STARTED,
		DRAGGED,
		DRAG_ENDED
	}
	
	/**
	 * Create the event.
	 * 
	 * @param type The type of event.
	 * @param mousePos The mouse position generating the event.
	 * @param mouseDelta The change in the mouse position triggering the event, or null.
	 */
	public ClickOrDragEvent(Type type, Point mousePos, Point mouseDelta)
	{
		_type = type;
		_location = mousePos;
		// Delta is measured from the press location, not from the previous drag event.
		_delta = mouseDelta;
	}
	//========================================
	
	//#### Properties ####
	//========================================
	/**
	 * The type of event
	 */
	public Type getType()
	{
		return _type;
	}
	
	/**
	 * The location of the event
	 */
	public Point getLocation()
	{
		return _location;
	}

	/**
	 * For events with movement (i.e.: 'drag'), the amount of movement represented by the event.  Will answer null for
	 * non-movement event types.
	 */
	public Point getDelta()
	{
		return _delta;
	}
	//========================================

	//#### Implementation data ####
	//========================================
	private final Type _type;
	private final Point _location;
	private final Point _delta;
	//========================================
}
