package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

public class FloatArray extends ColladaElement
{
	public static final String ELEMENT_NAME = "float_array";
	
	/**
	 * Gets the float values of this array. The returned List is a backing collection and may be safely modified.
	 * @return The float values of this array.
	 */
	public final List<Float> getValues()
	{
		// Before any character data this is an empty mutable list. After parsing a null string it
		// is an immutable empty list.
		return _values;
	}
	
	@Override
	public final void processCData(String cdata)
	{
		_values = CDataUtils.parseFloatList(cdata, " ");
	}
	
	FloatArray()
	{
		super(ELEMENT_NAME);
	}

	private List<Float> _values = new ArrayList<Float>();
}
