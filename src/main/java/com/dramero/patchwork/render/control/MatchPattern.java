/*
 * Decodes regex match conditions from XML elements and combines them into a string filter that
 * accepts a value only when every condition holds. A condition can test the value itself or, when
 * substitution is on, the value it maps to in a substitution table, and it can invert its result.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class MatchPattern
{
	/* Serialization Constants */
	public static String ELEMENT_NAME = "match_pattern";
	public static String REGEX_ATTR_NAME = "regex";
	public static String NEGATE_ATTR_NAME = "negate";
	public static String SUBSTITUTE_ATTR_NAME = "substitute";
	
	/*
	 * === Static Utility Methods ===
	 */
	public static Filter<String> createMeshFilter(final Iterable<MatchPattern> patterns, final Map<String,String> substitutionTable)
	{
		// An empty pattern collection accepts every value, and the first pattern that fails stops
		// the loop.
		return new Filter<String>()
		{
			@Override
			public boolean accept(String value)
			{
				for(MatchPattern matchPattern : patterns)
				{
					if(!matchPattern.matches(value, substitutionTable))
						return false;
				}
				
				return true;
			}
		};
	}
	
	/*
	 * === Static Values ===
	 */
	public static DocumentNodeDecoder<MatchPattern> DECODER = new DocumentNodeDecoder<MatchPattern>()
	{
		@Override
		public MatchPattern decode(Node node)
		{
			assert node != null : "Null node";
			
			// Elements with any other local name give null instead of an error.
			if(!node.getLocalName().equals(ELEMENT_NAME))
				return null;
			
			Map<String,String> attributes = XMLUtils.getAttributes(node);
			String regex = attributes.get(REGEX_ATTR_NAME);
			// Boolean.valueOf gives false for a missing attribute or any text other than "true" in
			// any letter case.
			boolean negate = Boolean.valueOf(attributes.get(NEGATE_ATTR_NAME));
			boolean substitute = Boolean.valueOf(attributes.get(SUBSTITUTE_ATTR_NAME));
			
			return new MatchPattern(regex, negate, substitute);
		}
	};
	
	public static MatchPattern MATCH_ANY = new MatchPattern(".*", false, false);
	
	private final Pattern pattern;
	private final boolean isNegated;
	private final boolean substitute;
	
	public MatchPattern(String regex, boolean isNegated, boolean substitute)
	{
		this.pattern = Pattern.compile(regex);
		this.isNegated = isNegated;
		this.substitute = substitute;
	}
	
	public boolean matches(String value, Map<String,String> substitutionTable)
	{
		String matchStr;
		// With substitution on, a value that is absent from the table maps to null and is rejected
		// below, even by a negated pattern.
		if(substitute && substitutionTable != null)
			matchStr = substitutionTable.get(value);
		else
			matchStr = value;
		
		if(matchStr == null) return false;
		// Uses whole-string matching XORed with the negation flag; for example regex "a.*" negated
		// on "abc" gives true != true, which is false.
		return (pattern.matcher(matchStr).matches()) != isNegated;
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName()+'['+pattern+']';
	}
}
