/*
 * Tests the static file-name helpers of FileUtils: appending or ensuring an extension, testing for
 * one without regard to case, and splitting a name at its last dot.
 */
package com.dramero.patchwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void extensionsKeepDottedIds() {
		// render ids hold dots ("scene.image"), so only the named extension counts as present
		assertEquals("scene.image.png", FileUtils.ensureExtension("scene.image", "png"));
		assertEquals("frame.png", FileUtils.ensureExtension("frame.png", "png"));
		// addExtension appends whether or not the name already ends in it, so an existing .png is
		// doubled.
		assertEquals("a.png.png", FileUtils.addExtension("a.png", "png"));
		assertTrue(FileUtils.hasFileExtension("SCAN.JPG", "jpg"));
		// A bare name equal to the extension has no dot before it, so it counts as having no
		// extension.
		assertFalse(FileUtils.hasFileExtension("jpg", "jpg"));
		assertEquals("city", FileUtils.getFilenameWithoutExtension("city.xml"));
		assertEquals("png", FileUtils.getFileExtension("a.b.png"));
		// The suffix goes before the last dot only, so the earlier dot in a.b stays part of the
		// base name.
		assertEquals("a.b_S.jpg", FileUtils.appendBeforeExtension("a.b.jpg", "_S"));
	}
}
