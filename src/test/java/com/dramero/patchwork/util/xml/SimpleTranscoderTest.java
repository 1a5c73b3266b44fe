/*
 * Checks two paths through the XML helpers. The first test encodes a graph of boxes and leaves
 * into a document, writes it to a temporary file, and decodes it back. BoxTranscoder nests itself
 * and LeafTranscoder under one field, and it also carries string maps, a multimap, properties and
 * an enum map. The second test parses hand-written, namespaced XML with comments, an unknown
 * element and CDATA. It then checks the attributes and text found by local name.
 */
package com.dramero.patchwork.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.StringMap;
import com.dramero.patchwork.util.Collection.StringMultiMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SimpleTranscoderTest {

	/**
	 * JUnit gives each test a fresh directory through this rule and deletes it afterwards, so the
	 * files made with newFile never clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The constant's toString differs from its name, and decoding goes through Kind.valueOf. So
	 * the formats round trip in the first test holds only if the key is stored by its name.
	 */
	private enum Kind {
		RAW_SCANS {
			@Override
			public String toString() {
				return "Raw Scans";
			}
		}
	}

	private static final class Leaf {
		final String text;

		Leaf(final String text) {
			this.text = text;
		}
	}

	private static final class Box {
		/**
		 * Insertion order is kept, and null values are allowed, since the first test stores a null
		 * attribute.
		 */
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Object> parts = new ArrayList<Object>();
		StringMap map;
		StringMultiMap queue;
		Properties props;
		EnumMap<Kind, String> formats;
	}

	private static final class LeafTranscoder extends SimpleTranscoder<Leaf> {
		LeafTranscoder() {
			super("Leaf", Leaf.class);
		}

		@Override
		protected void getAttributes(final Leaf object, final Map<String, String> destination) {
			destination.put("text", object.text);
		}

		@Override
		protected Leaf decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
			return new Leaf(attributes.get("text"));
		}
	}

	/** The parts field takes leaves and boxes (this transcoder) mixed. */
	private static final class BoxTranscoder extends SimpleTranscoder<Box> {
		BoxTranscoder() {
			super("Box", Box.class);
			// Passing this lets a Box inside parts be encoded and decoded by the same transcoder,
			// which is how the inner box round-trips.
			setFieldTranscoder("parts", new LeafTranscoder(), this);
			setFieldTranscoder("map", new StringMapTranscoder("StringMap"));
			setFieldTranscoder("queue", new StringMultiMapTranscoder("StringMultiMap"));
			setFieldTranscoder("props", new PropertiesTranscoder());
			setFieldTranscoder("formats", new EnumMapTranscoder<Kind>(Kind.class) {
				@Override
				protected Kind toEnumVal(final String name) {
					return Kind.valueOf(name);
				}
			});
		}

		@Override
		protected void getAttributes(final Box object, final Map<String, String> destination) {
			destination.putAll(object.attributes);
		}

		@Override
		protected void getChildren(final Box object, final MultiMap<String, Object> destination) {
			// Each part is its own child under the same key, so getAll in decode sees them in
			// written order. The other fields are added even when null, as in the inner box.
			for (final Object part : object.parts) destination.putLast("parts", part);
			destination.putLast("map", object.map);
			destination.putLast("queue", object.queue);
			destination.putLast("props", object.props);
			destination.putLast("formats", object.formats);
		}

		@Override
		protected Box decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
			final Box result = new Box();
			result.attributes.putAll(attributes);
			result.parts.addAll(decodedChildren.getAll("parts"));
			// For the inner box, whose map was never set, the first test expects null here.
			result.map = (StringMap) decodedChildren.getFirst("map");
			result.queue = (StringMultiMap) decodedChildren.getFirst("queue");
			result.props = (Properties) decodedChildren.getFirst("props");
			@SuppressWarnings("unchecked")
			final EnumMap<Kind, String> formats = (EnumMap<Kind, String>) decodedChildren.getFirst("formats");
			result.formats = formats;
			return result;
		}
	}

	@Test
	public void encodedFileDecodesToTheSameGraph() throws Exception {
		final Box inner = new Box();
		inner.attributes.put("id", "inner");
		final Box box = new Box();
		// Markup characters, quotes and a newline check attribute escaping. The empty value must
		// come back as "" and the null one must vanish.
		box.attributes.put("text", "a <b> & \"c\"\nline two");
		box.attributes.put("empty", "");
		box.attributes.put("missing", null);
		box.parts.addAll(Arrays.asList(new Leaf("first"), inner, new Leaf("last")));
		box.map = new StringMap();
		box.map.put("Score Foreground", "800");
		box.map.put("Layer 1-3f2a", "");
		box.queue = new StringMultiMap();
		box.queue.putLast("Music", "b");
		box.queue.putLast("Sfx", "c");
		// Adding Music, then Sfx, then Music again means the read-back keys must be Music, Sfx,
		// with values b then a in insertion order.
		box.queue.putLast("Music", "a");
		// An empty Properties must come back as an empty object, not null.
		box.props = new Properties();
		box.formats = new EnumMap<Kind, String>(Kind.class);
		box.formats.put(Kind.RAW_SCANS, "%s scan.png");

		final Document document = XMLUtils.newXMLDocument();
		// The comment before the root lets the test check that decoding from the document element
		// is not thrown off by it.
		document.appendChild(document.createComment("Just a thought"));
		document.appendChild(new BoxTranscoder().encode(document, box));
		final File file = folder.newFile("box.xml");
		XMLUtils.writeXMLDocument(document, file);
		final Box read = new BoxTranscoder().decode(XMLUtils.getXMLDocument(file, false).getDocumentElement());

		assertEquals("a <b> & \"c\"\nline two", read.attributes.get("text"));
		assertEquals("", read.attributes.get("empty"));
		assertFalse(read.attributes.containsKey("missing"));

		assertEquals(3, read.parts.size());
		assertEquals("first", ((Leaf) read.parts.get(0)).text);
		final Box readInner = (Box) read.parts.get(1);
		assertEquals("inner", readInner.attributes.get("id"));
		assertNull(readInner.map);
		assertEquals("last", ((Leaf) read.parts.get(2)).text);

		assertEquals(box.map, read.map);
		assertEquals(Arrays.asList("Music", "Sfx"), new ArrayList<String>(read.queue.keySet()));
		assertEquals(Arrays.asList("b", "a"), read.queue.getAll("Music"));
		assertNotNull(read.props);
		assertTrue(read.props.isEmpty());
		assertEquals(box.formats, read.formats);
	}

	@Test
	public void handWrittenInputDecodesByLocalName() throws Exception {
		// The space in the name is checked at the end through getFilename.
		final File file = folder.newFile("city night.xml");
		// Because of the default namespace, the decoder below matches on getLocalName.
		java.nio.file.Files.write(file.toPath(), ("<scene xmlns='urn:x'>\n  <!-- note -->\n  <layer id='a' note=''/>\n"
			+ "  <unknown/>\n  <layer id='b'>one<!-- c --><![CDATA[ & two]]></layer>\n</scene>").getBytes("UTF-8"));
		final Document document = XMLUtils.getXMLDocument(file, true);

		final List<Map<String, String>> layers = XMLUtils.decodeChildren(document.getDocumentElement(), new DocumentNodeDecoder<Map<String, String>>() {
			@Override
			public Map<String, String> decode(final org.w3c.dom.Node node) {
				// Returning null for other elements keeps them out of the list, which is why the
				// unknown element leaves only two layers.
				return node.getLocalName().equals("layer") ? XMLUtils.getAttributes(node) : null;
			}
		});

		assertEquals(2, layers.size());
		// note='' must decode to an empty string, while layer b has no note key at all.
		assertEquals("", layers.get(0).get("note"));
		assertEquals("b", layers.get(1).get("id"));
		assertFalse(layers.get(1).containsKey("note"));
		// The plain text and the CDATA section must join into one string, skipping the comment
		// between them.
		assertEquals(Arrays.asList("one & two"),
			XMLUtils.getChildText(XMLUtils.getChildElements(document.getDocumentElement(), "layer").get(1)));
		assertEquals("city night.xml", XMLUtils.getFilename(document.getDocumentElement()));
	}
}
