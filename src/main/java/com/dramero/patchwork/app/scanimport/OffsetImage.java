/*
 * Pairs an image with the position of its top-left corner and gives its bounds as a rectangle, or
 * null when there is no image. getCombinedBounds folds the bounds of a group of such images into
 * one enclosing rectangle.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class OffsetImage {

	/**
	 * Skips images without an image and returns null if none has one. combine is applied to the
	 * Rectangle4d created for the first such image, so the input images' offsets are left
	 * untouched.
	 */
	public static <T extends OffsetImage> Rectangle getCombinedBounds(Iterable<T> images) {

		Rectangle4d totalBounds = null;

		for (T image : images) {
			Rectangle4d imageBounds = image.getBounds4d();
			if (imageBounds == null) {
				continue;
			}
			if (totalBounds == null) {
				totalBounds = imageBounds;
			}
			else {
				totalBounds.combine(imageBounds);
			}
		}
		return (totalBounds == null ? null : totalBounds.asAWTRectangle());
	}

	public OffsetImage(BufferedImage image, Point offset) {
		this(image, offset.x, offset.y);
	}
	public OffsetImage(BufferedImage image, int xOffset, int yOffset) {
		this.image = image;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getXOffset() {
		return xOffset;
	}

	public int getYOffset() {
		return yOffset;
	}

	public Point getOffset() {
		return new Point(xOffset, yOffset);
	}

	public Rectangle getBounds() {
		if (image == null) {
			return null;
		}
		return new Rectangle(xOffset, yOffset, image.getWidth(), image.getHeight());
	}

	/**
	 * Builds a new Rectangle4d on each call, which getCombinedBounds relies on when it grows the
	 * first result in place.
	 */
	public Rectangle4d getBounds4d() {
		if (image == null) {
			return null;
		}
		return new Rectangle4d(xOffset, yOffset, image.getWidth(), image.getHeight());
	}

	private final BufferedImage image;
	private final int xOffset;
	private final int yOffset;
}
