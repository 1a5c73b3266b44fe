/*
 * Groups geometry elements and hands back its direct geometry children through
 * getChildElementsByType.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryGeometries extends ColladaElement
{
	LibraryGeometries()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_geometries";

	public final List<Geometry> getGeometries()
	{
		return getChildElementsByType(Geometry.class);
	}
}
