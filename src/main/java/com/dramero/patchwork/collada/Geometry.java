/*
 * Wraps a geometry element and exposes its mesh, giving the first mesh child or null when there is
 * none.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Geometry extends NameableElement
{
	Geometry()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "geometry";
	
	public Mesh getMesh()
	{
		List<Mesh> meshes = getChildElementsByType(Mesh.class);
		if (meshes.size() > 0)
		{
			return meshes.get(0);
		}
		else
		{
			return null;
		}
	}
}
