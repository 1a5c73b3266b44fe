/*
 * Resolves a light instance's url to a light id: "#sun" yields "sun", while a null url or one
 * without a leading hash yields null.
 */
package com.dramero.patchwork.collada;

public class InstanceLight extends ColladaElement
{
	InstanceLight()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "instance_light";
	
	public static final String ATTR_URL = "url";
		
	final public String getLightId()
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
