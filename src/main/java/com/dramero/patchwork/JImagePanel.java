/*
 * Paints a single image at a fixed pixel offset on a Swing panel that asks for just enough room to
 * show it whole.
 */
package com.dramero.patchwork;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Paints one image at a fixed offset over the panel's background.
 */
public class JImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final BufferedImage image;
	private final int x;
	private final int y;
	
	public JImagePanel(final BufferedImage image, final int x, final int y) {
		this.image = image;
		this.x = x;
		this.y = y;
		// The offset adds to the image size, e.g. a 100x50 image at (10, 5) asks for 110x55.
		setPreferredSize(new Dimension(x + image.getWidth(), y + image.getHeight()));
	}
	
	@Override
	protected void paintComponent(final Graphics g) {
		// The panel's own background is painted first, then the image on top of it.
		super.paintComponent(g);
		g.drawImage(image, x, y, null);
	}
}
