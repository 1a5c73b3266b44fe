/*
 * Groups camera elements and hands back its direct camera children through getChildElementsByType.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryCameras extends ColladaElement
{
	LibraryCameras()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_cameras";

	public final List<Camera> getCameras()
	{
		return getChildElementsByType(Camera.class);
	}
}
