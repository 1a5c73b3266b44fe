/*
 * Reads mesh data: the vertices element, the polygon groups, and float arrays of sources looked up
 * by id.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class Mesh extends ColladaElement
{
	Mesh()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "mesh";
	
	public final Vertices getVertices()
	{
		// Throws when the mesh has no vertices child, since get(0) runs on an empty list.
		return getChildElementsByType(Vertices.class).get(0);
	}

	public final List<Polygons> getPolygons()
	{
		return getChildElementsByType(Polygons.class);
	}
	
	public final List<Float> getSourceArray(String id)
	{
		Source source = getChildElement(Source.class, id);
		if (source != null)
		{
			return source.getFloatValues();
		}
		else
		{
			return null;
		}
	}
	
	public final List<Float> getVertexValues()
	{
		Vertices vertices = getVertices();
		// Follows the POSITION input of the vertices to its source id; the result is null when no
		// source child has that id.
		String sourceId = vertices.getInputForSemantic(Vertices.SEMANTIC_POSITION).getSourceId();
		return getSourceArray(sourceId);
	}
}
