/*
 * Reads a camera's Yfov value from the first Yfov descendant, and fails if there is none.
 */
package com.dramero.patchwork.collada;

public class Camera extends ColladaElement
{
	public static final String ELEMENT_NAME = "camera";
	
	public float getYFov()
	{
		return getDescendantElementsByType(Yfov.class).get(0).getValue();
	}
	
	Camera()
	{
		super(ELEMENT_NAME);
	}
}
