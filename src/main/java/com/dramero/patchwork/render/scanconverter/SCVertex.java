/*
 * Holds one vertex for scan conversion: a display-space position plus a set of extra 3-component
 * values keyed by InterpolatedTuple3f, such as colors or texture coordinates. The same class also
 * serves as a per-unit step: setStepDelta fills a vertex with the change per unit along one axis
 * between two endpoint vertices, and addDelta adds such a step, optionally scaled, onto a vertex.
 * Position and values are mutated in place and never replaced, so callers holding a reference see
 * every step.
 */
package com.dramero.patchwork.render.scanconverter;

import com.dramero.patchwork.util.GeometricAxis;

import java.util.EnumMap;
import java.util.Map;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

public class SCVertex
{
	public Point3f displayCoords()
	{
		return _displayCoords;
	}

	public Map<InterpolatedTuple3f,Tuple3f> getInterpolatedValues()
	{
		return _interpolatedValues;
	}

	/**
	 * The map is cleared first, so keys missing from values are dropped. Each stored tuple comes
	 * from key.newInstance(value) rather than being the object taken from values.
	 */
	public void setInterpolatedValues(Map<InterpolatedTuple3f,Tuple3f> values)
	{
		_interpolatedValues.clear();
		for(Map.Entry<InterpolatedTuple3f,Tuple3f> entry : values.entrySet())
		{
			InterpolatedTuple3f key = entry.getKey();
			_interpolatedValues.put(key, key.newInstance(entry.getValue()));
		}
	}

	public Tuple3f getInterpolatedValue(InterpolatedTuple3f key)
	{
		return _interpolatedValues.get(key);
	}

	public boolean hasInterpolatedValue(InterpolatedTuple3f key)
	{
		return _interpolatedValues.containsKey(key);
	}

	public Color3f emissiveColor()
	{
		return (Color3f)_interpolatedValues.get(InterpolatedTuple3f.EMISSIVE_COLOR);
	}

	public Point3f textureCoords()
	{
		// The stored x and y are divided by the stored z to give the texture coordinates, so (0.5,
		// 0.25, 0.5) yields (1.0, 0.5, 0). Returns null when the vertex carries no inverse texture
		// coordinates.
		Point3f inverseTextureCoords = (Point3f)getInterpolatedValue(InterpolatedTuple3f.INVERSE_TEXTURE_COORDS);
		
		if(null == inverseTextureCoords) return null;
		
		return new Point3f(
				inverseTextureCoords.x / inverseTextureCoords.z,
				inverseTextureCoords.y / inverseTextureCoords.z,
				0);
	}

	/**
	 * Sets this vertex to the values of another vertex.
	 */
	public void set(SCVertex source)
	{
		_displayCoords.set(source.displayCoords());
		setInterpolatedValues(source.getInterpolatedValues());
	}

	public void set(Point3d coords, Map<InterpolatedTuple3f,Tuple3f> interpolatedValues)
	{
		_displayCoords.set(coords);
		setInterpolatedValues(interpolatedValues);
	}

	/**
	 * Adds vertex values to this vertex.
	 */
	public void addDelta(SCVertex delta)
	{
		addDelta(delta, 1f);
	}

	public void addDelta(SCVertex delta, float scale)
	{
		// scaleAdd computes scale * delta + current, so a current x of 10, a delta x of 4 and a
		// scale of 0.5 give 12.
		_displayCoords.scaleAdd(scale, delta.displayCoords(), _displayCoords);
		
		Map<InterpolatedTuple3f,Tuple3f> deltaValues = delta.getInterpolatedValues();
		
		// Only keys this vertex already holds are stepped, so values present only in delta are not
		// added, and values missing from delta keep their current value.
		for(Map.Entry<InterpolatedTuple3f,Tuple3f> entry : _interpolatedValues.entrySet())
		{
			Tuple3f value = entry.getValue();
			Tuple3f deltaValue = deltaValues.get(entry.getKey());
			
			if(deltaValue != null) value.scaleAdd(scale, deltaValue, value);
		}
	}

	/**
	 * Creates a set of delta values from a starting and ending set that will
	 * step the vertex by one unit along the specified axis.
	 */
	public void setStepDelta(SCVertex startVertex, SCVertex endVertex, GeometricAxis axis)
	{
		// del is the endpoint difference along the chosen axis, and every other difference is
		// divided by it to get the change per unit of that axis.
		float del = 0;

		switch (axis)
		{
		case X:
			del = endVertex.displayCoords().x - startVertex.displayCoords().x;
			break;
		case Y:
			del = endVertex.displayCoords().y - startVertex.displayCoords().y;
			break;
		case Z:
			del = endVertex.displayCoords().z - startVertex.displayCoords().z;
			break;
		}
		
		// A zero span along the axis would divide by zero, so the method returns at once and this
		// vertex keeps whatever step values it held before.
		if(del == 0) return;
		
		// Only x and z of the display coordinates are written; y keeps its previous value. For
		// example, along X with start (10, y, 0.2) and end (14, y, 0.6), del is 4, so the x step
		// becomes 1 and the z step becomes 0.1.
		_displayCoords.setX((endVertex.displayCoords().x - startVertex.displayCoords().x) / del);
		_displayCoords.setZ((endVertex.displayCoords().z - startVertex.displayCoords().z) / del);
		
		// The old values are cleared so that the step holds only keys present in both endpoints; a
		// key missing from either end gets no step at all.
		_interpolatedValues.clear();
		
		Map<InterpolatedTuple3f,Tuple3f> endValues = endVertex.getInterpolatedValues(); 
		
		for(Map.Entry<InterpolatedTuple3f,Tuple3f> startEntry : startVertex.getInterpolatedValues().entrySet())
		{
			Tuple3f startValue = startEntry.getValue();
			Tuple3f endValue = endValues.get(startEntry.getKey());
			
			if(endValue != null)
			{
				Tuple3f deltaValue = startEntry.getKey().newInstance();
				deltaValue.setX((endValue.x - startValue.x) / del);
				deltaValue.setY((endValue.y - startValue.y) / del);
				deltaValue.setZ((endValue.z - startValue.z) / del);
				_interpolatedValues.put(startEntry.getKey(), deltaValue);
			}
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + _displayCoords;
	}

	// --------- PRIVATE DATA SECTION ---------

	private final Point3f _displayCoords = new Point3f();

	/**
	 * An EnumMap iterates its keys in InterpolatedTuple3f declaration order.
	 */
	private final Map<InterpolatedTuple3f,Tuple3f> _interpolatedValues = new EnumMap<InterpolatedTuple3f,Tuple3f>(InterpolatedTuple3f.class);
}
