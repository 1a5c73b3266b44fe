/*
 * Shows a base image with a second image drawn on top of it, stretched to the base image's width
 * and height so the two line up. Setting either image rescales the overlay, and paint draws it
 * after the superclass has painted the base.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

@SuppressWarnings("serial")
public class AlignmentImagePanel extends ImagePanel {
	public BufferedImage getOverLayImage() {
		return overlayImage;
	}

	public void setOverLayImage(BufferedImage overLayImage) {
		this.overlayImage = overLayImage;
		updateOverlay();
		repaint();
	}

	@Override
	public void setImage(BufferedImage image) {
		super.setImage(image);
		updateOverlay();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (overlayScaledImage != null) {
			// Drawn where super.paint placed the image, which is centred in the panel.
			g.drawImage(overlayScaledImage, getOrigin().x, getOrigin().y, null);
		}
	}

	/**
	 * Runs from both setters and returns early until both images exist, so the base and overlay
	 * can be set in either order.
	 */
	private void updateOverlay() {
		if (overlayImage == null) {
			return;
		}
		BufferedImage image = getImage();
		if (image == null) {
			return;
		}
		overlayScaledImage = ImageUtils.scale(overlayImage, image.getWidth(), image.getHeight());
	}

	private BufferedImage overlayImage;
	private BufferedImage overlayScaledImage;
}
