/*
 * Names the vertices element and its POSITION semantic, which Mesh uses to find vertex positions.
 */
package com.dramero.patchwork.collada;

public class Vertices extends ColladaElement
{
	public Vertices()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "vertices";
	public static final String SEMANTIC_POSITION = "POSITION";
}
