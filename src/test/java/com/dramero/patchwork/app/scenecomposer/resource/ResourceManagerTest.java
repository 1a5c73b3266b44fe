/*
 * Tests ResourceManager against a publish directory named by two system properties: artDir, set to
 * the temporary root, and publish, a folder name under it. setUp sets both properties and tearDown
 * clears them. An image and a sound published under an ID are read back under that ID plus ".png"
 * or ".wav". Absent names give null or a zero timestamp, and system images load from the
 * classpath.
 */
package com.dramero.patchwork.app.scenecomposer.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest {

	/**
	 * Shared prefix of the system properties that ResourceManager reads for its directories.
	 */
	private static final String PREFIX = "com.dramero.patchwork.app.scenecomposer.file.";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File publishDir;

	@Before
	public void setUp() throws Exception {
		// The publish folder is created before the properties name it, so getPublishDir resolves
		// to an existing folder.
		publishDir = temp.newFolder("publish");
		System.setProperty(PREFIX + "artDir", temp.getRoot().getPath());
		System.setProperty(PREFIX + "publish", "publish");
	}

	@After
	public void tearDown() {
		// Clearing both properties keeps this test's temporary paths from leaking into later tests
		// in the same JVM.
		System.clearProperty(PREFIX + "artDir");
		System.clearProperty(PREFIX + "publish");
	}

	@Test
	public void publishedResourcesReadBackFromThePublishDir() throws Exception {
		// Canonical forms are compared because the two Files may spell the same folder
		// differently.
		assertEquals(publishDir.getCanonicalFile(), ResourceManager.getPublishDir().getCanonicalFile());

		final BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		// A single opaque pixel at (2,1) is checked after the PNG round trip; the ARGB type keeps
		// its alpha byte.
		image.setRGB(2, 1, 0xFF336699);
		ResourceManager.publishImageResource(image, "guid1");

		final BufferedImage read = ResourceManager.getImageResourceByID("guid1");
		assertEquals(3, read.getWidth());
		assertEquals(0xFF336699, read.getRGB(2, 1));
		// The image published as "guid1" is stored as guid1.png, and getLastModification reports
		// that file's own timestamp.
		assertEquals(new File(publishDir, "guid1.png").lastModified(), ResourceManager.getLastModification("guid1.png"));
		assertTrue(ResourceManager.getLastModification("guid1.png") > 0);

		final AudioFormat format = new AudioFormat(22050, 16, 2, true, false);
		// 400 bytes hold 100 frames of 16-bit stereo at 4 bytes each, matching the 100-frame
		// length given.
		ResourceManager.publishSoundResource(new AudioInputStream(new ByteArrayInputStream(new byte[400]), format, 100), "guid2");
		try (InputStream in = ResourceManager.getInputStream("guid2.wav")) {
			// AudioSystem.getAudioInputStream needs a stream that supports mark and reset, hence
			// the BufferedInputStream.
			final AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			assertEquals(100, sound.getFrameLength());
			assertTrue(sound.getFormat().matches(format));
		}
	}

	@Test
	public void absentResourcesGiveNullOrZero() {
		assertNull(ResourceManager.getInputStream("absent.txt"));
		assertNull(ResourceManager.getImageResourceByID("absent"));
		assertEquals(0, ResourceManager.getLastModification("absent.png"));
	}

	@Test
	public void systemImagesComeFromTheClasspath() {
		assertNotNull(ResourceManager.getImageResource("system/hourglass.png"));
		assertNull(ResourceManager.getImageResource("system/absent.png"));
	}
}
