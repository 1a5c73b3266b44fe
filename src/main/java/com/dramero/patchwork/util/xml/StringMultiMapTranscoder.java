package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.StringMultiMap;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A StringMultiMap as one entry element per (key, value) pair, the key repeated, in key order and
 * then value order; decoding appends them back in the same order.
 */
public class StringMultiMapTranscoder extends SimpleTranscoder<StringMultiMap> {

	public StringMultiMapTranscoder(final String elementName) {
		super(elementName, StringMultiMap.class);
		setFieldTranscoder(StringEntryTranscoder.FIELD_ENTRIES, new StringEntryTranscoder());
	}

	@Override
	protected void getChildren(final StringMultiMap object, final MultiMap<String, Object> destination) {
		for (final String key : object.keySet()) {
			// Each value is a separate entry with its key repeated, so a key with three values
			// gives three elements.
			for (final String value : object.getAll(key))
				destination.putLast(StringEntryTranscoder.FIELD_ENTRIES, new AbstractMap.SimpleEntry<String, String>(key, value));
		}
	}

	@Override
	protected StringMultiMap decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
		final StringMultiMap result = new StringMultiMap();
		// putLast keeps repeated keys and values, so the document order of values per key is kept.
		for (final Object entry : decodedChildren.getAll(StringEntryTranscoder.FIELD_ENTRIES))
			result.putLast((String) ((Map.Entry<?, ?>) entry).getKey(), (String) ((Map.Entry<?, ?>) entry).getValue());
		return result;
	}
}
