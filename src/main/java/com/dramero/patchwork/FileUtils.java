package com.dramero.patchwork;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File name and file IO helpers. Extensions are always passed without their dot ("png", "xml").
 */
public class FileUtils {

	/** Accepts *.jpg files. */
	public static final FileFilter JPG_FILTER = extensionFilter("jpg");
	
	/** Accepts *.dae (COLLADA) files. */
	public static final FileFilter DAE_FILTER = extensionFilter("dae");
	
	/**
	 * Only plain files pass, so a directory whose name ends in the extension is never listed.
	 */
	private static FileFilter extensionFilter(final String extension) {
		return new FileFilter() {
			@Override
			public boolean accept(final File file) {
				return file.isFile() && hasFileExtension(file.getName(), extension);
			}
		};
	}
	
	/**
	 * Always appends the extension: "a.b" with "png" gives "a.b.png".
	 */
	public static String addExtension(final String name, final String extension) {
		return name + "." + extension;
	}
	
	/**
	 * Appends the extension only when the name doesn't already end in it: "frame" gives "frame.png",
	 * "frame.png" stays unchanged.
	 */
	public static String ensureExtension(final String name, final String extension) {
		return hasFileExtension(name, extension) ? name : addExtension(name, extension);
	}
	
	/**
	 * True when the name ends in "." + extension, ignoring case.
	 */
	public static boolean hasFileExtension(final String name, final String extension) {
		final String suffix = "." + extension;
		// Only the tail is compared, ignoring case, so "A.PNG" has the extension "png". A name
		// shorter than "." + extension never matches.
		return name.length() >= suffix.length() && name.regionMatches(true, name.length() - suffix.length(), suffix, 0, suffix.length());
	}
	
	/**
	 * The text after the last dot, or "" when there is none.
	 */
	public static String getFileExtension(final String name) {
		final int dot = name.lastIndexOf('.');
		// Only the last dot counts: "city.tar.gz" gives "gz", and "name." gives "".
		return dot < 0 ? "" : name.substring(dot + 1);
	}
	
	/**
	 * Strips the last extension: "city.xml" gives "city".
	 */
	public static String getFilenameWithoutExtension(final String name) {
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
	
	/**
	 * Inserts a suffix before the extension: "a.jpg" with "_S" gives "a_S.jpg".
	 */
	public static String appendBeforeExtension(final String name, final String suffix) {
		final int dot = name.lastIndexOf('.');
		// With no dot the suffix goes at the end: "a" with "_S" gives "a_S".
		return dot < 0 ? name + suffix : name.substring(0, dot) + suffix + name.substring(dot);
	}
	
	/**
	 * Gives the canonical path, with "." and ".." resolved, when that can be worked out, and falls
	 * back to the absolute path when it fails with an IOException.
	 */
	public static File canonicalOrAbsolute(final File file) {
		try {
			return file.getCanonicalFile();
		} catch (final IOException e) {
			return file.getAbsoluteFile();
		}
	}
	
	/**
	 * The bare names of the files in the directory that have the extension, sorted.
	 */
	public static List<String> getAllFilenames(final File directory, final String extension) {
		final List<String> names = new ArrayList<String>();
		// listFiles gives null for a directory that is missing or unreadable, which here gives an
		// empty list.
		final File[] files = directory.listFiles(extensionFilter(extension));
		if (files != null) {
			for (final File file : files) names.add(file.getName());
		}
		// listFiles gives no set order, so sorting keeps the result stable between runs.
		Collections.sort(names);
		return names;
	}
	
	/**
	 * Creates or overwrites the destination with the source's bytes.
	 */
	public static void copyNIO(final File source, final File destination) throws IOException {
		try (FileChannel in = new FileInputStream(source).getChannel();
				FileChannel out = new FileOutputStream(destination).getChannel()) {
			long position = 0;
			// transferTo may move fewer bytes than asked for, so the loop goes on until size bytes
			// are copied.
			final long size = in.size();
			while (position < size) position += in.transferTo(position, size - position, out);
		}
	}
	
	public static void writeString(final String content, final File file) throws IOException {
		// Always writes UTF-8, whatever the platform default is, and replaces any existing
		// content.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(content);
		}
	}
}
