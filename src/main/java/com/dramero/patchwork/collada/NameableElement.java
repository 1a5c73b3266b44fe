package com.dramero.patchwork.collada;

//This is the base class for a collada element that could have a name (such as <node> or <material>)
//The name attribute differs from the id attribute, which is used to refer to an element;
//the name is only a convenience for the human-readers of the file.

public class NameableElement extends ColladaElement
{
	NameableElement(String elementName)
	{
		super(elementName);
	}
	
	public final String getName()
	{
		// Null when the element has no name attribute.
		return getAttributeValue(ATTR_NAME);
	}
	
	public static final String ATTR_NAME = "name";
}
