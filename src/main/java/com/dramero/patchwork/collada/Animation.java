package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

public class Animation extends NameableElement
{
	public static final String ELEMENT_NAME = "animation";
	
	/**
	 * Returns null when no child Source has this id.
	 */
	public final List<Float> getSourceArray(String id)
	{
		Source source = getChildElement(Source.class, id);
		
		if (source != null)
		{
			return source.getFloatValues();
		}
		
		return null;
	}
	
	/**
	 * Returns a list of the ids of this Animation's samplers.
	 * @return A list of the ids of this Animation's samplers.
	 */
	public final List<String> getSamplerIds()
	{
		List<String> samplerIds = new ArrayList<String>();
		List<Sampler> samplers = getChildElementsByType(Sampler.class);
		
		for (Sampler sampler: samplers)
		{
			samplerIds.add(sampler.getId());
		}
		
		return samplerIds;
	}
	
	/**
	 * Throws NullPointerException if no Sampler has this id.
	 */
	public final List<Float> getInputValues(String samplerId)
	{
		Sampler sampler = getChildElement(Sampler.class, samplerId);
		String inputSourceId = sampler.getInputSourceId();
		
		return getSourceArray(inputSourceId);
	}
	
	/**
	 * Throws NullPointerException if no Sampler has this id.
	 */
	public final List<Float> getOutputValues(String samplerId)
	{
		Sampler sampler = getChildElement(Sampler.class, samplerId);
		String outputSourceId = sampler.getOutputSourceId();
		
		return getSourceArray(outputSourceId);
	}
	
	/**
	 * Returns a list of this Animation's Channels.
	 * @return A list of this Animation's Channels.
	 */
	public final List<Channel> getChannels()
	{
		return getChildElementsByType(Channel.class);
	}
	
	Animation()
	{
		super(ELEMENT_NAME);
	}
}
