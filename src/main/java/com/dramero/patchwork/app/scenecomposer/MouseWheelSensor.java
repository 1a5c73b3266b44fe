package com.dramero.patchwork.app.scenecomposer;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * The object which converts mouse wheel events into scaled motion values.
 */
public abstract class MouseWheelSensor
{
	public MouseWheelSensor(Component target)
	{
		target.addMouseWheelListener(new MouseWheelListener()
			{
				@Override
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					// Only unit scrolls are counted. Block scrolls are ignored.
					if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
						onMouseWheel(e.getUnitsToScroll());
				}
			});
	}
	
	/**
	 * Resets the cumulative value of the mouse wheel to 0.
	 */
	public void reset()
	{
		this.unitsCumulative = 0.0f;
	}
	
	/**
	 * Sets the scale of the input.
	 * 
	 * @param inputScale
	 *  the scale of the input.
	 */
	public void setInputScale(float inputScale)
	{
		this.inputScale = inputScale;
	}
	
	/**
	 * Returns true if control using the mouse wheel is enabled.
	 * 
	 * @return
	 *  true if enabled.
	 */
	public boolean isEnabled()
	{
		return this.enabled;
	}
	
	/**
	 * Enables or disables control using the mouse wheel.
	 * 
	 * @param enabled
	 *  true to enable control, false to disable.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Updates the object's state with the cumulative value of the mouse wheel and its most recent motion. The most
	 * recent motion is the difference between the current and last cumulative values.
	 * 
	 * @param scaledUnits
	 *  the current motion of the mouse wheel.
	 * @param unitsCumulative
	 *  the cumulative value of the mouse wheel.
	 */
	protected abstract void update(float scaledUnits, float unitsCumulative);
	
	/**
	 * Scales the wheel units and adds them to the total. The total keeps growing even while the
	 * sensor is disabled, so re-enabling does not reset it; only reset() does. For example, with a
	 * scale of 0.5 and 3 units, update receives 1.5 and the previous total plus 1.5.
	 */
	private void onMouseWheel(int unitsToScroll)
	{
		float scaledUnits = this.inputScale * (float)unitsToScroll;
		this.unitsCumulative += scaledUnits;
		
		if(this.enabled)
			update(scaledUnits, this.unitsCumulative);
	}
	
	private float inputScale = 1.0f;
	private float unitsCumulative;
	private boolean enabled = true;
}
