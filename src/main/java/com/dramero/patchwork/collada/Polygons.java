/*
 * Reads a polygons group: its material id, the raw index lists of its p children, and per-semantic
 * index lists picked out of an interleaved list.
 */
package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

public class Polygons extends ColladaElement
{
	Polygons()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "polygons";
	
	public static final String ATTR_MATERIAL = "material";
	
	public static final String SEMANTIC_VERTEX = "VERTEX";
	public static final String SEMANTIC_NORMAL = "NORMAL";
	public static final String SEMANTIC_COLOR = "COLOR";
	
	public List<List<Integer>> getIndexLists()
	{
		List<P> ps = getChildElementsByType(P.class);
		List<List<Integer>> result = new ArrayList<List<Integer>>(ps.size());
		for (P p : ps)
		{
			result.add(p.getValues());
		}
		return result;
	}
	
	/**
	 * An unknown semantic yields an empty list; otherwise the stride is the largest input offset
	 * plus one and only positions at the input's offset are kept.
	 */
	public List<Integer> getIndexListForSemantic(String semantic, List<Integer> compositeIndexList)
	{
		List<Integer> result = new ArrayList<Integer>();
		Input input = getInputForSemantic(semantic);
		if (input != null)
		{
			int semanticOffset = input.getOffset();
			int indexStride = getMaxInputOffset() + 1;
			
			int offset = 0;
			for (Integer index : compositeIndexList)
			{
				if (offset == semanticOffset)
				{
					result.add(index);
				}
				// With VERTEX at offset 0 and NORMAL at 1 the stride is 2, so [5,7,6,8] gives
				// VERTEX [5,6] and NORMAL [7,8].
				offset = (offset + 1) % indexStride;
			}
		}
		return result;
	}
	
	public String getMaterialID()
	{
		return getAttributeValue(ATTR_MATERIAL);
	}
}
