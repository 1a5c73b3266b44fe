/*
 * Groups animation elements and hands back its direct animation children through
 * getChildElementsByType.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryAnimations extends ColladaElement
{
	LibraryAnimations()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_animations";

	public final List<Animation> getAnimations()
	{
		return getChildElementsByType(Animation.class);
	}
}
