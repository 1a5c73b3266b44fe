/*
 * Gives the diffuse, ambient and specular colors of a phong element, each taken from the first
 * matching descendant.
 */
package com.dramero.patchwork.collada;

public class Phong extends ColladaElement
{
	Phong()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "phong";
	
	public java.awt.Color getDiffuseColor()
	{
		// get(0) throws when no diffuse descendant exists; the ambient and specular getters do the
		// same.
		Diffuse diffuse = getDescendantElementsByType(Diffuse.class).get(0);
		return diffuse.getColor();
	}
	
	public java.awt.Color getAmbientColor()
	{
		Ambient ambient = getDescendantElementsByType(Ambient.class).get(0);
		return ambient.getColor();
	}
	
	public java.awt.Color getSpecularColor()
	{
		Specular specular = getDescendantElementsByType(Specular.class).get(0);
		return specular.getColor();
	}
}
