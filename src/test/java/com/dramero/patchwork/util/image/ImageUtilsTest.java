/*
 * Checks ImageUtils pixel operations on small hand-built images: finding the visible bounds,
 * flood-filling the exterior, trimming a border colour, turning intensity into alpha, and masking.
 * Most tests also check whether a method returns a new image or changes its argument.
 */
package com.dramero.patchwork.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageUtilsTest {

	/**
	 * Colours are packed ARGB ints with full alpha.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	private static final int RED = 0xFFFF0000;
	private static final int BLUE = 0xFF0000FF;

	@Test
	public void visibleRegionBoundsNonClearPixels() {
		final BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		// A fully clear image gives an empty region.
		assertEquals(0, ImageUtils.getVisibleRegion(image).width);
		// Even alpha 1 counts as visible; with (5,4) the bounds span x 2..5 and y 3..4, giving
		// width 4 and height 2.
		image.setRGB(2, 3, 0x01000000);
		image.setRGB(5, 4, BLUE);
		assertEquals(new Rectangle(2, 3, 4, 2), ImageUtils.getVisibleRegion(image));
	}

	@Test
	public void fillExteriorFillsOnlyTheRegionConnectedToTheEdge() {
		// White, with a black ring from (2,2) to (6,6) enclosing white, and a near-white pixel
		// outside the ring.
		final BufferedImage image = filled(9, 9, WHITE);
		for (int i = 2; i <= 6; ++i) {
			image.setRGB(i, 2, BLACK);
			image.setRGB(i, 6, BLACK);
			image.setRGB(2, i, BLACK);
			image.setRGB(6, i, BLACK);
		}
		image.setRGB(8, 4, 0xFFFAFAFA);
		// The near-white pixel at (8,4) is 5 below white in each channel and is filled under the
		// argument 10.
		final BufferedImage result = ImageUtils.fillExterior(image, Color.RED, 10, 0);
		assertEquals(RED, result.getRGB(0, 0));
		assertEquals(RED, result.getRGB(8, 4));
		assertEquals(RED, result.getRGB(1, 4));
		// The ring and the white inside it are not connected to the edge, so they keep their
		// colours.
		assertEquals(BLACK, result.getRGB(2, 4));
		assertEquals(WHITE, result.getRGB(4, 4));
		// The source keeps white, so fillExterior returns a new image.
		assertEquals(WHITE, image.getRGB(0, 0));
	}

	@Test
	public void fillExteriorPadsWithBorderAndSparesShapeTouchingTheEdge() {
		// An opaque shape filling its bounds except a clear corner, as RenderShape passes it.
		final BufferedImage image = filled(4, 4, BLUE);
		image.setRGB(0, 0, 0);
		// The last argument pads 2 px on each side: 4 + 2 * 2 = 8.
		final BufferedImage result = ImageUtils.fillExterior(image, Color.RED, 0, 2);
		assertEquals(8, result.getWidth());
		assertEquals(8, result.getHeight());
		assertEquals(RED, result.getRGB(0, 7));
		// The clear corner (0,0) moves to (2,2); it touches the padding, so it is filled.
		assertEquals(RED, result.getRGB(2, 2));
		// (3,2) is the original (1,0), which is opaque and therefore kept.
		assertEquals(BLUE, result.getRGB(3, 2));
		assertEquals(BLUE, result.getRGB(5, 5));
		assertEquals(RED, result.getRGB(6, 5));
	}

	@Test
	public void trimColorRemovesMatchingBorderLinesWithinTolerance() {
		// 6x5: black top row and near-black left column; the right column is black except one
		// pixel, so it stays.
		final BufferedImage image = filled(6, 5, WHITE);
		for (int x = 0; x < 6; ++x)
			image.setRGB(x, 0, BLACK);
		for (int y = 0; y < 5; ++y) {
			image.setRGB(0, y, 0xFF141414);
			image.setRGB(5, y, BLACK);
		}
		image.setRGB(5, 3, WHITE);
		image.setRGB(1, 1, BLUE);
		// Tone 0x14 = 20 lies within 25 of black, so the left column is trimmed with the top row;
		// the width becomes 6 - 1 = 5 and the height 5 - 1 = 4.
		final BufferedImage result = ImageUtils.trimColor(image, Color.BLACK, 25);
		assertEquals(5, result.getWidth());
		assertEquals(4, result.getHeight());
		// The pixel at (1,1) moves to (0,0) once one column and one row are cut.
		assertEquals(BLUE, result.getRGB(0, 0));
		assertEquals(WHITE, result.getRGB(4, 2));
	}

	@Test
	public void trimColorTrimsTheNearBlackBorderOfAOneChannelImage() {
		// A grey scan as ImageIO reads a one-channel JPEG: white inside a 2 px border of tone 8.
		final BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 6; ++y)
			for (int x = 0; x < 8; ++x)
				image.getRaster().setSample(x, y, 0, x < 2 || x > 5 || y < 2 || y > 3 ? 8 : 255);
		// Tone 8 is within 25 of black, so 2 px come off each side: 8 - 4 = 4 wide and 6 - 4 = 2
		// high.
		final BufferedImage result = ImageUtils.trimColor(image, Color.BLACK, 25);
		assertEquals(4, result.getWidth());
		assertEquals(2, result.getHeight());
	}

	@Test
	public void intensityToAlphaMapsTheRangeInPlace() {
		final BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, WHITE);
		image.setRGB(1, 0, 0xFF808080);
		image.setRGB(2, 0, 0xFF0000FF);
		// The filter's default range is inverted: white clear, black opaque; colours are kept.
		assertSame(image, ImageUtils.intensityToAlpha(image, 0xff, 0x00));
		assertEquals(0x00FFFFFF, image.getRGB(0, 0));
		assertEquals(0x7F808080, image.getRGB(1, 0));
		assertEquals(0xAA0000FF, image.getRGB(2, 0));
		// Intensities outside a normal range are clamped.
		ImageUtils.intensityToAlpha(image, 100, 200);
		assertEquals(0xFF, image.getRGB(0, 0) >>> 24);
		assertEquals(0x47, image.getRGB(1, 0) >>> 24);
		assertEquals(0x00, image.getRGB(2, 0) >>> 24);
	}

	@Test
	public void maskKeepsPixelsWithinBiasOfTheVisibleMask() {
		final BufferedImage image = filled(7, 7, BLUE);
		final BufferedImage mask = new BufferedImage(7, 7, BufferedImage.TYPE_INT_ARGB);
		mask.setRGB(3, 3, 0x10FFFFFF);
		// Only (3,3) is visible in the mask; with bias 1, pixels up to one step away, diagonals
		// included, keep their colour and the rest become 0.
		final BufferedImage result = ImageUtils.mask(image, mask, 1);
		assertEquals(BLUE, result.getRGB(3, 3));
		assertEquals(BLUE, result.getRGB(2, 2));
		assertEquals(BLUE, result.getRGB(4, 3));
		assertEquals(0, result.getRGB(1, 3));
		assertEquals(0, result.getRGB(3, 5));
		// The source is unchanged, so mask returns a new image.
		assertEquals(BLUE, image.getRGB(0, 0));
	}

	/**
	 * Returns a TYPE_INT_ARGB image with every pixel set to argb.
	 */
	private static BufferedImage filled(final int width, final int height, final int argb) {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; ++y)
			for (int x = 0; x < width; ++x)
				image.setRGB(x, y, argb);
		return image;
	}
}
