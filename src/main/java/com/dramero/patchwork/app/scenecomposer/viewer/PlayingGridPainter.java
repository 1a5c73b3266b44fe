/*
 * Paints the playing grid behind the components placed by PlayingGridLayout, taking every
 * rectangle from that layout so drawing and placement agree. A single fraction drives an intro
 * animation: it is mapped through the optional interpolation function, then blends the grid
 * background from white, grows the inner lines in a staggered order, and sets the border painter's
 * progress. In edit mode it also draws an insert arrow on the selected grid cell or shelf slot and
 * a delete cross beside each cell. The selection is either a grid cell or a shelf slot; setting
 * one clears the other.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.InterpolationFunction;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

public class PlayingGridPainter
{
	public PlayingGridPainter(final PlayingGridLayout layout, final Container container, final boolean editMode)
	{
		super();

		this.layout = layout;
		this.container = container;
		this.editMode = editMode;

		borderPainter = new ProgressRectanglePainter();

		selectedGridCoords = new GridCoords(0, 0);

		// setFractionComplete forwards to borderPainter, so it must run after that painter is
		// created. The initial selection is the top-left cell, which shows its insert arrow in
		// edit mode.
		setFractionComplete(0);
	}

	public void setSelectedGridCoords(final GridCoords selectedGridCoords)
	{
		this.selectedGridCoords = selectedGridCoords;
		selectedShelfCoords = null;
	}

	public void setSelectedShelfCoords(final ShelfCoords selectedShelfCoords)
	{
		this.selectedShelfCoords = selectedShelfCoords;
		selectedGridCoords = null;
	}

	public void paint(final Graphics2D g)
	{
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, container.getWidth(), container.getHeight());

		final float fractionComplete = getAdjustedFractionComplete();
		final Color gridBGColor = ColorUtils.blend(Color.WHITE, PatchworkProject.GRID_BG_COLOR, fractionComplete);
		g.setColor(gridBGColor);

		final Rectangle gridBounds = layout.getGridBounds(container);
		// Filled one pixel short in each direction to match the rectangle handed to the border
		// painter below; later steps paint over this fill.
		g.fillRect(gridBounds.x, gridBounds.y, gridBounds.width - 1, gridBounds.height - 1);

		g.setColor(BOUNDARY_LINE_COLOR);

		// Horizontal lines
		for (int row = 1; row < layout.getRows(); row++)
		{
			// Lines are spaced by PatchworkProject.CARD_SIZE rather than by the layout's cell
			// size, so they fall on cell edges only while each cell is that many pixels high or
			// wide.
			final int y = gridBounds.y + row * PatchworkProject.CARD_SIZE;

			final Point from = new Point(gridBounds.x, y);
			final Point to = new Point(gridBounds.x + gridBounds.width, y);

			// Lower rows start earlier: with 4 rows, rows 1 to 3 begin at fractions 0.4375, 0.375
			// and 0.3125. Each line's own progress runs from its start to 1 and is clamped to
			// 0..1.
			final float startDelay = 0.5f - 0.25f / layout.getRows() * row;
			final float adjustedFraction = (float)MathUtils.clamp(
				MathUtils.rangeFraction(fractionComplete, startDelay, 1),
				0,
				1
			);
			// The end point is passed first, so each horizontal line is anchored at the grid's
			// right edge, and each vertical line below at the bottom edge.
			drawLine(g, to, from, adjustedFraction);
		}

		// Vertical lines
		for (int col = 1; col < layout.getColumns(); col++)
		{
			final int x = gridBounds.x + col * PatchworkProject.CARD_SIZE;

			final Point from = new Point(x, gridBounds.y);
			final Point to = new Point(x, gridBounds.y + gridBounds.height);

			// Columns further right start later: with 4 columns, columns 1 to 3 begin at 0.0625,
			// 0.125 and 0.1875.
			final float startDelay = 0.25f / layout.getColumns() * col;
			final float adjustedFraction = (float)MathUtils.clamp(
				MathUtils.rangeFraction(fractionComplete, startDelay, 1),
				0,
				1
			);
			drawLine(g, to, from, adjustedFraction);
		}

		borderPainter.setControlRectangle(
			new Rectangle(gridBounds.x, gridBounds.y, gridBounds.width - 1, gridBounds.height - 1)
		);
		borderPainter.paint(g);

		for (int col = 0; col < layout.getColumns(); col++)
		{
			for (int row = 0; row < layout.getRows(); row++)
			{
				paintCellBackground(g, row, col);
			}
		}

		paintShelves(g);
	}

	public Rectangle getDeleteButtonBounds(final GridCoords coords)
	{
		final Rectangle4d delButtonRect;

		// Column 0 puts the button just outside the cell's left edge and every other column just
		// outside its right edge; row 0 aligns it with the top and other rows with the bottom. All
		// values are fractions of the cell, so the button spans 6% of the cell each way.
		if (coords.getCol() == 0)
		{
			if (coords.getRow() == 0)
			{
				delButtonRect = new Rectangle4d(-0.12, 0.00, 0.06, 0.06);
			}
			else
			{
				delButtonRect = new Rectangle4d(-0.12, 0.94, 0.06, 0.06);
			}
		}
		else
		{
			if (coords.getRow() == 0)
			{
				delButtonRect = new Rectangle4d(1.06, 0.00, 0.06, 0.06);
			}
			else
			{
				delButtonRect = new Rectangle4d(1.06, 0.94, 0.06, 0.06);
			}
		}

		final Rectangle cellBounds = layout.getCellBounds(container, coords);
		final Rectangle4d cellRect = new Rectangle4d(cellBounds);

		return cellRect.fromProportional(delButtonRect).asAWTRectangle();
	}

	public void setFractionComplete(final float fractionComplete)
	{
		this.fractionComplete = fractionComplete;
		// The border's percentage comes from the interpolated fraction, not the raw one.
		borderPainter.setPercentComplete(100*getAdjustedFractionComplete());
	}

	public void setInterpFunc(final InterpolationFunction interpFunc)
	{
		this.interpFunc = interpFunc;
	}

	private float getAdjustedFractionComplete()
	{
		if (interpFunc != null)
		{
			return interpFunc.getInterpFraction(fractionComplete);
		}

		return fractionComplete;
	}

	private void paintCellBackground(final Graphics2D g, final int row, final int col)
	{
		final GridCoords coords = new GridCoords(row, col);
		Rectangle cellBounds = layout.getCellBounds(container, coords);

		// In edit mode every cell gets a delete button, and only the selected cell also gets an
		// arrow; a null selection matches no cell.
		if (editMode && coords.equals(selectedGridCoords))
		{
			paintInsertArrow(g, cellBounds);
		}

		if (editMode)
		{
			// paintDeleteButton fills with the current colour, so the colour must be set first.
			g.setColor(DELETE_BUTTON_COLOR);
			paintDeleteButton(g, getDeleteButtonBounds(coords));
		}
	}

	private void paintInsertArrow(final Graphics2D g, final Rectangle cellBounds)
	{
		final Rectangle4d cellRect = new Rectangle4d(cellBounds);

		g.setColor(INSERT_ARROW_COLOR);

		// Seven points outline a downward arrow centred in the cell: a stem from 0.4 to 0.5 of the
		// height and a head reaching 0.6. Each point is truncated to whole pixels.
		final Point2D.Double[] pointsProportional =
		{
			new Point2D.Double(0.55, 0.5),
			new Point2D.Double(0.55, 0.4),
			new Point2D.Double(0.45, 0.4),
			new Point2D.Double(0.45, 0.5),
			new Point2D.Double(0.4, 0.5),
			new Point2D.Double(0.5, 0.6),
			new Point2D.Double(0.6, 0.5)
		};

		final Polygon arrowShape = new Polygon();

		for (final Point2D.Double point : pointsProportional)
		{
			final Point2D.Double proportional = cellRect.fromProportional(point);

			arrowShape.addPoint((int)proportional.x, (int)proportional.y);
		}

		g.fill(arrowShape);
	}

	private void paintDeleteButton(final Graphics2D g, final Rectangle bounds)
	{
		final Rectangle4d rect = new Rectangle4d(bounds);

		// Two thin four-sided bars, one along each diagonal, together form an X that fills the
		// bounds.
		Point2D.Double[] pointsProportional =
		{
			new Point2D.Double(0.1, 0.0),
			new Point2D.Double(1.0, 0.9),
			new Point2D.Double(0.9, 1.0),
			new Point2D.Double(0.0, 0.1)
		};

		Polygon strokeShape = new Polygon();

		for (final Point2D.Double point : pointsProportional)
		{
			final Point2D.Double proportional = rect.fromProportional(point);

			strokeShape.addPoint((int)proportional.x, (int)proportional.y);
		}

		g.fill(strokeShape);

		pointsProportional = new Point2D.Double[]
		{
			new Point2D.Double(1.0, 0.1),
			new Point2D.Double(0.1, 1.0),
			new Point2D.Double(0.0, 0.9),
			new Point2D.Double(0.9, 0.0)
		};

		strokeShape = new Polygon();

		for (final Point2D.Double point : pointsProportional)
		{
			final Point2D.Double proportional = rect.fromProportional(point);

			strokeShape.addPoint((int)proportional.x, (int)proportional.y);
		}

		g.fill(strokeShape);
	}

	private void drawLine(final Graphics2D g, final Point from, final Point to, final float fractionComplete)
	{
		final Point mid = new Point((int)MathUtils.interpolate(fractionComplete, from.x, to.x),
			(int)MathUtils.interpolate(fractionComplete, from.y, to.y)
		);

		// Each line is drawn only from the anchor to the interpolated point, so its length grows
		// with the fraction.
		g.drawLine(from.x, from.y, mid.x, mid.y);
	}

	private void paintShelves(final Graphics2D g)
	{
		paintShelf(g, GridDirection.EAST);
		paintShelf(g, GridDirection.WEST);
	}

	private void paintShelf(final Graphics2D g, final GridDirection dir)
	{
		final int n = layout.getShelfCardCount();

		for (int i = 0; i < n; i++)
		{
			final Rectangle bounds = layout.getShelfCellBounds(container, dir, i);

			if (bounds != null)
			{
				// The insert arrow is painted before the outline so the outline stays on top.
				if (selectedShelfCoords != null && selectedShelfCoords.getDir() == dir && selectedShelfCoords.getIndex() == i)
				{
					paintInsertArrow(g, bounds);
				}

				g.setColor(SHELF_BORDER_COLOR);
				// drawRect covers width + 1 by height + 1 pixels, one more than the cell in each
				// direction.
				g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
	}

	private final PlayingGridLayout layout;
	private final Container container;
	private final boolean editMode;
	private final ProgressRectanglePainter borderPainter;

	private float fractionComplete;

	private GridCoords selectedGridCoords;
	private ShelfCoords selectedShelfCoords;

	private InterpolationFunction interpFunc;

	// Colors
	private final static Color BOUNDARY_LINE_COLOR = new Color(0xc8, 0xc8, 0xc8);
	private final static Color SHELF_BORDER_COLOR = new Color(0xc8, 0xc8, 0xc8);
	private final static Color INSERT_ARROW_COLOR = new Color(0xe6, 0xf0, 0xFA);
	private final static Color DELETE_BUTTON_COLOR = new Color(0xb4, 0xc8, 0xe1);
}
