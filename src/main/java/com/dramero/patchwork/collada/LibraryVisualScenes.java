/*
 * Groups visual scene elements and hands back its direct visual_scene children through
 * getChildElementsByType.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryVisualScenes extends ColladaElement
{
	LibraryVisualScenes()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_visual_scenes";

	public final List<VisualScene> getVisualScenes()
	{
		return getChildElementsByType(VisualScene.class);
	}
}
