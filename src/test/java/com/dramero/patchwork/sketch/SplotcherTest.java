package com.dramero.patchwork.sketch;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplotcherTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	private final Properties _oldProperties = (Properties) System.getProperties().clone();

	private StippleMap _stippleMap;

	@Before
	public void loadStippleMap() throws Exception {
		// RenderResourceIO fixes its image input dir when first built, so the base dir stays on
		// art/ and the stipple map is named relative to it.
		System.setProperty("com.dramero.patchwork.render.file.baseDir", "art");
		// 64 x 4, white with dark pixels at (1,0) and, in the second packed int, (40,2).
		final BufferedImage image = new BufferedImage(64, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 64; x++)
				image.setRGB(x, y, 0xFFFFFF);
		image.setRGB(1, 0, 0);
		image.setRGB(40, 2, 0x636363);
		final File file = new File(temp.getRoot(), "stipple.png");
		ImageIO.write(image, "png", file);
		// Named relative to art/, the base dir above.
		_stippleMap = new StippleMap(Paths.get("art").toAbsolutePath().relativize(file.toPath()).toString());
	}

	@After
	public void restoreProperties() {
		System.setProperties(_oldProperties);
	}

	@Test
	public void stipplesTileTheMapScaledByStippleScale() {
		// Scale 2 makes a 128 x 8 tile. (1, 0) gives (2, 0) and (130, 0), and (40, 2) gives (80,
		// 4). The next tile row adds 8 to y, and points at y = 12 or x >= 140 are dropped. The
		// list runs by y, then x.
		assertEquals(Arrays.asList(new Point(2, 0), new Point(130, 0), new Point(80, 4), new Point(2, 8), new Point(130, 8)),
				_stippleMap.getStipples(140, 12, 2));
	}

	@Test
	public void splotchesDarkStipplesInTheirColourTurnedTowardTheLightestNeighbour() {
		// White, with a grey band under the stipple at (40,2); the 9 px splotch reaches past the band.
		final BufferedImage source = new BufferedImage(64, 4, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 64; x++)
				source.setRGB(x, y, x >= 38 && x <= 42 ? 0xFF646464 : 0xFFFFFFFF);
		// TYPE_INT_RGB starts black, so the ink splotch is solid black.
		final BufferedImage ink = new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB);
		final Splotcher splotcher = new Splotcher(new Dimension(64, 4), _stippleMap, 1);
		splotcher.addSplotchLibrary(new SketchAssetLibrary(Collections.singletonMap("ink", ink), 1.0f, 1.0f), 0, 255);

		final Rectangle region = new Rectangle(0, 0, 64, 4);
		// Grey 100 blended 45% toward white gives 169.
		assertEquals(169, new Color(splotcher.createSplotchImageSlow(region, source, 0, 255).getRGB(40, 2)).getRed(), 1);
		// A stipple brighter than maxIntensity keeps the source.
		assertEquals(100, new Color(splotcher.createSplotchImageSlow(region, source, 0, 90).getRGB(40, 2)).getRed());
	}
}
