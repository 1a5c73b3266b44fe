package com.dramero.patchwork.collada;

import java.util.List;

//<yfov> holds the vertical field-of-view; only the first value is read
public class Yfov extends ColladaElement
{
	Yfov()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "yfov";

	public final float getValue()
	{
		// Throws when processCData has not run, because _values starts null.
		return _values.get(0);
	}
	
	private List<Float> _values;
	
	@Override
	public final void processCData(String cdata)
	{
		_values = CDataUtils.parseFloatList(cdata, " ");
	}
}
