/*
 * A visual scene whose direct node children are the roots of its node hierarchy.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class VisualScene extends NameableElement
{
	VisualScene()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "visual_scene";
	
	public final List<Node> getRootNodes()
	{
		return getChildElementsByType(Node.class);
	}
}
