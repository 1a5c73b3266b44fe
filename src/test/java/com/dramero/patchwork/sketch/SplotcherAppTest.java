package com.dramero.patchwork.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplotcherAppTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Cloned when the test instance is built, before this test sets any property, and restored
	 * after it so baseDir does not leak.
	 */
	private final Properties _oldProperties = (Properties) System.getProperties().clone();

	@After
	public void restoreProperties() {
		System.setProperties(_oldProperties);
	}

	@Test
	public void trimsTheBlackBorderAndFillsEachChannelToTheSourceTone() throws Exception {
		// RenderResourceIO fixes its image input dir when first built, so every test keeps the
		// base dir on art/.
		System.setProperty("com.dramero.patchwork.render.file.baseDir", "art");
		// A 3 px black border around a grey exterior holding a pinkish patch.
		final BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(new Color(70, 70, 70));
		g.fillRect(3, 3, 34, 24);
		g.setColor(new Color(220, 120, 120));
		g.fillRect(10, 8, 16, 12);
		g.dispose();
		final File input = temp.newFile("drawing.png");
		ImageIO.write(image, "png", input);

		SplotcherApp.main(new String[] { input.getPath(), temp.getRoot().getPath() });

		// The output goes to the given directory, named with an "_S" suffix.
		final BufferedImage result = ImageIO.read(new File(temp.getRoot(), "drawing_S.png"));
		// The 3 px border is trimmed from each side: 40 - 6 = 34 and 30 - 6 = 24.
		assertEquals(34, result.getWidth());
		assertEquals(24, result.getHeight());
		// Result (14, 10) is source (17, 13), inside the patch spanning (10, 8) to (25, 19).
		final Color patch = new Color(result.getRGB(14, 10));
		assertEquals(220, patch.getRed(), 12);
		assertEquals(120, patch.getGreen(), 12);
		// The source patch has equal green and blue, and the splotched tone keeps them equal.
		assertEquals(patch.getGreen(), patch.getBlue());
		// The exterior was filled black before filling, so it comes out darker than its grey.
		assertTrue(new Color(result.getRGB(1, 1)).getRed() < 55);
	}
}
