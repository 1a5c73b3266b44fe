package com.dramero.patchwork.app.icon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Placeholder drawn in place of an icon that could not be found: a red X in a grey frame, the
 * size of the silk icons.
 */
public class BrokenIcon implements Icon {

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		final Color oldColor = g.getColor();
		g.setColor(Color.GRAY);
		// drawRect covers width + 1 pixels, so SIZE - 1 keeps the frame inside the 16x16 icon.
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
		g.setColor(Color.RED);
		g.drawLine(x + 3, y + 3, x + SIZE - 4, y + SIZE - 4);
		g.drawLine(x + 3, y + SIZE - 4, x + SIZE - 4, y + 3);
		// Restores the caller's colour so the Graphics is left as it was passed in.
		g.setColor(oldColor);
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}

	private static final int SIZE = 16;
}
