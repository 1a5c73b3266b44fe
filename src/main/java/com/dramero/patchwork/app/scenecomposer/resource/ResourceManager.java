package com.dramero.patchwork.app.scenecomposer.resource;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

/**
 * Reads the resources the applications ship with and the data a project publishes, and writes
 * published data. A name is looked up on the classpath relative to this class's package first
 * (e.g. "system/hourglass.png"), then as a file in the publish directory, so both a packaged and
 * an unpackaged Player find published data.
 */
public final class ResourceManager {

	/**
	 * Loads an image that ships with the application, e.g. "system/hourglass.png". Never throws:
	 * a missing or unreadable image is logged and gives {@code null}.
	 */
	public static BufferedImage getImageResource(final String path) {
		final BufferedImage result = readImage(path);
		if (result == null) {
			LOGGER.warn("Image resource not found: " + path);
		}
		return result;
	}

	/**
	 * Loads the published image "&lt;id&gt;.png" written by {@link #publishImageResource}, or
	 * {@code null} if there is none.
	 */
	public static BufferedImage getImageResourceByID(final String id) {
		// Unlike getImageResource, a missing image is not logged. The classpath is checked first,
		// so a shipped resource with the same name hides a published one.
		return readImage(id + "." + IMAGE_EXTENSION);
	}

	/**
	 * Opens a resource by name, or gives {@code null} if it exists neither on the classpath nor in
	 * the publish directory.
	 */
	public static InputStream getInputStream(final String filename) {
		// A relative name resolves against this class's package; a name starting with "/" resolves
		// from the classpath root.
		final InputStream result = ResourceManager.class.getResourceAsStream(filename);
		if (result != null) {
			return result;
		}
		try {
			// The caller owns the returned stream and must close it.
			return new FileInputStream(new File(getPublishDir(), filename));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * The last-modified time of a file in the publish directory, or 0 if it is absent.
	 */
	public static long getLastModification(final String filename) {
		// Only the publish directory is checked, not the classpath; File.lastModified also gives 0
		// on an IO error.
		return new File(getPublishDir(), filename).lastModified();
	}

	/**
	 * The directory that publishing writes to: the PUBLISH IO directory.
	 */
	public static File getPublishDir() {
		return PatchworkComposerProperties.getIODirectory(IOFileType.PUBLISH);
	}

	/**
	 * Writes the image as PNG to "&lt;id&gt;.png" in the publish directory.
	 */
	public static void publishImageResource(final BufferedImage img, final String id) throws IOException {
		final File file = new File(getPublishDir(), id + "." + IMAGE_EXTENSION);
		// ImageIO.write returns false rather than throwing when no writer fits, so the false
		// result is turned into an exception. An existing file is overwritten.
		if (!ImageIO.write(img, IMAGE_EXTENSION, file)) {
			throw new IOException("No PNG writer for " + file);
		}
	}

	/**
	 * Writes the sound as WAVE to "&lt;id&gt;.wav" in the publish directory.
	 */
	public static void publishSoundResource(final AudioInputStream in, final String id) throws IOException {
		// Reads the stream to its end.
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(getPublishDir(), id + "." + SOUND_EXTENSION));
	}

	private static BufferedImage readImage(final String name) {
		final InputStream in = getInputStream(name);
		if (in == null) {
			return null;
		}
		try {
			// ImageIO.read gives null when no reader recognises the data, so an unknown format
			// also gives null.
			return ImageIO.read(in);
		} catch (IOException e) {
			LOGGER.warn("Failed to read image " + name + ": " + e.getMessage());
			return null;
		} finally {
			// Closing in finally releases the stream on every path. A failed close is only logged,
			// so an image that was read is still returned.
			try {
				in.close();
			} catch (IOException e) {
				LOGGER.warn("Failed to close " + name + ": " + e.getMessage());
			}
		}
	}

	private static final String IMAGE_EXTENSION = "png";
	private static final String SOUND_EXTENSION = "wav";

	private static final Logger LOGGER = Logger.getLogger(ResourceManager.class);

	// cannot be instantiated!
	private ResourceManager() {
	}
}
