/*
 * Displays a stack of image layers as one picture, centred in the panel over a transparent, white
 * or checkerboard background. The layers are merged into one composite image, placed at the
 * top-left of all layer positions and cached until the layers or the composite background colour
 * change. Mutators clear that cache and then either repaint at once or, when auto redraw is off,
 * only set a flag that callers can check. paintToImage reuses the same drawing path to render into
 * an off-screen image.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ImagePanel extends JPanel {

	/**
	 * A layer is an image at an offset, plus the composite rule used when it is drawn onto the
	 * layers below it.
	 */
	public static class ImagePanelLayer extends OffsetImage {

		public ImagePanelLayer(BufferedImage image, int xOffset, int yOffset, AlphaComposite alphaComposite) {
			super(image, xOffset, yOffset);
			this.alphaComposite = alphaComposite;
		}

		AlphaComposite getAlphaComposite() {
			return alphaComposite;
		}

		private final AlphaComposite alphaComposite;
	}

	public ImagePanel() {
		super();
		layers = new ArrayList<ImagePanelLayer>();
		setOpaque(true);
	}

	/**
	 * The base image is the first layer; layers added later do not change it.
	 */
	public BufferedImage getImage() {
		if (layers.isEmpty()) {
			return null;
		}
		return layers.get(0).getImage();
	}

	/**
	 * Centres the frame size or, when none is set, the largest layer size ignoring offsets. It
	 * clamps at 0 so a picture larger than the panel starts at the edge. Example: a panel 500 wide
	 * with a 300-wide image gives x = 100, and a panel 200 wide gives -50, clamped to 0.
	 */
	public Point getOrigin() {

		if (layers.isEmpty()) {
			return new Point(0, 0);
		}

		Dimension size = (frameSize != null ? frameSize : getCombinedImageSize(false));

		int x = (getWidth() - size.width) / 2;
		x = Math.max(x, 0);
		int y = (getHeight() - size.height) / 2;
		y = Math.max(y, 0);
		return new Point(x, y);
	}

	public void setImage(BufferedImage image) {
		setImages(Collections.singletonList(image));
	}

	public void setImages(BufferedImage... images) {
		setImages(Arrays.asList(images));
	}

	/**
	 * Replaces all layers, each at 0,0 with SrcOver. A null image becomes a layer with no image,
	 * which compositing and sizing skip. The revalidate call lets an enclosing layout pick up the
	 * new preferred size.
	 */
	public void setImages(Iterable<BufferedImage> images) {
		layers.clear();
		for (BufferedImage image : images) {
			layers.add(new ImagePanelLayer(image, 0, 0, AlphaComposite.SrcOver));
		}
		compositeCache = null;
		setRedrawNeeded();
		revalidate();
	}

	/**
	 * Unlike setImages this does not revalidate, and with repaint false it neither repaints nor
	 * sets the redraw flag, so several layers can be added before one repainting call.
	 */
	public void addImage(BufferedImage image, int xOffset, int yOffset, boolean repaint) {
		layers.add(new ImagePanelLayer(image, xOffset, yOffset, AlphaComposite.SrcOver));
		compositeCache = null;
		if (repaint) {
			setRedrawNeeded();
		}
	}

	public void addImage(BufferedImage image, int xOffset, int yOffset, AlphaComposite alphaComposite, boolean repaint) {
		layers.add(new ImagePanelLayer(image, xOffset, yOffset, alphaComposite));
		compositeCache = null;
		if (repaint) {
			setRedrawNeeded();
		}
	}

	/**
	 * Copies the given layers into this panel's own list, so later changes to the caller's list do
	 * not affect it.
	 */
	public void setLayers(List<ImagePanelLayer> layers) {
		this.layers.clear();
		this.layers.addAll(layers);
		compositeCache = null;
		setRedrawNeeded();
	}

	public void clear() {
		layers.clear();
		compositeCache = null;
		setRedrawNeeded();
		revalidate();
	}

	public void setFrameSize(Dimension frameSize) {
		this.frameSize = frameSize;
		setRedrawNeeded();
		revalidate();
	}

	public boolean isDrawCheckerBoard() {
		return drawCheckerBoard;
	}

	/**
	 * Takes effect only while fillBackground is true, and needs no cache reset because paint draws
	 * the checkerboard directly, outside the composite.
	 */
	public void setDrawCheckerBoard(boolean showCheckerBoard) {
		drawCheckerBoard = showCheckerBoard;
	}

	public boolean isFillBackground() {
		return fillBackground;
	}

	public void setFillBackground(boolean fillBackground) {
		this.fillBackground = fillBackground;
		compositeCache = null;
	}

	public boolean isDrawBorder() {
		return drawBorder;
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
	}

	public Color getCompositeBackgroundColor() {
		return compositeBackgroundColor;
	}

	/**
	 * Clears the cache because this colour is baked into the cached composite.
	 */
	public void setCompositeBackgroundColor(Color compositeBackgroundColor) {
		this.compositeBackgroundColor = compositeBackgroundColor;
		compositeCache = null;
	}

	/**
	 * Renders into an ARGB image as large as the layers including offsets; translating by the
	 * negative origin cancels the centring so the picture starts at 0,0. With imagesOnly the panel
	 * background is skipped, and includeBackground controls whether the composite colour is
	 * filled. Returns null when no layer has an image.
	 */
	public BufferedImage paintToImage(boolean imagesOnly, boolean includeBackground) {

		Dimension size = getCombinedImageSize(true);

		if (size.height == 0 && size.width == 0) {
			return null;
		}
		
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		Point origin = getOrigin();
		g.translate(-origin.x, -origin.y);

		if (imagesOnly) {
			paintImages(g, includeBackground);
		}
		else {
			paint(g);
		}

		g.dispose();
		return image;
	}

	public boolean isAutoRedraw() {
		return autoRedraw;
	}

	public void setAutoRedraw(boolean autoRedraw) {
		this.autoRedraw = autoRedraw;
	}

	public boolean isRedrawNeeded() {
		return redrawNeeded;
	}

	@Override
	public Dimension getPreferredSize() {
		return getCombinedImageSize(true);
	}

	@Override
	public void paint(Graphics g) {
		// With fillBackground off, the panel is filled with fully transparent black; otherwise it
		// gets plain white or a 16-pixel checkerboard of white and very light gray.
		if (!fillBackground) {
			g.setColor(CLEAR);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		else {
			if (drawCheckerBoard) {
				ImageUtils.paintCheckerboard(g, new Rectangle(0, 0, getWidth(), getHeight()), 16, 16, Color.WHITE, VERY_LIGHT_GRAY);
			}
			else {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
		
		paintImages((Graphics2D)g, true);
		clearRedrawNeeded();
	}

	private void redraw() {
		repaint();
		clearRedrawNeeded();
	}

	/**
	 * With auto redraw off, changes only set redrawNeeded, which callers can read through
	 * isRedrawNeeded; the next paint clears it.
	 */
	private void setRedrawNeeded() {
		if (isAutoRedraw()) {
			redraw();
		}
		else {
			redrawNeeded = true;
		}
	}

	private void clearRedrawNeeded() {
		redrawNeeded = false;
	}

	private void paintImages(Graphics2D g, boolean includeBackground) {

		// The composite is drawn at the origin plus its own offset, which is the top-left corner
		// of all layers.
		Point origin = getOrigin();
		OffsetImage composite = getCompositeImage(includeBackground);

		if (composite != null) {
			g.drawImage(composite.getImage(), origin.x + composite.getXOffset(), origin.y + composite.getYOffset(), null);
		}

		// The blue border sits just outside the frame, or outside the layer size without offsets,
		// and is skipped when no layer has an image.
		Dimension borderSize = getCombinedImageSize(false);

		if (drawBorder && borderSize.width > 0 && borderSize.height > 0) {
			g.setColor(Color.BLUE);
			if (frameSize != null) {
				g.drawRect(origin.x - 1, origin.y - 1, frameSize.width + 2, frameSize.height + 2);
			}
			else {
				g.drawRect(origin.x - 1, origin.y - 1, borderSize.width + 2, borderSize.height + 2);
			}
		}
	}

	private OffsetImage getCompositeImage(boolean includeBackground) {

		// Only calls that include the background read the cache; calls without it rebuild the
		// composite each time.
		if (includeBackground && compositeCache != null) {
			return compositeCache;
		}

		// The union of every layer that has an image, so its corner can be at a negative or
		// positive offset.
		Rectangle totalBounds = OffsetImage.getCombinedBounds(layers);

		if (totalBounds == null || totalBounds.width == 0 || totalBounds.height == 0) {
			return null;
		}

		BufferedImage resultImage = new BufferedImage(totalBounds.width, totalBounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resultImage.createGraphics();

		if (includeBackground && compositeBackgroundColor != null) {
			g.setColor(compositeBackgroundColor);
			g.fillRect(0, 0, resultImage.getWidth(), resultImage.getHeight());
		}

		for (ImagePanelLayer layer : layers) {

			BufferedImage image = layer.getImage();

			if (image != null) {
				g.setComposite(layer.getAlphaComposite());
				// Shifts each layer so the corner of the bounds maps to pixel 0,0. Example: layers
				// at x = -10 and x = 5 give bounds x = -10 and are drawn at 0 and 15.
				int xOffset = layer.getXOffset() - totalBounds.x;
				int yOffset = layer.getYOffset() - totalBounds.y;
				g.drawImage(layer.getImage(), xOffset, yOffset, null);
			}
		}

		g.dispose();
		// The composite keeps the corner of the bounds as its offset, so paintImages can put it
		// back in layer coordinates.
		compositeCache = new OffsetImage(resultImage, totalBounds.x, totalBounds.y);
		return compositeCache;
	}

	/**
	 * Takes the maximum on each axis, not a union; with offsets, each layer counts as its size
	 * plus the absolute offset. Example: a 100x50 image at offset (-20, 10) gives 120x60.
	 */
	private Dimension getCombinedImageSize(boolean includeOffset) {
		int maxWidth = 0, maxHeight = 0;
		for (ImagePanelLayer layer : layers) {
			BufferedImage image = layer.getImage();
			if (image != null) {
				int adjustedWidth = image.getWidth();
				int adjustedHeight = image.getHeight();
				if (includeOffset) {
					adjustedWidth += Math.abs(layer.getXOffset());
					adjustedHeight += Math.abs(layer.getYOffset());
				}
				maxWidth = Math.max(maxWidth, adjustedWidth);
				maxHeight = Math.max(maxHeight, adjustedHeight);
			}
		}
		return new Dimension(maxWidth, maxHeight);
	}

	private final List<ImagePanelLayer> layers;

	private Dimension frameSize;
	private boolean fillBackground = true;
	private boolean drawCheckerBoard;
	private boolean drawBorder = true;
	private Color compositeBackgroundColor;
	/**
	 * Null after any change to the layers or the composite colour, and rebuilt on the next paint.
	 */
	private OffsetImage compositeCache;
	private boolean autoRedraw = true;
	private boolean redrawNeeded = true;

	private static final Color VERY_LIGHT_GRAY = new Color(245,245,245);
	private static final Color CLEAR = new Color(0,0,0,0);
}
