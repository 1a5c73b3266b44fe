/*
 * Groups effect elements, listing all direct effect children or looking one up by its id through
 * getChildElement.
 */
package com.dramero.patchwork.collada;

import java.util.List;

public class LibraryEffects extends ColladaElement
{
	LibraryEffects()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "library_effects";

	public final List<Effect> getEffects()
	{
		return getChildElementsByType(Effect.class);
	}
	
	public final Effect getEffect(String id)
	{
		return getChildElement(Effect.class, id);
	}
}
