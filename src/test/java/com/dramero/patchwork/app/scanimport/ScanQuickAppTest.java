/*
 * Runs ScanQuickApp.main on a three-pixel grey scan and checks the black-ink image it writes. The
 * render file properties point the scan folders at a temporary folder, and the system properties
 * are put back after each test from a copy taken when the test instance was built.
 */
package com.dramero.patchwork.app.scanimport;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanQuickAppTest {

	private static final String PREFIX = "com.dramero.patchwork.render.file.";

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so this copy holds the properties as they were
	 * before that test, and restoreProperties puts them back.
	 */
	private final Properties _oldProperties = (Properties) System.getProperties().clone();

	@After
	public void restoreProperties() {
		System.setProperties(_oldProperties);
	}

	@Test
	public void turnsDarknessIntoBlackInkStretchedOverTheScansRange() throws Exception {
		// RenderResourceIO fixes its image input dir when first built, so the base dir stays on
		// art/ and the scan dirs are given relative to it.
		System.setProperty(PREFIX + "baseDir", "art");
		// The scan dirs are given as the temporary folder's path relative to art.
		final String dir = Paths.get("art").toAbsolutePath().relativize(temp.getRoot().toPath()).toString();
		System.setProperty(PREFIX + "scan.rawDir", dir);
		System.setProperty(PREFIX + "scan.processedDir", dir + "/out");
		// The output folder is made beforehand in the temporary folder.
		temp.newFolder("out");
		// Three bands of grey: 200, 150 and 100.
		final BufferedImage scan = new BufferedImage(3, 1, BufferedImage.TYPE_INT_RGB);
		scan.setRGB(0, 0, 0xC8C8C8);
		scan.setRGB(1, 0, 0x969696);
		scan.setRGB(2, 0, 0x646464);
		ImageIO.write(scan, "png", new File(temp.getRoot(), "scan.png"));

		ScanQuickApp.main(new String[] { "scan.png" });

		final BufferedImage ink = ImageIO.read(new File(temp.getRoot(), "out/scan.png"));
		// Grey 200, the lightest, becomes transparent and 100, the darkest, opaque black; 150 is
		// halfway, so its alpha is 255 / 2 = 127.5, truncated to 0x7F.
		assertEquals(0x00000000, ink.getRGB(0, 0));
		assertEquals(0x7F000000, ink.getRGB(1, 0));
		assertEquals(0xFF000000, ink.getRGB(2, 0));
	}
}
