/*
 * Prints a list of image IDs as pages of rows, each row normally showing a card image on the left
 * and a faded grey trace of it on the right, with crosses marking alignment points. The
 * constructor splits the IDs into pages once. Each `print` call then fetches each ID's base image
 * from the shared `RenderControl` instance and places it in cells sized from the page's imageable
 * area. An image whose width and height are both twice the card size is drawn only as a single
 * trace at double size.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayerImagePrintable implements Printable {
	/**
	 * Fraction of the cell height used as the inset on every side of a cell. It is mutable and
	 * static, so a change affects every later print.
	 */
	public static float CELL_MARGIN = 0.02f;
	/**
	 * Multiplier applied to each pixel's alpha when the trace copy is made.
	 */
	public static float TRACE_ALPHA = 0.3f;

	private final List<List<Object>> pages;
	private final RenderControl renderControl = RenderControl.getInstance();
	private final int imagesPerPage;
	private final Map<Object, RenderImage> lineImageCache;

	public LayerImagePrintable(List<Object> imageIDs, int imagesPerPage) {
        this.pages = new ArrayList<>();
		this.imagesPerPage = imagesPerPage;
		this.lineImageCache = new HashMap<>();

		List<Object> page = new ArrayList<>();
		int i = 0;
		for (Object imageID: imageIDs) {
			// Starts a new page before every imagesPerPage-th ID; with 3 per page, 7 IDs give
			// pages of 3, 3 and 1. imagesPerPage must be positive, since zero makes the modulo
			// throw ArithmeticException on the first ID.
			if (i % imagesPerPage == 0 && !page.isEmpty()) {
			    pages.add(page);
				page = new ArrayList<>();
            }
			page.add(imageID);
			i++;
		}
		if (!page.isEmpty()) {
		    pages.add(page);
        }
    }

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Returning 1, the value of `NO_SUCH_PAGE`, tells the print system there are no more
		// pages.
		if (pageIndex >= pages.size()) {
			return 1;
		}
		Graphics2D g2d = (Graphics2D) graphics;
		// Moves the origin to the imageable corner so all later coordinates are page-relative.
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		// Lay out page cells
		Dimension pageDimension = new Dimension((int)pageFormat.getImageableWidth(), (int)pageFormat.getImageableHeight());
		// Two columns, and one row per image slot. An imageable area of 500x700 with 3 per page
		// gives 250x233 cells.
		Dimension cellDimension = new Dimension(pageDimension.width / 2, pageDimension.height / imagesPerPage);
		// For 233-high cells this is 4, giving a left rectangle of 242x225 and an imageSize of
		// 225.
		int margin = (int)(CELL_MARGIN * cellDimension.height);
		List<Object> page = pages.get(pageIndex);
		int row = 0;

		// Draw images
		for (Object imageID : page) {
		    RenderImage layerRenderImage = null;
		    RenderImage fullRenderImage = null;
			int rowY = cellDimension.height * row;
			Rectangle leftCellRect = new Rectangle(
			    margin,
                rowY + margin,
				cellDimension.width - margin * 2,
				cellDimension.height - margin * 2);
			int imageSize = Math.min(leftCellRect.width, leftCellRect.height);

			// Fetch render images
			try {
                // A failed fetch is only logged. Its row stays blank, but the row counter still
                // advances.
                layerRenderImage = renderControl.getRenderImage(imageID, RenderControl.RenderCondition.NEVER);
                fullRenderImage = renderControl.getRenderImage(imageID, RenderControl.RenderCondition.NEVER);
            } catch (Exception e) {
			    e.printStackTrace();
            }

			if (layerRenderImage != null && fullRenderImage != null) {
				BufferedImage layerImage = layerRenderImage.getBaseImage();
				BufferedImage fullImage = fullRenderImage.getBaseImage();
				boolean isDoubleSize = layerImage != null && isDoubleSize(layerImage);

				if (layerImage != null && fullImage != null) {
					if (!isDoubleSize) {
						// The left image uses 90% of the square, for example 202 of 225. The grey
						// frame sits 2 pixels outside it.
						int reducedSize = (int)(imageSize * 0.9);
						fullImage = ImageUtils.scale(fullImage, reducedSize, reducedSize);
						graphics.drawImage(fullImage, leftCellRect.x, leftCellRect.y, null);
						graphics.setColor(Color.GRAY);
						graphics.drawRect(leftCellRect.x - 2, leftCellRect.y - 2, reducedSize + 4, reducedSize + 4);
						graphics.setColor(Color.BLUE);
						graphics.drawString(imageID.toString(), leftCellRect.x + 3, leftCellRect.y + leftCellRect.height - 3);
					}
					// Fades a copy of the base image, so a later print of the same page starts
					// again from the unfaded image.
					layerImage = ImageUtils.copy(layerImage);
					fade(layerImage, TRACE_ALPHA);
					if (isDoubleSize) {
						layerImage = ImageUtils.scale(layerImage, imageSize * 2, imageSize * 2);
						graphics.drawImage(layerImage, leftCellRect.x, leftCellRect.y, null);
						// The double-size trace spans both columns, so crosses mark its right,
						// bottom and corner edges.
						drawCross(graphics, new Point(leftCellRect.x + imageSize * 2, leftCellRect.y + imageSize), 5); // Middle of right edge
						drawCross(graphics, new Point(leftCellRect.x + imageSize, leftCellRect.y + imageSize * 2), 5); // Middle of bottom edge
						drawCross(graphics, new Point(leftCellRect.x + imageSize * 2, leftCellRect.y + imageSize * 2), 5); // Bottom right
					} else {
						Rectangle rightCellRect = new Rectangle(
							leftCellRect.x + cellDimension.width,
							leftCellRect.y,
							leftCellRect.width,
							leftCellRect.height);
						layerImage = ImageUtils.scale(layerImage, imageSize, imageSize);
						graphics.drawImage(layerImage, rightCellRect.x, rightCellRect.y, null);
						// These crosses sit on the column boundary at the row's top and bottom
						// edges.
						Point topLeft = new Point(cellDimension.width, rowY);
						Point bottomLeft = new Point(cellDimension.width, rowY + cellDimension.height);
						drawCross(graphics, topLeft, 5);
						drawCross(graphics, bottomLeft, 5);
					}
					graphics.setColor(Color.BLUE);
				}
			}
			row += 1;
		}

		return Printable.PAGE_EXISTS;
	}

	private boolean isDoubleSize(BufferedImage image) {
		return image.getWidth() == 2 * Card.CARD_SIZE && image.getHeight() == 2 * Card.CARD_SIZE;
	}

	private void drawCross(Graphics graphics, Point center, int radius) {
		graphics.drawLine(center.x - radius, center.y, center.x + radius, center.y);
		graphics.drawLine(center.x, center.y - radius, center.x, center.y + radius);
	}

	private void fade(BufferedImage image, float mult) {
		for (int x = 0, n = image.getWidth(); x < n; x++) {
			for (int y = 0, m = image.getHeight(); y < m; y++) {
				int color = image.getRGB(x, y);
				int alpha = ColorUtils.getComponent(color, ColorComponent.ALPHA);
				int tone = ColorUtils.getIntensity(color);
				// Produces a grey pixel of its own intensity, with alpha scaled and truncated, so
				// full alpha 255 times 0.3 becomes 76.
				color = ColorUtils.toIntARGB((int)(mult * alpha), tone, tone, tone);
				image.setRGB(x, y, color);
			}
		}
	}
}
