/*
 * A scale holds three values and counts as a no-op only when all three equal one; a missing or
 * wrongly sized list is also treated as a no-op.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Scale extends GeometricTransformElement
{
	Scale()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "scale";
	
	@Override
	public final int getExpectedValueCount()
	{
		return 3;
	}
	
	@Override
	public boolean isNoOp()
	{
		List<Float> values = getValues();
		if (values == null || values.size() != getExpectedValueCount())
		{
			return true;
		}
		else
		{
			for (Float value : values)
			{
				if (value != 1)
				{
					return false;
				}
			}
			return true;
		}
	}
}
