package com.dramero.patchwork.app.scenecomposer.viewer;

/**
 * Immutable (row, column) position on the playing grid, row first. A position may be fractional
 * while a card is being dragged between cells; getRow and getCol then give the cell it lies in.
 */
public class GridCoords {

	public static final GridCoords ORIGIN = new GridCoords(0, 0);

	/**
	 * The size of one card: one row by one column.
	 */
	public static final GridCoords UNIT_DIM = new GridCoords(1, 1);

	public GridCoords(final int row, final int col) {
		this.row = row;
		this.col = col;
	}

	public GridCoords(final double row, final double col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * Parses the "row,col" form written by {@link #encode()}.
	 */
	public GridCoords(final String encoded) {
		// Trailing empty strings are dropped, so "1," is rejected as well as "1,2,3". A part that
		// is not a number throws NumberFormatException.
		final String[] parts = encoded.split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Grid coordinates must be \"row,col\": " + encoded);
		}
		row = Double.parseDouble(parts[0].trim());
		col = Double.parseDouble(parts[1].trim());
	}

	/**
	 * Gives "row,col"; whole values are written as integers, e.g. "2,3".
	 */
	public String encode() {
		return encodeValue(row) + "," + encodeValue(col);
	}

	/**
	 * The row of the cell this position lies in (the floor of a fractional row).
	 */
	public int getRow() {
		// floor, not a cast: -0.5 lies in row -1, while a cast would give 0.
		return (int) Math.floor(row);
	}

	/**
	 * The column of the cell this position lies in (the floor of a fractional column).
	 */
	public int getCol() {
		return (int) Math.floor(col);
	}

	public double getRowDouble() {
		return row;
	}

	public double getColDouble() {
		return col;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: both treat 0.0 and -0.0 as different and NaN as equal to itself.
		return 31 * Double.hashCode(row) + Double.hashCode(col);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		// Compares classes exactly, so an instance of a subclass never equals a GridCoords.
		if (obj == null || getClass() != obj.getClass()) return false;
		final GridCoords other = (GridCoords) obj;
		return Double.compare(row, other.row) == 0 && Double.compare(col, other.col) == 0;
	}

	@Override
	public String toString() {
		return "(" + encodeValue(row) + ", " + encodeValue(col) + ")";
	}

	private static String encodeValue(final double value) {
		// E.g. 2.0 gives "2" and 2.5 gives "2.5"; both parse back to the same value.
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}

	private final double row;
	private final double col;
}
