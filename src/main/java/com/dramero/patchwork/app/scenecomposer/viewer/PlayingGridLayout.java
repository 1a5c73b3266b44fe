/*
 * Positions components in a rows-by-columns grid of card cells and on two vertical shelves of
 * smaller cells east and west of the grid. Callers place each component with setComponentCoords,
 * either by grid coordinates kept in a map or by a shelf slot kept in a per-side array;
 * addLayoutComponent records nothing. layoutContainer moves each child to the bounds found for it,
 * trying grid coordinates first, then the east shelf, then the west shelf, and leaves unregistered
 * children where they are. All geometry derives from getInteriorBounds through getGridBounds, so
 * hit-testing and layout see the same cells.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.util.MathUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class PlayingGridLayout implements LayoutManager
{
	public enum ShelfSide
	{
		EAST, WEST
	}

	/**
	 * Only the case where rows and cols are both zero is rejected. shelfCellCount sizes both shelf
	 * arrays for the life of the layout, so a negative count fails with
	 * NegativeArraySizeException. Shelf cells are a quarter of a card in each dimension, so a
	 * 100x140 card gives 25x35 cells.
	 */
	public PlayingGridLayout(final int rows, final int cols, final int shelfCellCount, final Dimension cardSize)
	{
		super();

		if (rows == 0 && cols == 0) { throw new IllegalArgumentException("rows and cols cannot both be zero"); }

		this.rows = rows;
		this.cols = cols;
		this.shelfCellCount = shelfCellCount;
		this.cardSize = cardSize;

		eastShelfCards = new Component[shelfCellCount];
		westShelfCards = new Component[shelfCellCount];

		shelfCellSize = new Dimension(cardSize.width / 4, cardSize.height / 4);

		componentCoords = new HashMap<Component, GridCoords>();
	}

	/**
	 * @return the rows
	 */
	public int getRows()
	{
		return rows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(final int rows)
	{
		// Changing rows or cols keeps stored grid coordinates, so coordinates past the new size
		// resolve to cells outside the grid bounds.
		this.rows = rows;
	}

	/**
	 * @return the columns
	 */
	public int getColumns()
	{
		return cols;
	}

	/**
	 * @param cols the columns to set
	 */
	public void setColumns(final int cols)
	{
		this.cols = cols;
	}

	/**
	 * @return the shelfCardCount
	 */
	public int getShelfCardCount()
	{
		return shelfCellCount;
	}

	/**
	 * @return the allowGridStretch
	 */
	public boolean isAllowGridStretch()
	{
		return allowGridStretch;
	}

	/**
	 * @param allowGridStretch the allowGridStretch to set
	 */
	public void setAllowGridStretch(final boolean allowGridStretch)
	{
		this.allowGridStretch = allowGridStretch;
	}

	/**
	 * Covers the area inside the insets plus an 8-pixel margin on every side; a 500x400 parent
	 * with no insets gives (8, 8, 484, 384). Width and height go negative when the parent is
	 * smaller than insets plus margins.
	 */
	public Rectangle getInteriorBounds(final Container parent)
	{
		final Insets insets = parent.getInsets();
		final int containerWidth = parent.getWidth() - (insets.left + insets.right + 2*margins);
		final int containerHeight = parent.getHeight() - (insets.top + insets.bottom + 2*margins);

		final Rectangle interiorBounds = new Rectangle(insets.left + margins, insets.top + margins, containerWidth, containerHeight);
		return interiorBounds;
	}

	public Rectangle getGridBounds(final Container parent)
	{
		final Rectangle interiorBounds = getInteriorBounds(parent);
		final Rectangle gridBounds;

		// Unstretched, the grid is exactly cols card widths by rows card heights, centred in the
		// interior; the offsets go negative and the grid overflows when the interior is smaller.
		if (!allowGridStretch)
		{
			final int gridWidth = cols * cardSize.width;
			final int gridHeight = rows * cardSize.height;

			gridBounds = new Rectangle(
				interiorBounds.x + (interiorBounds.width - gridWidth) / 2,
				interiorBounds.y + (interiorBounds.height - gridHeight) / 2,
				gridWidth,
				gridHeight
			);
		}
		else
		{
			// Stretched, the grid becomes the largest square that fits, centred along the longer
			// side: a 484x384 interior gives a 384x384 square offset 50 pixels right. The square
			// ignores the row and column counts, so a non-square grid gets non-square cells.
			if (interiorBounds.width > interiorBounds.height)
			{
				gridBounds = new Rectangle(
					interiorBounds.x + (interiorBounds.width - interiorBounds.height) / 2,
					interiorBounds.y,
					interiorBounds.height,
					interiorBounds.height
				);
			}
			else
			{
				gridBounds = new Rectangle(
					interiorBounds.x,
					interiorBounds.y + (interiorBounds.height - interiorBounds.width) / 2,
					interiorBounds.width,
					interiorBounds.width
				);
			}
		}

		return gridBounds;
	}

	public Rectangle getShelfBounds(final Container parent, final GridDirection dir)
	{
		// Only EAST and WEST have shelves; any other direction yields null, which
		// getShelfCellBounds passes on.
		if (dir != GridDirection.EAST && dir != GridDirection.WEST) { return null; }

		final int shelfWidth = shelfCellSize.width;
		// Gaps fall only between cells, so three 25x35 cells give a height of 3*35 + 10*2 = 125.
		final int shelfHeight = shelfCellCount * shelfCellSize.height + shelfVGap*(shelfCellCount - 1);

		final Rectangle gridBounds = getGridBounds(parent);

		// The east shelf starts hGap right of the grid and the west shelf ends hGap left of it;
		// both are centred vertically on the grid.
		final int x = (dir == GridDirection.EAST) ?
			gridBounds.x + gridBounds.width + hGap
				: gridBounds.x - (shelfWidth + hGap);
		final int y = gridBounds.y + gridBounds.height / 2 - shelfHeight / 2;

		return new Rectangle(x, y, shelfWidth, shelfHeight);
	}

	public Rectangle getShelfCellBounds(final Container parent, final GridDirection dir, final int index)
	{
		if (index < 0 || index >= shelfCellCount) { return null; }

		final Rectangle shelfBounds = getShelfBounds(parent, dir);
		if (shelfBounds == null) { return null; }

		final int y = shelfBounds.y + index * (shelfCellSize.height + shelfVGap);

		return new Rectangle(shelfBounds.x, y, shelfCellSize.width, shelfCellSize.height);
	}

	public Rectangle getCellBounds(final Container parent, final GridCoords coords)
	{
		final Rectangle gridBounds = getGridBounds(parent);

		// Integer division drops any remainder: a 401-pixel grid with 4 columns gives 100-pixel
		// cells and leaves one pixel uncovered. Coordinates are not range-checked, so cells
		// outside the grid are extrapolated from the same spacing.
		final int cellWidth = gridBounds.width / cols;
		final int cellHeight = gridBounds.height / rows;

		return new Rectangle(
			gridBounds.x + coords.getCol()*cellWidth,
			gridBounds.y + coords.getRow()*cellHeight,
			cellWidth,
			cellHeight
		);
	}

	public Point getCellLocation(final Container parent, final GridCoords coords)
	{
		final Rectangle bounds = getCellBounds(parent, coords);

		return new Point(bounds.x, bounds.y);
	}

	public GridCoords getCellCoords(final Container parent, final Point point, final boolean includeFractions)
	{
		// Scans cells in row-major order and returns the first whose bounds contain the point, or
		// null when the point is outside every cell.
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				final GridCoords coords = new GridCoords(row, col);
				final Rectangle cellBounds = getCellBounds(parent, coords);

				if (cellBounds.contains(point))
				{
					if (includeFractions)
					{
						// The far edge of the hit cell is taken from the origin of its diagonal
						// neighbour, which may lie past the last row or column and is then
						// extrapolated. MathUtils.rangeFraction gives the point's position between
						// the two origins, and that fraction is added to the whole row and column.
						final Rectangle nextCellBounds = getCellBounds(parent, new GridCoords(coords.getRow() + 1, coords.getCol() + 1));

						final double rowFract = row + MathUtils.rangeFraction(point.y, cellBounds.getY(), nextCellBounds.getY());
						final double colFract = col + MathUtils.rangeFraction(point.x, cellBounds.getX(), nextCellBounds.getX());

						return new GridCoords(rowFract, colFract);
					}

					return coords;
				}
			}
		}

		return null;
	}

	public GridCoords getClosestCornerCoords(final Container parent, final Point location)
	{
		GridCoords closestCoords = null;
		double minDistance = Double.POSITIVE_INFINITY;

		// Compares only each cell's top-left corner, so the far edges of the last row and column
		// are never candidates. Because the comparison is strict, a tie keeps the earlier cell in
		// row-major order.
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				final GridCoords coords = new GridCoords(row, col);
				final Rectangle bounds = getCellBounds(parent, coords);

				final Point corner = bounds.getLocation();
				final double distance = corner.distance(location);

				if (closestCoords == null || distance < minDistance)
				{
					closestCoords = coords;
					minDistance = distance;
				}
			}
		}

		return closestCoords;
	}

	public ShelfCoords getShelfCoords(final Container parent, final Point point)
	{
		// For each index the east cell is tested before the west one; the result is null when the
		// point is on neither shelf.
		for (int i = 0; i < shelfCellCount; i++)
		{
			Rectangle bounds = getShelfCellBounds(parent, GridDirection.EAST, i);

			if (bounds.contains(point))
			{
				return new ShelfCoords(GridDirection.EAST, i);
			}

			bounds = getShelfCellBounds(parent, GridDirection.WEST, i);

			if (bounds.contains(point))
			{
				return new ShelfCoords(GridDirection.WEST, i);
			}
		}

		return null;
	}

	/**
	 * In getComponentBounds, grid placements take precedence over shelf slots, and storing one
	 * kind of placement does not clear the other.
	 */
	public void setComponentCoords(final Component component, final GridCoords coords)
	{
		componentCoords.put(component, coords);
	}

	public void setComponentCoords(final Component component, final ShelfCoords coords)
	{
		// The index is not range-checked, so values outside the shelf throw
		// ArrayIndexOutOfBoundsException; directions other than EAST and WEST match no case and
		// are ignored.
		final GridDirection dir = coords.getDir();
		final int index = coords.getIndex();

		switch (dir)
		{
			case EAST:
				eastShelfCards[index] = component;

				break;
				
			case WEST:
				westShelfCards[index] = component;

				break;
		}
	}

	@Override
	public void addLayoutComponent(final String name, final Component comp) {}

	@Override
	public void removeLayoutComponent(final Component comp)
	{
		// Clears the map entry and every shelf slot holding this exact component, compared by
		// identity.
		componentCoords.remove(comp);

		for (int i = 0; i < shelfCellCount; i++)
		{
			if (eastShelfCards[i] == comp)
			{
				eastShelfCards[i] = null;
			}

			if (westShelfCards[i] == comp)
			{
				westShelfCards[i] = null;
			}
		}
	}

	@Override
	public Dimension preferredLayoutSize(final Container parent)
	{
		final Dimension dim;

		// Preferred size is the unstretched grid plus insets and margins, without the shelves: 3
		// columns and 4 rows of 100x100 cards with no insets give 316x416.
		synchronized (parent.getTreeLock())
		{
			final Insets insets = parent.getInsets();

			int nrows = rows;
			int ncols = cols;

			final int width = insets.left + insets.right + 2*margins + ncols * cardSize.width;
			final int height = insets.top + insets.bottom + 2*margins + nrows * cardSize.height;

			dim = new Dimension(width, height);
		}

		return dim;
	}

	@Override
	public Dimension minimumLayoutSize(final Container parent)
	{
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(final Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			final int ncomponents = parent.getComponentCount();
			final int nrows = rows;
			final int ncols = cols;

			if (ncomponents == 0) { return; }

			final Rectangle gridBounds = getGridBounds(parent);

			int cellWidth = gridBounds.width / ncols;
			int cellHeight = gridBounds.height / nrows;

			final int minDimension = Math.min(cellWidth, cellHeight);
			cellHeight = minDimension;
			cellWidth = cellHeight;

			for (int i = 0; i < ncomponents; i++)
			{
				final Component component = parent.getComponent(i);
				// Children with neither grid coordinates nor a shelf slot get null here and keep
				// their current bounds.
				final Rectangle cellBounds = getComponentBounds(parent, component);

				if (cellBounds != null)
				{
					final Point location = cellBounds.getLocation();
					parent.getComponent(i).setBounds(location.x, location.y, cellBounds.width, cellBounds.height);
				}
			}

			// Every shelf slot is emptied after the pass, so a shelf component keeps its shelf
			// position only if its slot is set again before the next layout; grid coordinates
			// persist.
			for (int i = 0; i < shelfCellCount; i++)
			{
				if(eastShelfCards[i] != null)
				{
					eastShelfCards[i] = null;
				}
				
				if(westShelfCards[i] != null)
				{
					westShelfCards[i] = null;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		return getClass().getName() + "[rows=" + rows + ",cols=" + cols + "]";
	}

	private Rectangle getComponentBounds(final Container parent, final Component component)
	{
		GridCoords coords = getGridCoords(component);

		if (coords != null)
		{
			return getCellBounds(parent, coords);
		}

		int shelfIndex = getShelfIndex(component, GridDirection.EAST);

		if (shelfIndex >= 0)
		{
			return getShelfCellBounds(parent, GridDirection.EAST, shelfIndex);
		}

		shelfIndex = getShelfIndex(component, GridDirection.WEST);

		if (shelfIndex >= 0)
		{
			return getShelfCellBounds(parent, GridDirection.WEST, shelfIndex);
		}

		return null;
	}

	private GridCoords getGridCoords(final Component component)
	{
		if (componentCoords.containsKey(component))
		{
			return componentCoords.get(component);
		}

		return null;
	}

	/**
	 * Returns the first slot on that side holding the component by identity, or -1 when it is
	 * absent or the direction has no shelf.
	 */
	private int getShelfIndex(final Component component, final GridDirection dir)
	{
		final Component[] shelfCards;

		switch (dir)
		{
			case EAST:
				shelfCards = eastShelfCards;

				break;
			case WEST:
				shelfCards = westShelfCards;

				break;
			default:
				return -1;
		}

		for (int i = 0; i < shelfCellCount; i++)
		{
			if(shelfCards[i] == component)
			{
				return i;
			}
		}

		return -1;
	}

	/*
	 * rows : Number of rows cols : Number of columns margins : Margins around the edges of the grid hGap : Horizontal distance
	 * between the grid and the shelves shelfVGap : Vertical distance between shelf cells
	 */
	private int rows;
	private int cols;
	private final int margins = 8;
	private final int hGap = 20;
	private final int shelfVGap = 10;

	private final int shelfCellCount;

	private final Dimension cardSize;

	// The size for each cell on a shelf
	private final Dimension shelfCellSize;

	// Coordinates of components on the grid
	private final Map<Component, GridCoords> componentCoords;

	// The cards currently on the east shelf
	private final Component[] eastShelfCards;

	// The cards currently on the west shelf
	private final Component[] westShelfCards;

	// Whether or not to allow the grid the stretch
	private boolean allowGridStretch;
}
