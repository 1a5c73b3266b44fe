/*
 * Exposes an ambient element's colour, read from the first Color found anywhere beneath it.
 */
package com.dramero.patchwork.collada;

public class Ambient extends ColladaElement
{
	public static final String ELEMENT_NAME = "ambient";
	
	public java.awt.Color getColor()
	{
		return getDescendantElementsByType(Color.class).get(0).getValue();
	}
	
	Ambient()
	{
		super(ELEMENT_NAME);
	}
}
