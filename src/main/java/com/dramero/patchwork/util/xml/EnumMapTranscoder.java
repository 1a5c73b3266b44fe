package com.dramero.patchwork.util.xml;

import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.AbstractMap;
import java.util.EnumMap;
import java.util.Map;

/**
 * An EnumMap of strings as an &lt;EnumMap&gt; element with one entry per key. Keys are written
 * with name(), never toString, and read back through toEnumVal.
 */
public abstract class EnumMapTranscoder<E extends Enum<E>> extends SimpleTranscoder<EnumMap<E, String>> {

	/**
	 * Also the accepted tag when reading, so a subclass cannot change the element name.
	 */
	private static final String ELEMENT_NAME = "EnumMap";

	private final Class<E> enumClass;

	/**
	 * EnumMap.class is a raw Class, so it is cast to match Class<EnumMap<E, String>>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected EnumMapTranscoder(final Class<E> enumClass) {
		super(ELEMENT_NAME, (Class) EnumMap.class);
		// Kept because an EnumMap is built from its key type, even when the decoded map is empty.
		this.enumClass = enumClass;
		setFieldTranscoder(StringEntryTranscoder.FIELD_ENTRIES, new StringEntryTranscoder());
	}

	/**
	 * The constant whose name() is the given name.
	 */
	protected abstract E toEnumVal(String name);

	@Override
	protected void getChildren(final EnumMap<E, String> object, final MultiMap<String, Object> destination) {
		// EnumMap iterates in ordinal order, so entries come out in declaration order of the
		// constants.
		for (final Map.Entry<E, String> entry : object.entrySet())
			destination.putLast(StringEntryTranscoder.FIELD_ENTRIES, new AbstractMap.SimpleEntry<String, String>(entry.getKey().name(), entry.getValue()));
	}

	@Override
	protected EnumMap<E, String> decode(final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
		// A repeated key keeps the last entry read.
		final EnumMap<E, String> result = new EnumMap<E, String>(enumClass);
		for (final Object entry : decodedChildren.getAll(StringEntryTranscoder.FIELD_ENTRIES))
			result.put(toEnumVal((String) ((Map.Entry<?, ?>) entry).getKey()), (String) ((Map.Entry<?, ?>) entry).getValue());
		return result;
	}
}
