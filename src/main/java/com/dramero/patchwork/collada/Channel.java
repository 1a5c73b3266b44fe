/*
 * Reads an animation channel's links. The sampler comes from its source fragment, and the node,
 * transform sid and optional component come from a target of the form node/sid.component.
 */
package com.dramero.patchwork.collada;

public class Channel extends ColladaElement
{
	public static final String ELEMENT_NAME = "channel";
	public static final String ATTR_SOURCE = "source";
	public static final String ATTR_TARGET = "target";
	
	public final String getSamplerId()
	{
		// A source of "#sampler" yields "sampler", because uriFragmentToId drops the first
		// character.
		return uriFragmentToId(getAttributeValue(ATTR_SOURCE));
	}
	
	public final String getTargetNodeId()
	{
		String target = getAttributeValue(ATTR_TARGET);
		
		if (target == null)
		{
			return null;
		}
		
		return target.substring(0, target.indexOf('/'));
	}
	
	public final String getTargetTransformSid()
	{
		String target = getAttributeValue(ATTR_TARGET);
		
		if (target == null)
		{
			return null;
		}
		
		// For a target such as Cube/location.X, the second slash-separated piece is location.X,
		// and cutting it at the dot leaves location.
		target = target.split("/")[1];
		int dotIndex = target.indexOf('.');
		
		return (dotIndex == -1)? target : target.substring(0, dotIndex);
	}
	
	public final String getTargetTransformComponent()
	{
		String target = getAttributeValue(ATTR_TARGET);
		
		if (target == null)
		{
			return null;
		}
		
		// With no dot, for example "node/sid", the whole transform is addressed and null is returned.
		int dotIndex = target.indexOf('.');
		
		return (dotIndex == -1)? null : target.substring(dotIndex + 1);
	}
	
	Channel()
	{
		super(ELEMENT_NAME);
	}
}
