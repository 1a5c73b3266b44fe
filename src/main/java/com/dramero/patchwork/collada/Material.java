/*
 * Gives the effect id of a material's first instance_effect child; get(0) throws when there is
 * none.
 */
package com.dramero.patchwork.collada;

public class Material extends ColladaElement
{
	Material()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "material";
	
	public final String getEffectId()
	{
		return getChildElementsByType(InstanceEffect.class).get(0).getEffectId();
	}
}
