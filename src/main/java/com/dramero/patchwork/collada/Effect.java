/*
 * Reports an effect's diffuse, ambient and specular colours from the first Phong element anywhere
 * beneath it. An effect without Phong falls back to gray, black and white, respectively.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Effect extends ColladaElement
{
	public static final String ELEMENT_NAME = "effect";
	
	public java.awt.Color getDiffuseColor()
	{
		List<Phong> phong = getDescendantElementsByType(Phong.class);
		
		if (phong.isEmpty())
		{
			return java.awt.Color.GRAY;
		}
		
		return phong.get(0).getDiffuseColor();
	}
	
	public java.awt.Color getAmbientColor()
	{
		List<Phong> phong = getDescendantElementsByType(Phong.class);
		
		if (phong.isEmpty())
		{
			return java.awt.Color.BLACK;
		}
		
		return phong.get(0).getAmbientColor();
	}
	
	public java.awt.Color getSpecularColor()
	{
		List<Phong> phong = getDescendantElementsByType(Phong.class);
		
		if (phong.isEmpty())
		{
			return java.awt.Color.WHITE;
		}
		
		return phong.get(0).getSpecularColor();
	}
	
	Effect()
	{
		super(ELEMENT_NAME);
	}
}
