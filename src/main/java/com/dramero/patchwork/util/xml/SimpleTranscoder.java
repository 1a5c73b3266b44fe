package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes one class as an XML element. Scalars are attributes (a null value is left
 * out); each field is a wrapper element named after the field, holding one element per value, in
 * order:
 * 
 * <pre>
 * &lt;Scene id="s1"&gt;
 *   &lt;sceneLayers&gt;&lt;SceneLayer .../&gt;&lt;SceneLayer .../&gt;&lt;/sceneLayers&gt;
 * &lt;/Scene&gt;
 * </pre>
 * 
 * A field may have several transcoders: a value is written by the one whose type matches its
 * class, and read back by the one whose element name matches its tag.
 */
public abstract class SimpleTranscoder<T> implements DocumentNodeDecoder<T> {

	private static final Logger LOGGER = Logger.getLogger(SimpleTranscoder.class);

	private final String elementName;
	private final String decodeElementName;
	private final Class<T> decodedType;
	/**
	 * Linked, so fields are written in the order they were first registered. Registering the same
	 * field again replaces its transcoders but keeps its place.
	 */
	private final Map<String, List<SimpleTranscoder<?>>> fieldTranscoders = new LinkedHashMap<String, List<SimpleTranscoder<?>>>();

	protected SimpleTranscoder(final String elementName, final Class<T> decodedType) {
		this(elementName, elementName, decodedType);
	}

	/**
	 * Writes elementName; reads decodeElementName and elementName both, so a renamed element
	 * still reads old files and new ones.
	 */
	protected SimpleTranscoder(final String elementName, final String decodeElementName, final Class<T> decodedType) {
		this.elementName = elementName;
		this.decodeElementName = decodeElementName;
		this.decodedType = decodedType;
	}

	/**
	 * Registers the transcoders allowed for a field's values. Fields are written in registration
	 * order. The transcoders may include this one; they are only stored here.
	 */
	protected final void setFieldTranscoder(final String field, final SimpleTranscoder<?>... transcoders) {
		fieldTranscoders.put(field, Arrays.asList(transcoders));
	}

	/**
	 * Decodes the element, or returns null if it is not this transcoder's element. Children are
	 * decoded first; unknown field wrappers and value elements are skipped with a warning.
	 */
	@Override
	public T decode(final Node node) {
		// A node that is not an element, such as text between tags, is rejected as null, like any
		// foreign element.
		if (node.getNodeType() != Node.ELEMENT_NODE || !accepts(XMLUtils.getName(node))) return null;

		final MultiMap<String, Object> decodedChildren = new MultiHashMap<String, Object>();
		for (final Node fieldNode : XMLUtils.getChildElements(node)) {
			final String field = XMLUtils.getName(fieldNode);
			// A field wrapper is matched by name only; its attributes are ignored.
			final List<SimpleTranscoder<?>> transcoders = fieldTranscoders.get(field);
			if (transcoders == null) {
				LOGGER.warn("Skipping unknown field <" + field + "> in <" + XMLUtils.getName(node) + ">");
				continue;
			}
			for (final Node valueNode : XMLUtils.getChildElements(fieldNode)) {
				// The first transcoder that accepts the tag wins, so the order in
				// setFieldTranscoder decides when two share a name.
				final SimpleTranscoder<?> transcoder = findByName(transcoders, XMLUtils.getName(valueNode));
				if (transcoder == null) {
					LOGGER.warn("Skipping unknown element <" + XMLUtils.getName(valueNode) + "> in field " + field);
					continue;
				}
				final Object value = transcoder.decode(valueNode);
				// A child that decodes to null leaves no value, so decodedChildren may be shorter
				// than the document.
				if (value != null) decodedChildren.putLast(field, value);
			}
		}
		// decodedChildren holds only fields that got at least one value; getAll on any other field
		// is what the subclass sees for an empty field.
		return decode(XMLUtils.getAttributes(node), decodedChildren);
	}

	/**
	 * Builds the element for the object; the caller appends it. getAttributes and getChildren are
	 * each called once. Null children are skipped, and a field left with no values is not written.
	 * 
	 * @throws IllegalStateException for a child in an unregistered field or with no transcoder
	 * for its class
	 */
	public Element encode(final Document document, final T object) {
		final Element element = document.createElement(elementName);

		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		getAttributes(object, attributes);
		for (final Map.Entry<String, String> attribute : attributes.entrySet()) {
			if (attribute.getValue() != null) element.setAttribute(attribute.getKey(), attribute.getValue());
		}

		final MultiMap<String, Object> children = new MultiHashMap<String, Object>();
		getChildren(object, children);
		// All fields are checked before any wrapper is written, so an unregistered field fails
		// with nothing appended.
		for (final String field : children.keySet()) {
			if (!fieldTranscoders.containsKey(field))
				throw new IllegalStateException("No transcoder registered for field " + field + " of <" + elementName + ">");
		}
		// This walks the registration order, not the order getChildren used.
		for (final Map.Entry<String, List<SimpleTranscoder<?>>> field : fieldTranscoders.entrySet()) {
			Element wrapper = null;
			for (final Object value : children.getAll(field.getKey())) {
				if (value == null) continue;
				// The wrapper is made lazily, so a field whose values are all null writes no empty
				// element.
				if (wrapper == null) {
					wrapper = document.createElement(field.getKey());
					element.appendChild(wrapper);
				}
				wrapper.appendChild(encodeValue(findByType(field.getValue(), value), document, value));
			}
		}
		return element;
	}

	/**
	 * Builds the object from its attributes and its decoded field values (in document order).
	 */
	protected abstract T decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren);

	/**
	 * Puts the object's scalar values; a null value means the attribute is left out. Does
	 * nothing here.
	 */
	protected void getAttributes(final T object, final Map<String, String> destination) {
	}

	/**
	 * Puts the object's child values by field, in order. Does nothing here.
	 */
	protected void getChildren(final T object, final MultiMap<String, Object> destination) {
	}

	private boolean accepts(final String name) {
		// A node built with createElement has no local name, so getName gives its full tag.
		return name.equals(decodeElementName) || name.equals(elementName);
	}

	private static SimpleTranscoder<?> findByName(final List<SimpleTranscoder<?>> transcoders, final String name) {
		for (final SimpleTranscoder<?> transcoder : transcoders) {
			if (transcoder.accepts(name)) return transcoder;
		}
		return null;
	}

	/**
	 * The transcoder for exactly the value's class, else the first whose type the value is an
	 * instance of.
	 */
	private SimpleTranscoder<?> findByType(final List<SimpleTranscoder<?>> transcoders, final Object value) {
		for (final SimpleTranscoder<?> transcoder : transcoders) {
			// The exact class goes first, so a subclass with its own transcoder is not taken by a
			// broader one listed earlier.
			if (transcoder.decodedType == value.getClass()) return transcoder;
		}
		for (final SimpleTranscoder<?> transcoder : transcoders) {
			// Most values land here. A SimpleEntry or a map's own entry is not exactly
			// Map.Entry.class, so only isInstance matches.
			if (transcoder.decodedType.isInstance(value)) return transcoder;
		}
		throw new IllegalStateException("No transcoder for " + value.getClass().getName() + " in <" + elementName + ">");
	}

	/**
	 * A generic helper so the wildcard transcoder gets a value cast to its own type. The cast
	 * cannot fail, because findByType checked the type.
	 */
	private static <U> Element encodeValue(final SimpleTranscoder<U> transcoder, final Document document, final Object value) {
		return transcoder.encode(document, transcoder.decodedType.cast(value));
	}
}
