/*
 * Resolves a geometry instance's url to a geometry id: "#box" yields "box", while a null url or
 * one lacking the leading hash yields null.
 */
package com.dramero.patchwork.collada;

public class InstanceGeometry extends ColladaElement
{
	InstanceGeometry()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "instance_geometry";
	
	public static final String ATTR_URL = "url";
		
	final public String getGeometryId()
	{
		String url = getAttributeValue(ATTR_URL);
		if (url != null && url.startsWith("#"))
		{
			return url.substring(1);
		}
		else
		{
			return null;
		}
	}
}
