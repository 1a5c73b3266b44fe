/*
 * Resolves an effect instance's url to an effect id: "#fx" yields "fx", while a null url or one
 * without a leading hash yields null.
 */
package com.dramero.patchwork.collada;

public class InstanceEffect extends ColladaElement
{
	InstanceEffect()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "instance_effect";
	
	public static final String ATTR_URL = "url";
		
	final public String getEffectId()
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
