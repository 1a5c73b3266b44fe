/*
 * Converts java.util.Properties to and from XML through SimpleTranscoder. getChildren turns each
 * property into a key/value entry under the entries field, and the shared StringEntryTranscoder
 * writes each entry as an attribute pair. decode rebuilds a new Properties from those entries in
 * document order.
 */
package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties as a &lt;Properties&gt; element with one entry per property, sorted by key. Empty
 * Properties still give an element, which reads back as empty Properties.
 */
public class PropertiesTranscoder extends SimpleTranscoder<Properties> {

	private static final String ELEMENT_NAME = "Properties";

	public PropertiesTranscoder() {
		super(ELEMENT_NAME, Properties.class);
		setFieldTranscoder(StringEntryTranscoder.FIELD_ENTRIES, new StringEntryTranscoder());
	}

	@Override
	protected void getChildren(final Properties object, final MultiMap<String, Object> destination) {
		// stringPropertyNames also includes keys from the defaults. The TreeSet sorts the keys so
		// output is stable: keys b and a are written as a, then b.
		for (final String key : new TreeSet<String>(object.stringPropertyNames()))
			destination.putLast(StringEntryTranscoder.FIELD_ENTRIES, new AbstractMap.SimpleEntry<String, String>(key, object.getProperty(key)));
	}

	@Override
	protected Properties decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
		final Properties result = new Properties();
		// If a key appears twice, the later entry's value wins.
		for (final Object entry : decodedChildren.getAll(StringEntryTranscoder.FIELD_ENTRIES))
			result.setProperty((String) ((Map.Entry<?, ?>) entry).getKey(), (String) ((Map.Entry<?, ?>) entry).getValue());
		return result;
	}
}
