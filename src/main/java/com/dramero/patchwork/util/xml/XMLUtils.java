package com.dramero.patchwork.util.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers to read, write and walk DOM documents. Documents are parsed namespace-aware, so
 * decoders can match elements with getLocalName.
 */
public final class XMLUtils {

	private XMLUtils() {}

	/**
	 * Every attribute of the element, name to value, in a new map. An absent attribute is an
	 * absent key, and an empty one maps to "".
	 */
	public static Map<String, String> getAttributes(final Node n) {
		// Keys are node names, so a prefixed attribute keeps its prefix, e.g. "xml:lang".
		final Map<String, String> result = new LinkedHashMap<String, String>();
		final NamedNodeMap attributes = n.getAttributes();
		// Only elements have attributes; other nodes have no NamedNodeMap.
		for (int i = 0; i < attributes.getLength(); ++i) {
			final Node attribute = attributes.item(i);
			result.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return result;
	}

	/**
	 * The attribute's value, or null if the element does not have it.
	 */
	public static String getAttribute(final Node n, final String name) {
		final Node attribute = n.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * Decodes each direct child element in document order; children the decoder rejects (null)
	 * are left out.
	 */
	public static <T> List<T> decodeChildren(final Node parent, final DocumentNodeDecoder<T> d) {
		final List<T> result = new ArrayList<T>();
		for (final Node child : getChildElements(parent)) {
			final T decoded = d.decode(child);
			if (decoded != null) result.add(decoded);
		}
		return result;
	}

	/**
	 * Decodes each direct child element in document order with the first decoder that accepts it;
	 * children that no decoder accepts are left out.
	 */
	public static <T> List<T> decodeChildren(final Node parent, final Set<DocumentNodeDecoder<? extends T>> ds) {
		final List<T> result = new ArrayList<T>();
		for (final Node child : getChildElements(parent)) {
			// Decoders are tried in the set's iteration order. With overlapping decoders, a
			// LinkedHashSet makes the winner predictable.
			for (final DocumentNodeDecoder<? extends T> d : ds) {
				final T decoded = d.decode(child);
				if (decoded != null) {
					result.add(decoded);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * For each child element that has both attributes, maps the keyAttr value to the valueAttr
	 * value, e.g. &lt;param name="hexRGB" value="ff0000"/&gt; with "name", "value".
	 */
	public static Properties childrenAsProperties(final Node parent, final String keyAttr, final String valueAttr) {
		final Properties result = new Properties();
		for (final Node child : getChildElements(parent)) {
			final String key = getAttribute(child, keyAttr);
			final String value = getAttribute(child, valueAttr);
			// An element missing either attribute is skipped. A repeated key keeps the last value.
			if (key != null && value != null) result.setProperty(key, value);
		}
		return result;
	}

	/**
	 * The direct child elements with the given name, in document order.
	 */
	public static List<Node> getChildElements(final Node parent, final String localName) {
		final List<Node> result = new ArrayList<Node>();
		for (final Node child : getChildElements(parent)) {
			// Equality is tested on localName, so it must not be null.
			if (localName.equals(getName(child))) result.add(child);
		}
		return result;
	}

	/**
	 * The values of the text and CDATA children, in order; whitespace-only ones are skipped.
	 */
	public static List<String> getChildText(final Node n) {
		final List<String> result = new ArrayList<String>();
		final NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			final Node child = children.item(i);
			final short type = child.getNodeType();
			// Whitespace-only nodes are the indentation between tags. Kept values are not trimmed.
			if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) && !child.getNodeValue().trim().isEmpty())
				result.add(child.getNodeValue());
		}
		return result;
	}

	/**
	 * The bare name (e.g. "city.xml") of the file the node's document was read from, or null for
	 * a document that was not read from a file.
	 */
	public static String getFilename(final Node n) {
		// A Document has no owner document, so it is used as is.
		final Document document = n.getNodeType() == Node.DOCUMENT_NODE ? (Document) n : n.getOwnerDocument();
		final String uri = document.getDocumentURI();
		if (uri == null) return null;
		// e.g. "file:/data/maps/city.xml" gives path "/data/maps/city.xml", and the filename is
		// "city.xml".
		final String path = URI.create(uri).getPath();
		if (path == null) return null;
		// With no '/', lastIndexOf gives -1, so the whole path is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Parses the file; getFilename works on the result.
	 * 
	 * @param ignoreComments true for hand-written input: comments are dropped and CDATA is merged
	 * into the surrounding text, so an element's text reads as one node
	 */
	public static Document getXMLDocument(final File f, final boolean ignoreComments)
	throws IOException, ParserConfigurationException, SAXException {
		final Document document = newDocumentBuilder(ignoreComments).parse(f);
		// Set explicitly so getFilename always has a file URI for documents read here.
		document.setDocumentURI(f.toURI().toString());
		return document;
	}

	/**
	 * Parses the stream, as getXMLDocument(File, boolean) does; the result has no file name.
	 */
	public static Document getXMLDocument(final InputStream in, final boolean ignoreComments)
	throws IOException, ParserConfigurationException, SAXException {
		return newDocumentBuilder(ignoreComments).parse(in);
	}

	public static Document newXMLDocument() throws ParserConfigurationException {
		// A new document keeps comments, so the comment before the root is written out.
		return newDocumentBuilder(false).newDocument();
	}

	/**
	 * Writes the document, including any comment before the root, as indented UTF-8.
	 */
	public static void writeXMLDocument(final Document d, final File f) throws TransformerException, IOException {
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The output file is UTF-8 whatever the platform default charset is.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// An indent amount for the JDK's built-in transformer; INDENT alone may break lines
		// without indenting them.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		// The stream is closed even if transform throws, so a failure can leave a partly written
		// file.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
			transformer.transform(new DOMSource(d), new StreamResult(out));
		}
	}

	/**
	 * The direct child elements, in document order.
	 */
	static List<Node> getChildElements(final Node parent) {
		final List<Node> result = new ArrayList<Node>();
		final NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); ++i) {
			// Text, comment and other non-element nodes are skipped.
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) result.add(children.item(i));
		}
		return result;
	}

	/**
	 * The local name, or the node name for a node built without namespaces (createElement).
	 */
	static String getName(final Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static DocumentBuilder newDocumentBuilder(final boolean ignoreComments) throws ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that parsed elements have getLocalName, which decoders match on.
		factory.setNamespaceAware(true);
		factory.setIgnoringComments(ignoreComments);
		// Coalescing is tied to the same flag: CDATA is merged into the text only for hand-written
		// input.
		factory.setCoalescing(ignoreComments);
		return factory.newDocumentBuilder();
	}
}
