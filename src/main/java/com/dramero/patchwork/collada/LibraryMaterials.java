/*
 * Groups material elements, listing all direct material children or looking one up by its id
 * through getChildElement, which materials resolve effects from.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryMaterials extends ColladaElement
{
	LibraryMaterials()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_materials";

	public final List<Material> getMaterials()
	{
		return getChildElementsByType(Material.class);
	}
	
	public final Material getMaterial(String id)
	{
		return getChildElement(Material.class, id);
	}
}
