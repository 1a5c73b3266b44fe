/*
 * Tests that the default SketchFiller and Splotcher instances throw IOException while their art is
 * absent, then load it on a later call once it is copied in. They also test that a fill layer
 * leaves some source pixels white. The first test points the render system properties at a
 * temporary folder and copies art in two stages from a relative "art" directory. The second test
 * builds a filler by hand from a checkerboard texture.
 */
package com.dramero.patchwork.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sketch fill and the splotcher's default instance, built from the art in the image input dir.
 */
public class SketchFillerTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void defaultInstancesThatFailedToLoadTheirArtLoadItOnTheNextCall() throws Exception {
		// RenderResourceIO fixes its image input dir when first built, here in this class's own JVM.
		final File art = temp.newFolder("art");
		System.setProperty("com.dramero.patchwork.render.file.baseDir", "/");
		System.setProperty("com.dramero.patchwork.render.file.image.inputDir", art.getAbsolutePath());
		// Only the stipples are present at first, so both default instances lack their art and
		// must throw.
		copyArt(art, "stipples");
		try {
			SketchFiller.getDefaultInstance();
			fail("no fills to load");
		}
		catch (final IOException expected) {
		}
		try {
			Splotcher.getDefaultInstance();
			fail("no swirls to load");
		}
		catch (final IOException expected) {
		}
		// Loading must be retried rather than the failure cached, or the calls below would keep
		// throwing.
		copyArt(art, "fills");
		copyArt(art, "splotches");

		final BufferedImage grey = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		grey.setRGB(0, 0, 0xFF646464);
		// An opaque grey of 100 per channel comes back with red under 255, so some fill was drawn
		// over the white.
		assertTrue(new Color(SketchFiller.getDefaultInstance().createFillImage(grey).getRGB(0, 0)).getRed() < 255);

		// A gradient, so that a splotch in its stipple's blended colour shows over its neighbours.
		final BufferedImage gradient = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				gradient.setRGB(x, y, new Color(x * 4, x * 4, x * 4).getRGB());
		final BufferedImage splotched = Splotcher.getDefaultInstance().createSplotchImageSlow(new Rectangle(0, 0, 64, 64),
				gradient, 0, 255);
		int changed = 0;
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				if (splotched.getRGB(x, y) != gradient.getRGB(x, y)) changed++;
		assertNotEquals(0, changed);
	}

	@Test
	public void aFillLayerLeavesSourceValuesOutsideItsIntensityRangeWhite() {
		final BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = texture.createGraphics();
		ImageUtils.paintCheckerboard(g, new Rectangle(0, 0, 64, 64), 4, 4, Color.WHITE, Color.DARK_GRAY);
		g.dispose();
		final SketchFiller filler = new SketchFiller();
		filler.addFill(new SketchAsset("checker", texture, 1.0f, 1.0f), 0, 100, 0.0f);

		final BufferedImage source = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		source.setRGB(0, 0, 0xFF323232);
		source.setRGB(1, 0, 0xFFC8C8C8);
		final BufferedImage filled = filler.createFillImage(source);
		// The dark pixel is textured while the light one must stay pure opaque white.
		assertTrue(new Color(filled.getRGB(0, 0)).getRed() < 255);
		assertEquals(0xFFFFFFFF, filled.getRGB(1, 0));
	}

	private static void copyArt(final File art, final String dir) throws IOException {
		final File to = new File(art, dir);
		to.mkdir();
		// Files.copy without options fails if the target exists, so each directory is copied only
		// once per folder.
		for (final File file : new File("art", dir).listFiles())
			Files.copy(file.toPath(), new File(to, file.getName()).toPath());
	}
}
