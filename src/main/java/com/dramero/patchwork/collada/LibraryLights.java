/*
 * Groups light elements and hands back its direct light children through getChildElementsByType.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryLights extends ColladaElement
{
	LibraryLights()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_lights";

	public final List<Light> getLights()
	{
		return getChildElementsByType(Light.class);
	}
}
