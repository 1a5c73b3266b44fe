package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.GridDirection;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumSet;
import java.util.Set;

/**
 * CardBorder is a utility class for {@link CardViewer} that facilitates the
 * painting of the "border" or frame around a card to indicate its current
 * status.
 */
public class CardBorder {
	/**
	 * Create a CardBorder for a given card size.
	 * 
	 * @param size Size of the card component.
	 */
	public CardBorder(Dimension size) {
		this.size = size;
		linkedDirs = EnumSet.noneOf(GridDirection.class);
		progressPainter = new ProgressRectanglePainter();
		progressPainter.setPercentComplete(100);
		progressPainter.setOutlineColor(OUTLINE_COLOR);
	}

	/** Clear the set of linked directions. */
	public void clearLinkedDirs() {
		linkedDirs.clear();
	}

	/**
	 * Add a direction to the set of linked directions.
	 * 
	 * @param dir Direction to add.
	 */
	public void addLinkedDir(GridDirection dir) {
		linkedDirs.add(dir);
	}

	/**
	 * Remove a direction from the set of linked directions.
	 * 
	 * @param dir Direction to remove.
	 */
	public void removeLinkedDir(GridDirection dir) {
		linkedDirs.remove(dir);
	}

	/** Get the current set of linked directions. */
	public Set<GridDirection> getLinkedDirs() {
		return linkedDirs;
	}

	/**
	 * Enable or disable painting of the selection status border highlight.
	 * 
	 * @param showSelection true to show the border highlight for a selected
	 *            card.
	 */
	public void setShowSelection(boolean showSelection) {
		this.showSelection = showSelection;
	}

	/**
	 * Set the selection status of this border.
	 * 
	 * @param selected true if the associated card is selected
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Set the transition percent complete (0-100) for the border.
	 * 
	 * @param percentComplete Value 0.0-100.0 indicating the percentage of this
	 *            transition that is complete.
	 */
	public void setPercentComplete(float percentComplete) {
		// Rounding up means any fraction above 99 counts as complete, so 99.2 switches to the
		// solid border while the painter still gets the raw 99.2.
		this.percentComplete = (float) Math.ceil(percentComplete);
		progressPainter.setPercentComplete(percentComplete);
	}

	/**
	 * Paint the card border to the specified location.
	 * 
	 * @param graphics Graphics2D context with which to paint.
	 * @param location Screen location of the top-left corner of the card.
	 */
	public void paint(Graphics2D graphics, Point location) {
		graphics.setComposite(AlphaComposite.SrcOver);

		// At 100 or more the solid border is drawn; below that the progress painter draws the
		// whole frame instead, with its own outline.
		if (percentComplete >= 100.0f) {
			paintCompleteBorder(graphics, new Rectangle(location.x, location.y,
					size.width, size.height));
		}
		else {
			// The painter gets a rectangle one pixel smaller than the card, so a 100x80 card gives
			// a 99x79 control rectangle whose outline stays inside the card.
			progressPainter.setControlRectangle(new Rectangle(location.x,
					location.y, size.width - 1, size.height - 1));

			// Unlike the complete border, this fill ignores showSelection.
			progressPainter.setFillColor(selected ? SELECTED_COLOR : Color.WHITE);

			// A linked side gets a zero inset, so the frame stays open toward the neighbouring
			// card.
			int north = linkedDirs.contains(GridDirection.NORTH) ? 0 : BORDER_WIDTH;
			int south = linkedDirs.contains(GridDirection.SOUTH) ? 0 : BORDER_WIDTH;
			int west = linkedDirs.contains(GridDirection.WEST) ? 0 : BORDER_WIDTH;
			int east = linkedDirs.contains(GridDirection.EAST) ? 0 : BORDER_WIDTH;

			progressPainter.setInsets(new Insets(north, west, south, east));
			progressPainter.paint(graphics);
		}
	}

	/**
	 * Paint the border surrounding a complete transition.
	 * 
	 * @param graphics Graphics2D context with which to paint.
	 * @param exteriorRect Exterior rectangle of the card.
	 */
	private void paintCompleteBorder(Graphics2D graphics,
	                                 Rectangle exteriorRect) {
		// Selection is shown only if both selected and showSelection are set; otherwise the fill
		// is white.
		Color fillColor = selected && showSelection ? SELECTED_COLOR : Color.WHITE;
		int xMinOut = exteriorRect.x;
		// Max coordinates are inclusive: for x=10 and width 100, xMaxOut is 109.
		int xMaxOut = xMinOut + exteriorRect.width - 1;
		int yMinOut = exteriorRect.y;
		int yMaxOut = yMinOut + exteriorRect.height - 1;

		// Border fill
		graphics.setColor(fillColor);
		// Each unlinked side gets a BORDER_WIDTH strip of fill; linked sides stay open so adjacent
		// cards join.
		if (!linkedDirs.contains(GridDirection.NORTH))
			graphics.fillRect(xMinOut, yMinOut, exteriorRect.width, BORDER_WIDTH);
		if (!linkedDirs.contains(GridDirection.SOUTH))
			graphics.fillRect(xMinOut, yMaxOut - BORDER_WIDTH, exteriorRect.width,
					BORDER_WIDTH);
		if (!linkedDirs.contains(GridDirection.EAST))
			graphics.fillRect(xMaxOut - BORDER_WIDTH, yMinOut, BORDER_WIDTH,
					exteriorRect.height);
		if (!linkedDirs.contains(GridDirection.WEST))
			graphics.fillRect(xMinOut, yMinOut, BORDER_WIDTH, exteriorRect.height);

		// Outer border outline
		graphics.setColor(OUTLINE_COLOR);
		if (!linkedDirs.contains(GridDirection.NORTH))
			graphics.drawLine(xMinOut, yMinOut, xMaxOut, yMinOut);
		if (!linkedDirs.contains(GridDirection.SOUTH))
			graphics.drawLine(xMinOut, yMaxOut, xMaxOut, yMaxOut);
		if (!linkedDirs.contains(GridDirection.EAST))
			graphics.drawLine(xMaxOut, yMinOut, xMaxOut, yMaxOut);
		if (!linkedDirs.contains(GridDirection.WEST))
			graphics.drawLine(xMinOut, yMinOut, xMinOut, yMaxOut);

		// Main rectangle
		int xMinIn = xMinOut;
		int yMinIn = yMinOut;
		int xMaxIn = xMaxOut;
		int yMaxIn = yMaxOut;
		if (!linkedDirs.contains(GridDirection.NORTH))
			yMinIn += BORDER_WIDTH;
		if (!linkedDirs.contains(GridDirection.SOUTH))
			yMaxIn -= BORDER_WIDTH;
		if (!linkedDirs.contains(GridDirection.EAST))
			xMaxIn -= BORDER_WIDTH;
		if (!linkedDirs.contains(GridDirection.WEST))
			xMinIn += BORDER_WIDTH;
		graphics.drawRect(xMinIn, yMinIn, xMaxIn - xMinIn, yMaxIn - yMinIn);

		// Fill in interior corners when two adjacent sides are linked
		graphics.setColor(fillColor);
		// Corner pieces are drawn only when two adjacent sides are both linked; NORTH with EAST
		// takes precedence over NORTH with WEST, and likewise for SOUTH.
		if (linkedDirs.contains(GridDirection.NORTH)) {
			if (linkedDirs.contains(GridDirection.EAST)) {
				// The "+ 1" lines the square up with the inclusive xMaxOut, so it covers columns
				// xMaxOut-6 to xMaxOut.
				Rectangle cornerRect = new Rectangle(xMaxOut - BORDER_WIDTH + 1,
						yMinOut, BORDER_WIDTH, BORDER_WIDTH);
				graphics.fillRect(cornerRect.x, cornerRect.y, cornerRect.width,
						cornerRect.height);
				graphics.setColor(OUTLINE_COLOR);
				// A one-pixel line that marks only the outer corner point.
				graphics.drawLine(xMaxOut, yMinOut, xMaxOut, yMinOut); // Unclosed
																							 // vertex
				graphics.drawLine(cornerRect.x, cornerRect.y + cornerRect.height,
						cornerRect.x + cornerRect.width, cornerRect.y
								+ cornerRect.height);
				graphics.drawLine(cornerRect.x, cornerRect.y, cornerRect.x, cornerRect.y
						+ cornerRect.height);
			}
			else if (linkedDirs.contains(GridDirection.WEST)) {
				Rectangle cornerRect = new Rectangle(xMinOut, yMinOut, BORDER_WIDTH,
						BORDER_WIDTH);
				graphics.fillRect(cornerRect.x, cornerRect.y, cornerRect.width,
						cornerRect.height);
				graphics.setColor(OUTLINE_COLOR);
				graphics.drawLine(xMinOut, yMinOut, xMinOut, yMinOut); // Unclosed
																							 // vertex
				graphics.drawLine(cornerRect.x, cornerRect.y + cornerRect.height,
						cornerRect.x + cornerRect.width, cornerRect.y
								+ cornerRect.height);
				graphics.drawLine(cornerRect.x + cornerRect.width, cornerRect.y,
						cornerRect.x + cornerRect.width, cornerRect.y
								+ cornerRect.height);
			}
		}
		if (linkedDirs.contains(GridDirection.SOUTH)) {
			if (linkedDirs.contains(GridDirection.EAST)) {
				Rectangle cornerRect = new Rectangle(xMaxOut - BORDER_WIDTH + 1,
						yMaxOut - BORDER_WIDTH + 1, BORDER_WIDTH, BORDER_WIDTH);
				graphics.fillRect(cornerRect.x, cornerRect.y, cornerRect.width,
						cornerRect.height);
				graphics.setColor(OUTLINE_COLOR);
				graphics.drawLine(xMaxOut, yMaxOut, xMaxOut, yMaxOut); // Unclosed
																							 // vertex
				graphics.drawLine(cornerRect.x, cornerRect.y, cornerRect.x
						+ cornerRect.width, cornerRect.y);
				graphics.drawLine(cornerRect.x, cornerRect.y, cornerRect.x, cornerRect.y
						+ cornerRect.height);
			}
			else if (linkedDirs.contains(GridDirection.WEST)) {
				// This piece is one pixel taller than the other corners and starts at yMaxOut -
				// BORDER_WIDTH, without the "+ 1" used on the east side.
				Rectangle cornerRect = new Rectangle(xMinOut, yMaxOut - BORDER_WIDTH,
						BORDER_WIDTH, BORDER_WIDTH + 1);
				graphics.fillRect(cornerRect.x, cornerRect.y, cornerRect.width,
						cornerRect.height);
				graphics.setColor(OUTLINE_COLOR);
				graphics.drawLine(xMinOut, yMaxOut, xMinOut, yMaxOut); // Unclosed
																							 // vertex
				graphics.drawLine(cornerRect.x, cornerRect.y, cornerRect.x
						+ cornerRect.width, cornerRect.y);
				graphics.drawLine(cornerRect.x + cornerRect.width, cornerRect.y,
						cornerRect.x + cornerRect.width, cornerRect.y
								+ cornerRect.height);
			}
		}
	}

	private boolean showSelection = true;
	private final ProgressRectanglePainter progressPainter;
	private final Dimension size;
	private boolean selected;
	private final Set<GridDirection> linkedDirs;
	private float percentComplete = 100.0f;

	/**
	 * Used by both paint paths, so they draw frames of the same thickness.
	 */
	private static final int BORDER_WIDTH = 7;
	private static final Color SELECTED_COLOR = new Color(225, 245, 255);
	private static final Color OUTLINE_COLOR = Color.GRAY;
}
