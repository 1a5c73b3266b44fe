/*
 * Returns the specular color from the first color descendant; get(0) throws when none exists.
 */
package com.dramero.patchwork.collada;

public class Specular extends ColladaElement
{
	Specular()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "specular";
	
	public java.awt.Color getColor()
	{
		Color color = getDescendantElementsByType(Color.class).get(0);
		return color.getValue();
	}
}
