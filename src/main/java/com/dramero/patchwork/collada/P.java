/*
 * Holds the integer indices of a p element, parsed from its character data by splitting on spaces.
 */
package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

public class P extends ColladaElement
{
	public static final String ELEMENT_NAME = "p";

	public final List<Integer> getValues()
	{
		return _values;
	}
	
	/**
	 * Empty until processCData runs, which replaces the list.
	 */
	private List<Integer> _values = new ArrayList<Integer>();

	@Override
	public final void processCData(String cdata)
	{
		_values = CDataUtils.parseIntList(cdata, " ");
	}
	
	public P()
	{
		super(ELEMENT_NAME);
	}
}
