/*
 * Exposes a diffuse element's colour, read from the first Color found anywhere beneath it.
 */
package com.dramero.patchwork.collada;

public class Diffuse extends ColladaElement
{
	public static final String ELEMENT_NAME = "diffuse";
	
	public java.awt.Color getColor()
	{
		return getDescendantElementsByType(Color.class).get(0).getValue();
	}
	
	Diffuse()
	{
		super(ELEMENT_NAME);
	}
}
