package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColladaElement
{
	public static final String ATTR_ID = "id";
	
	/**
	 * Returns null for null or empty input. Otherwise drops the first character without checking
	 * that it is '#'.
	 */
	public static String uriFragmentToId(String uriFragment)
	{
		if (uriFragment == null || uriFragment.length() <= 0)
		{
			return null;
		}
		
		return uriFragment.substring(1);
	}
	
	public final String getElementName()
	{
		return _elementName;
	}
	
	/**
	 * Returns the id attribute of this element, if any.
	 * @return The id attribute of this element, or null.
	 */
	public final String getId()
	{
		return getAttributeValue(ATTR_ID);
	}
	
	/**
	 * Returns the child Inputs of this element.
	 * @return The child Inputs of this element.
	 */
	public final List<Input> getInputs()
	{
		return getChildElementsByType(Input.class);
	}
	
	/**
	 * Returns null both for a missing attribute and for a stored null value.
	 */
	public final String getAttributeValue(String name)
	{
		if (name == null)
		{
			throw new NullPointerException();
		}
		
		return _attributeValuesByName.get(name);
	}
	
	public final List<ColladaElement> getChildElements()
	{
		return Collections.unmodifiableList(_childElements);
	}
	
	/**
	 * Returns the live internal list, which callers can modify. Lookup matches the exact class, so
	 * subclasses are listed under their own class.
	 */
	public final <T extends ColladaElement> List<T> getChildElementsByType(Class<T> type)
	{
		List<T> childElements = (List<T>) _childElementsByType.get(type);
		
		if (childElements == null)
		{
			return Collections.emptyList();
		}
		
		return childElements;
	}
	
	/**
	 * Returns matches in depth-first pre-order, excluding this element. Only exact class matches
	 * are included.
	 */
	public final <T extends ColladaElement> List<T> getDescendantElementsByType(Class<T> type)
	{
		List<T> descendants = new ArrayList<T>();
		getDescendantElementsByTypeImpl(this, type, descendants);
		
		return descendants;
	}
	
	/**
	 * Returns the child element with the given id, or null if no such child element exists.
	 * @param <T> The type of the child element.
	 * @param type The class of the child element.
	 * @param id The id of the child element.
	 * @return The matching child element, or null.
	 */
	public final <T extends ColladaElement> T getChildElement(Class<T> type, String id)
	{
		List<T> childElements = getChildElementsByType(type);
		
		for (T child: childElements)
		{
			// The id must not be null. Children without an id never match.
			if (id.equals(child.getId()))
			{
				return child;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a reference to the child Input having the specified semantic, or null if none such exists.
	 * @param semantic The semantic of the Input of interest.
	 * @return A reference to the child Input having the specified semantic, or null if none such exists
	 * @throws NullPointerException if semantic is null.
	 */
	public final Input getInputForSemantic(String semantic)
	{
		if (semantic == null)
		{
			throw new NullPointerException();
		}
		
		List<Input> inputs = getInputs();
		
		for (Input input: inputs)
		{
			if (semantic.equals(input.getSemantic()))
			{
				return input;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the maximum offset of the child Inputs of this element, or 0 if this element does not have child Inputs.
	 * @return The maximum offset of the child Inputs of this element, or 0 if this element does not have child Inputs.
	 */
	public final int getMaxInputOffset()
	{
		// Starting at 0 means negative offsets are never reported.
		int maxInputOffset = 0;
		List<Input> inputs = getInputs();
		
		for (Input input: inputs)
		{
			if (input.getOffset() > maxInputOffset)
			{
				maxInputOffset = input.getOffset();
			}
		}
		
		return maxInputOffset;
	}

	ColladaElement(String elementName)
	{
		_elementName = elementName;
		_childElements = new ArrayList<ColladaElement>();
		_childElementsByType = new HashMap<Class<?>, List<ColladaElement>>();
		_attributeValuesByName = new HashMap<String, String>();
	}
	
	void setAttribute(String name, String value)
	{
		if (name == null)
		{
			throw new NullPointerException();
		}
		
		_attributeValuesByName.put(name, value);
	}
	
	/**
	 * Each child is stored both in document order and under its exact runtime class.
	 */
	void addChildElement(ColladaElement childElement)
	{
		List<ColladaElement> childElements = _childElementsByType.get(childElement.getClass());
		
		if (childElements == null)
		{
			childElements = new ArrayList<ColladaElement>();
			_childElementsByType.put(childElement.getClass(), childElements);
		}
		
		childElements.add(childElement);
		_childElements.add(childElement);
	}
	
	/**
	 * Parses and interprets the C data associated with this ColladaElement.
	 */
	public void processCData(String cdata)
	{
		
	}
	
	@Override
	public String toString()
	{
		return getElementName();
	}
	
	private <T extends ColladaElement> void getDescendantElementsByTypeImpl(ColladaElement root, Class<T> type,
			List<T> descendants)
	{
		for (ColladaElement child: root.getChildElements())
		{
			// Exact class comparison, so subclasses of the requested type are not returned.
			if (child.getClass() == type)
			{
				descendants.add((T)child);
			}
			
			getDescendantElementsByTypeImpl(child, type, descendants);
		}
	}
	
	private final String _elementName;
	private final List<ColladaElement> _childElements;
	private final Map<Class<?>, List<ColladaElement>> _childElementsByType;
	private final Map<String, String> _attributeValuesByName;
}
