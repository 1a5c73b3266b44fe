package com.dramero.patchwork.util.xml;

import org.w3c.dom.Node;

/**
 * Decodes one kind of XML element. Implementations return null for an element they do not own,
 * so a set of decoders can be tried on each child in any order.
 */
public interface DocumentNodeDecoder<T> {

	/**
	 * @param node an element, from a namespace-aware parse (getLocalName is set)
	 * @return the decoded object, or null if the element is not one this decoder reads
	 */
	T decode(Node node);
}
