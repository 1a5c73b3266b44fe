/*
 * Turns SAX callbacks into a tree of ColladaElements. Each start tag creates an element from the
 * same-package class named by the tag in camel case, or a generic ColladaElement, and attaches it
 * to the element on top of a stack before pushing it. Buffered character data goes to the
 * element's processCData at its end tag, and a closing COLLADA element becomes the root.
 */
package com.dramero.patchwork.collada;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the object model of ColladaElements as XML is parsed.
 */
public class ColladaSAXHandler extends DefaultHandler
{
	public ColladaSAXHandler()
	{
		_elementStack = new Stack<ColladaElement>();
		this._pendingCData = new StringBuffer();
	}
	
	/**
	 * Gets the root element of XML that is currently being/has been parsed, if any.
	 * @return The root element of XML that is currently being/has been parsed, or null if no such root element exists.
	 */
	public COLLADA getRoot()
	{
		return _root;
	}
	
	@Override
	public void startDocument()
	{
		
	}

	@Override
	public void endDocument()
	{
		
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{	
		// For example, library_visual_scenes resolves to LibraryVisualScenes and float_array to
		// FloatArray. A name with no matching class gives null.
		Class<?> elementClass = classForElementName(localName);
		ColladaElement element;
		
		if (elementClass != null)
		{
			try
			{
				// Needs a no-argument constructor reachable from this package, which the element
				// classes shown here declare as package-private.
				element = (ColladaElement)elementClass.newInstance();
			}
			catch (IllegalAccessException ex)
			{
				throw new SAXException(ex);
			}
			catch (InstantiationException ex)
			{
				throw new SAXException(ex);
			}
		}
		else
		{
			element = new ColladaElement(localName);
		}

		for (int i = 0; i < atts.getLength(); i++)
		{
			// Attributes are keyed by local name, so any namespace prefix is dropped.
			element.setAttribute(atts.getLocalName(i), atts.getValue(i));
		}

		if (!_elementStack.isEmpty())
		{
			_elementStack.peek().addChildElement(element);
		}

		_elementStack.push(element);
		// Clearing here discards text that comes before a child element. A parent therefore sees
		// only the text after its last child, while leaf elements receive all of their text.
		_pendingCData.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The parser may split one text run over several calls, so the pieces are joined here.
		_pendingCData.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (_pendingCData.length() > 0)
		{
			_elementStack.peek().processCData(_pendingCData.toString());
		}

		if (_elementStack.peek() instanceof COLLADA)
		{
			_root = (COLLADA) _elementStack.peek();
		}

		_elementStack.pop();
		_pendingCData.setLength(0);
	}

	private Class<?> classForElementName(String elementName)
	{
		String packageName = getClass().getPackage().getName();
		StringBuffer elementNameBuffer = new StringBuffer(elementName);
		
		if (elementNameBuffer.length() > 0)
		{
			elementNameBuffer.replace(0, 1, elementNameBuffer.substring(0, 1).toUpperCase());
		}
		
		int underscoreIndex = -1;
		
		while ((underscoreIndex = elementNameBuffer.indexOf("_")) >= 0)
		{
			if (underscoreIndex <= elementNameBuffer.length() - 2)
			{
				elementNameBuffer.replace(underscoreIndex, underscoreIndex + 2,
						elementNameBuffer.substring(underscoreIndex + 1, underscoreIndex + 2).toUpperCase());
			}
			else
			{
				// Trailing underscore: nothing follows to capitalize
				elementNameBuffer.deleteCharAt(underscoreIndex);
			}
		}
		
		String className = packageName + "." + elementNameBuffer.toString();
		
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			return null;
		}
	}

	private COLLADA _root = null;
	private final Stack<ColladaElement> _elementStack;
	private final StringBuffer _pendingCData;
}
