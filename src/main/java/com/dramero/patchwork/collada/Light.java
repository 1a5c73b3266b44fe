/*
 * Reports a light's color from the first color element found anywhere beneath it.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Light extends ColladaElement
{
	Light()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "light";
	
	public java.awt.Color getColor()
	{
		List<Color> colors = getDescendantElementsByType(Color.class);
		// With no color descendant, white serves as the default.
		if (colors.isEmpty())
		{
			return java.awt.Color.WHITE;
		}
		else
		{
			return colors.get(0).getValue();
		}
	}
}
