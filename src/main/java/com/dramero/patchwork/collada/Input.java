/*
 * Reads an input element's semantic, source reference and offset, which polygons, vertices and
 * samplers use to tie index streams to sources.
 */
package com.dramero.patchwork.collada;

public class Input extends ColladaElement
{
	Input()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "input";
	
	public static final String ATTR_SOURCE = "source";
	public static final String ATTR_SEMANTIC = "semantic";
	public static final String ATTR_OFFSET = "offset";
	
	public final String getSemantic()
	{
		return getAttributeValue(ATTR_SEMANTIC);
	}
	
	public final String getSourceId()
	{
		return uriFragmentToId(getAttributeValue(ATTR_SOURCE));
	}
	
	public final int getOffset()
	{
		// Integer.parseInt throws NumberFormatException when the offset attribute is absent or not
		// an integer.
		return Integer.parseInt(getAttributeValue(ATTR_OFFSET));
	}
}
