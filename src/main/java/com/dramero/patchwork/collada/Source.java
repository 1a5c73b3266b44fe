/*
 * Exposes a source's floats from its first float array child, or null when the source has none.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Source extends ColladaElement
{
	Source()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "source";
	
	public final List<Float> getFloatValues()
	{
		List<FloatArray> floatArrays = getChildElementsByType(FloatArray.class);
		if (floatArrays.size() > 0)
		{
			return floatArrays.get(0).getValues();
		}
		else
		{
			return null;
		}	
	}
}
