/*
 * Resolves a camera instance's url to a camera id by stripping the leading hash.
 */
package com.dramero.patchwork.collada;

public class InstanceCamera extends ColladaElement
{
	InstanceCamera()
	{
		super(ELEMENT_NAME);
	}
	
	/**
	 * This element name is the camera instance element name.
	 */
	public static final String ELEMENT_NAME = "instance_camera";
	
	public static final String ATTR_URL = "url";
		
	final public String getCameraId()
	{
		String url = getAttributeValue(ATTR_URL);
		// For example "#cam1" gives "cam1", while a null url or "cam1" without the hash gives
		// null.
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
