/*
 * A translate holds three values and counts as a no-op when all three are zero; a missing or
 * wrongly sized list is also treated as a no-op.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Translate extends GeometricTransformElement
{
	Translate()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "translate";
	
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
				// The value is unboxed, so both 0.0 and -0.0 compare equal to zero here.
				if (value != 0)
				{
					return false;
				}
			}
			return true;
		}
	}
}
