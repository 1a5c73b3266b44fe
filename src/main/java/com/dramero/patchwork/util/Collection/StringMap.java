package com.dramero.patchwork.util.Collection;

import java.util.LinkedHashMap;

/**
 * A map of strings to strings, written to XML by StringMapTranscoder.
 */
public class StringMap extends LinkedHashMap<String, String> {
	/**
	 * Needed because LinkedHashMap is Serializable; change it only when the serialized form
	 * changes.
	 */
	private static final long serialVersionUID = 1L;
}
