/*
 * Finds the source ids that a sampler's INPUT and OUTPUT inputs point to.
 */
package com.dramero.patchwork.collada;

public class Sampler extends ColladaElement
{
	Sampler()
	{
		super(ELEMENT_NAME);
	}
	
	public static final String ELEMENT_NAME = "sampler";
	
	public static final String SEMANTIC_INPUT = "INPUT";
	public static final String SEMANTIC_OUTPUT = "OUTPUT";
	
	public final String getInputSourceId()
	{
		// Each getter returns null when the sampler lacks an input with that semantic; otherwise
		// the source attribute's fragment is turned into an id.
		Input input = getInputForSemantic(SEMANTIC_INPUT);
		if (input != null)
		{
			return input.getSourceId();
		}
		else
		{
			return null;
		}
	}
	
	public final String getOutputSourceId()
	{
		Input input = getInputForSemantic(SEMANTIC_OUTPUT);
		if (input != null)
		{
			return input.getSourceId();
		}
		else
		{
			return null;
		}
	}
}
