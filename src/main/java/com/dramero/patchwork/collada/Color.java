/*
 * Holds a colour parsed from space-separated float components. getValue builds an AWT Color from
 * the first three components, which must each lie between 0 and 1.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Color extends ColladaElement
{
	public static final String ELEMENT_NAME = "color";
	
	public final java.awt.Color getValue()
	{
		assert _values.size() >= 3 : ("Too few color components: " + _values.size());
	
		return new java.awt.Color(_values.get(0), _values.get(1), _values.get(2));
	}
	
	@Override
	public final void processCData(String cdata)
	{
		_values = CDataUtils.parseFloatList(cdata, " ");
	}
	
	Color()
	{
		super(ELEMENT_NAME);
	}
	
	private List<Float> _values;
}
