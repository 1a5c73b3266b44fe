/*
 * A rotate holds four values and counts as a no-op when the list is missing, has a size other than
 * four, or its fourth value is zero.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Rotate extends GeometricTransformElement
{
	Rotate()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "rotate";

	@Override
	public final int getExpectedValueCount()
	{
		return 4;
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
			return values.get(3) == 0;
		}
	}
}
