/*
 * Converts a StringMap to and from XML through SimpleTranscoder. The caller picks the element
 * name, so one class can serve several tags. getChildren hands each map entry to the entries
 * field, where StringEntryTranscoder writes it as key and value attributes. decode puts the
 * decoded entries into a new StringMap in document order.
 */
package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.StringMap;

import java.util.Map;

/**
 * A StringMap as &lt;StringMap&gt;&lt;entries&gt;&lt;entry key="..." value="..."/&gt;...&lt;/entries&gt;&lt;/StringMap&gt;.
 * An empty map is an element with no entries and reads back as an empty map.
 */
public class StringMapTranscoder extends SimpleTranscoder<StringMap> {

	public StringMapTranscoder(final String elementName) {
		super(elementName, StringMap.class);
		setFieldTranscoder(StringEntryTranscoder.FIELD_ENTRIES, new StringEntryTranscoder());
	}

	@Override
	protected void getChildren(final StringMap object, final MultiMap<String, Object> destination) {
		// The map's own entry objects are passed on as they are, in the map's iteration order.
		for (final Map.Entry<String, String> entry : object.entrySet())
			destination.putLast(StringEntryTranscoder.FIELD_ENTRIES, entry);
	}

	@Override
	protected StringMap decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
		final StringMap result = new StringMap();
		for (final Object entry : decodedChildren.getAll(StringEntryTranscoder.FIELD_ENTRIES))
			result.put((String) ((Map.Entry<?, ?>) entry).getKey(), (String) ((Map.Entry<?, ?>) entry).getValue());
		return result;
	}
}
