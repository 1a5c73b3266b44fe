package com.dramero.patchwork.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects mouse-based click or drag events.  Mouse clicks are fired only for presses and releases within a single
 * component.  Drags are allowed to go outside the component.
 */
public abstract class ClickOrDragSensor
{
	/**
	 * Create a new ClickOrDragSensor.
	 * 
	 * @param target The component to listen for changes to.
	 * @param clickMaxDistance The max distance a mouse can go from mouse down to up before a drag event is fired.
	 * @param clickMaxDuration The max amount of time the mouse is down before a drag event is fired. 
	 * @param eventFilter A filter to exclude certain mouse presses.
	 */
	public ClickOrDragSensor(Component target, double clickMaxDistance, long clickMaxDuration, Filter<MouseEvent> eventFilter)
	{
		_eventFilter = eventFilter;
		_clickMaxDistance = clickMaxDistance;
		_clickMaxDuration = clickMaxDuration;
		_mouseDownLocation = new Point();
		_lastDragLocation = new Point();

		target.addMouseListener(
			new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					// The filter gates only the press; release and drag events are ignored unless
					// a filtered press started a gesture.
					if (isRelevant(e)) onPressed(e.getPoint());
				}
				@Override
				public void mouseReleased(MouseEvent e)
				{
					onReleased();
				}				
			}
		);
		target.addMouseMotionListener(
			new MouseAdapter()
			{
				@Override
				public void mouseDragged(MouseEvent e)
				{
					onDragged(e.getPoint());
				}				
			}
		);
		_listeners = new ArrayList<ClickOrDragListener>();
		_clickEnabled = true;
		_dragEnabled = true;
	}
	
	/**
	 * True if enabled to fire 'click' events.
	 */
	public boolean isClickEnabled()
	{
		return _clickEnabled;
	}
	/**
	 * Enable or disable 'click' events from being fired.
	 */
	public void setClickEnabled(boolean clickEnabled)
	{
		_clickEnabled = clickEnabled;
	}

	/**
	 * True if enabled to fire 'drag' events.
	 */
	public boolean isDragEnabled()
	{
		return _dragEnabled;
	}
	/**
	 * Enable or disable 'drag' events from being fired.
	 */
	public void setDragEnabled(boolean dragEnabled)
	{
		_dragEnabled = dragEnabled;
	}
	
	public void addListener(ClickOrDragListener listener)
	{
		_listeners.add(listener);
	}
	public void removeListener(ClickOrDragListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Override to create subclass handling for click / drag events.
	 */
	protected void eventOccurred(ClickOrDragEvent event)
	{
	}

	// Answer true if the input event should trigger events (if it passes the filter)
	private boolean isRelevant(MouseEvent event)
	{
		return _eventFilter == null || _eventFilter.accept(event);
	}
	private void fireEvent(ClickOrDragEvent.Type type, Point loc, Point delta)
	{
		ClickOrDragEvent event = new ClickOrDragEvent(type, loc, delta);
		// The subclass hook runs before any registered listener sees the event.
		eventOccurred(event);
		// A listener that adds or removes listeners from inside this loop causes a
		// ConcurrentModificationException.
		for (ClickOrDragListener listener : _listeners)
		{
			listener.eventOccurred(this, event);
		}
	}
	// Mouse button pressed
	private void onPressed(Point loc)
	{
		_mouseDownTime = System.currentTimeMillis();
		_mouseDownLocation.setLocation(loc);
		_gestureInProgress = true;
	}
	
	// Mouse button released
	private void onReleased()
	{
		// Releases with no accepted press, such as one already ended, do nothing.
		if (!_gestureInProgress) return;
		
		if (_dragInProgress)
		{
			// Drag ended
			fireEvent(ClickOrDragEvent.Type.DRAG_ENDED, _lastDragLocation, null);
			_dragInProgress = false;
		}
		else if (_clickEnabled)
		{
			// Click occurred				
			fireEvent(ClickOrDragEvent.Type.CLICKED, _mouseDownLocation, null);
		}
		_gestureInProgress = false;
	}

	// The mouse changes location
	private void onDragged(Point loc)
	{
		// With dragging disabled, moves never start a drag, so the release still counts as a
		// click.
		if (!_gestureInProgress || !_dragEnabled) return;

		double dragDistance = loc.distance(_mouseDownLocation);
		long dragDuration = System.currentTimeMillis() - _mouseDownTime;
		// Either moving beyond clickMaxDistance or holding past clickMaxDuration turns the gesture
		// into a drag; the duration is checked only when the mouse moves.
		if (!_dragInProgress && (dragDistance > _clickMaxDistance || dragDuration > _clickMaxDuration))
		{
			// Drag started
			fireEvent(ClickOrDragEvent.Type.DRAG_STARTED, loc, null);
			_dragInProgress = true;
		}
		if (_dragInProgress)
		{
			// Recorded so DRAG_ENDED reports the last position seen, since release coordinates are
			// not used.
			_lastDragLocation.setLocation(loc);
			// Drag in progress
			fireEvent(ClickOrDragEvent.Type.DRAGGED, loc, new Point(loc.x - _mouseDownLocation.x, loc.y - _mouseDownLocation.y));
		}
	}

	private final double _clickMaxDistance;  // Pixels
	private final long _clickMaxDuration; // Millis
	private final Filter<MouseEvent> _eventFilter;
	private boolean _clickEnabled;
	private boolean _dragEnabled;
	private final List<ClickOrDragListener> _listeners;

	// Event detection progress
	private boolean _gestureInProgress;
	private long _mouseDownTime = 0;
	private final Point _mouseDownLocation;
	private final Point _lastDragLocation;
	private boolean _dragInProgress;
}
