package com.dramero.patchwork.util.Collection;

/**
 * A multimap of strings to strings, written to XML by StringMultiMapTranscoder.
 */
public class StringMultiMap extends MultiHashMap<String, String> {
}
