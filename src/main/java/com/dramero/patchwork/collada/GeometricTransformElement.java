package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

//This is the base class for <translate>, <scale>, and <rotate>
//<scale> and <translate> exactly 3 values
//<rotate> has 4

public abstract class GeometricTransformElement extends ColladaElement
{
	public final String getSid()
	{
		return getAttributeValue(ATTR_SID);
	}

	public final List<Float> getValues()
	{
		return _values;
	}
	
	public abstract int getExpectedValueCount();
	public abstract boolean isNoOp();
	
	/**
	 * Starts empty so getValues() never returns null before any cdata arrives.
	 */
	private List<Float> _values = new ArrayList<Float>();
	
	public static final String ATTR_SID = "sid";	
	
	@Override
	public final void processCData(String cdata)
	{
		// Replaces the whole list on each call, so only the last cdata passed in is kept; a caller
		// holding the old list from getValues() does not see the change.
		_values = CDataUtils.parseFloatList(cdata, " ");
	}
	
	GeometricTransformElement(String elementName)
	{
		super(elementName);
	}
}
