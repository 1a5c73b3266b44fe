package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.AbstractMap;
import java.util.Map;

/**
 * One map entry as &lt;entry key="..." value="..."/&gt;, shared by the map transcoders. Keys are
 * attribute values, so they may hold spaces; a null value is left out and reads back as null.
 */
class StringEntryTranscoder extends SimpleTranscoder<Map.Entry<String, String>> {

	/**
	 * The field that holds a map transcoder's entries.
	 */
	static final String FIELD_ENTRIES = "entries";

	private static final String ELEMENT_NAME = "entry";
	private static final String ATTR_KEY = "key";
	private static final String ATTR_VALUE = "value";

	/**
	 * Map.Entry.class is raw, so it is cast to the generic entry type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	StringEntryTranscoder() {
		super(ELEMENT_NAME, (Class) Map.Entry.class);
	}

	@Override
	protected void getAttributes(final Map.Entry<String, String> object, final Map<String, String> destination) {
		// A null key or value is dropped by encode, and attributes.get returns null for it when
		// reading. An empty string stays "".
		destination.put(ATTR_KEY, object.getKey());
		destination.put(ATTR_VALUE, object.getValue());
	}

	@Override
	protected Map.Entry<String, String> decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
		return new AbstractMap.SimpleEntry<String, String>(attributes.get(ATTR_KEY), attributes.get(ATTR_VALUE));
	}
}
