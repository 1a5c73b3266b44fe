package com.dramero.patchwork.animation;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpriteSheetTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void framesFollowTheirFileNumbers() throws Exception {
		// Frame i has its one pixel at x = i; file systems list names in their own order.
		for (int i = 0; i < 8; ++i) {
			final BufferedImage frame = new BufferedImage(8, 1, BufferedImage.TYPE_INT_ARGB);
			frame.setRGB(i, 0, 0xFF000000);
			// Three-digit numbers after the prefix, created in order but listed in whatever order
			// the file system gives.
			ImageIO.write(frame, "png", temp.newFile(String.format("runFL%03d.png", i)));
		}
		final SpriteSheet sheet = new SpriteSheet("runFL", temp.getRoot(), 300, 0);
		assertEquals(8, sheet.getFrameCount());
		for (int i = 0; i < 8; ++i) {
			// Bounds are where the pixel lies, so x = i proves file i became frame i.
			assertEquals(i, sheet.getFrameBounds(i).x);
		}
	}

	@Test
	public void frameBoundsEditedInPlaceAreKept() throws Exception {
		final BufferedImage frame = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		frame.setRGB(1, 2, 0xFF000000);
		// Three copies of one image, so a change to frame 0's bounds must not reach the others.
		final SpriteSheet sheet = new SpriteSheet("hop", new ArrayList<BufferedImage>(Collections.nCopies(3, frame)), 0);
		final List<Rectangle> bounds = sheet.getFrameBounds();
		// The edited list is set back; the count must stay 3 and only frame 0 changes.
		bounds.set(0, new Rectangle(2, 2, 1, 1));
		sheet.setFrameBounds(bounds);
		assertEquals(3, sheet.getFrameCount());
		assertEquals(new Rectangle(2, 2, 1, 1), sheet.getFrameBounds(0));
	}

	@Test
	public void printLaysOutWholeRowsOfCellsPageByPage() throws Exception {
		// 15 black 100x200 frames, padding 3: 106x206 cells, 7 columns, 3 rows; a letter page
		// takes 2 rows, scaled by 428 / 742 into the box 20 px inside the imageable area (72, 72).
		final BufferedImage black = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = black.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 100, 200);
		g.dispose();
		final SpriteSheet sheet = new SpriteSheet("walkTR", new ArrayList<BufferedImage>(Collections.nCopies(15, black)), 3);
		// 15 frames in 7 columns fill 3 rows; at 2 rows a page that makes 2 pages, the second
		// holding only frame 14.
		assertEquals(2, sheet.getNumberOfPages());

		final List<BufferedImage> pages = new ArrayList<BufferedImage>();
		for (int page = 0; page < 3; ++page) {
			final PageFormat format = sheet.getPageFormat(page);
			// One image pixel per page point, so pixel coordinates match the page layout.
			final BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D pageGraphics = image.createGraphics();
			pageGraphics.setColor(Color.WHITE);
			pageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			final int result = sheet.getPrintable(page).print(pageGraphics, format, page);
			// A page index past the last must answer NO_SUCH_PAGE.
			assertEquals(page < 2 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE, result);
			pages.add(image);
		}
		// Cell centres of columns 0, 1 and 6 in the first row of a page: x 122, 184 and 489, y 151.
		// The trace prints grey: black at 0.4 alpha over white.
		assertEquals(0x99, pages.get(0).getRGB(489, 151) & 0xFF);
		// 0x99 is 255 × 0.6 = 153; 119 px down is the next row, 206 × 428 / 742 ≈ 118.8.
		assertEquals(0x99, pages.get(0).getRGB(489, 151 + 119) & 0xFF);
		assertEquals(0x99, pages.get(1).getRGB(122, 151) & 0xFF);
		// Past frame 14 the cells are empty and stay white.
		assertEquals(0xFF, pages.get(1).getRGB(184, 151) & 0xFF);
		assertEquals(0xFF, pages.get(1).getRGB(122, 151 + 119) & 0xFF);
	}
}
