package com.dramero.patchwork.util;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

/**
 * A rectangle of doubles: x, y, width and height. Width and height may be zero or negative; min is
 * always (x, y) and max (x + width, y + height).
 * <p>
 * Only {@link #combine(Rectangle4d)} changes a rectangle; every other operation returns a new one.
 * Shared constants such as {@link #UNIT_RECTANGLE} must therefore never be combined into.
 */
public class Rectangle4d {

	/** (0, 0, 1, 1): the whole of a rectangle in proportional terms. Never combine into it. */
	public static final Rectangle4d UNIT_RECTANGLE = new Rectangle4d(0, 0, 1, 1);

	/**
	 * Not final because combine grows the rectangle in place.
	 */
	private double x;
	private double y;
	private double width;
	private double height;

	public Rectangle4d(final double x, final double y, final double width, final double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** (0, 0, d.width, d.height). */
	public Rectangle4d(final Dimension d) {
		this(0, 0, d.width, d.height);
	}

	public Rectangle4d(final Rectangle r) {
		this(r.x, r.y, r.width, r.height);
	}

	public Rectangle4d(final Rectangle4d r) {
		this(r.x, r.y, r.width, r.height);
	}

	/** The rectangle spanning two opposite corners, min and max. */
	public Rectangle4d(final Point2D.Double min, final Point2D.Double max) {
		// A max below min gives a negative width or height; the corners are not swapped.
		this(min.x, min.y, max.x - min.x, max.y - min.y);
	}

	/**
	 * Reads the "x,y,width,height" form written by {@link #encode()}. Blanks around the numbers are
	 * allowed, so hand-written values such as "0, 0, 0.5, 1" parse too.
	 * 
	 * @throws IllegalArgumentException if the text does not hold exactly four numbers
	 */
	public Rectangle4d(final String encoded) {
		final double[] values = StringUtils.decodeDoubleArray(encoded, ",");
		// Guards the four reads below; a wrong count fails here with the text in the message.
		if (values.length != 4) {
			throw new IllegalArgumentException("Expected \"x,y,width,height\": " + encoded);
		}
		this.x = values[0];
		this.y = values[1];
		this.width = values[2];
		this.height = values[3];
	}

	/**
	 * "x,y,width,height" as comma-separated doubles, e.g. "0.0,0.0,0.5,1.0". Stored in project files
	 * and image properties: keep the format.
	 */
	public String encode() {
		return StringUtils.toDelimitedList(new double[] {x, y, width, height}, ",");
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getXMin() {
		return x;
	}

	public double getYMin() {
		return y;
	}

	public double getXMax() {
		return x + width;
	}

	public double getYMax() {
		return y + height;
	}

	public double getXCenter() {
		return x + width / 2;
	}

	public double getYCenter() {
		return y + height / 2;
	}

	public Point2D.Double getMinCorner() {
		return new Point2D.Double(x, y);
	}

	/** Width and height rounded to the nearest int. */
	public Dimension getSize() {
		// Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
		return new Dimension((int) Math.round(width), (int) Math.round(height));
	}

	/** Each of x, y, width and height rounded to the nearest int. */
	public Rectangle asAWTRectangle() {
		// Each value is rounded on its own, so the right edge can be off by one: x 0.4 and width
		// 0.4 give x 0 and width 0, though x + width rounds to 1.
		return new Rectangle((int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height));
	}

	/** The smallest int rectangle holding this one: min corner floored, max corner ceiled. */
	public Rectangle getBounds() {
		final int xMin = (int) Math.floor(x);
		final int yMin = (int) Math.floor(y);
		// e.g. x 0.5 and width 1 span 0.5..1.5, giving x 0 and width 2.
		return new Rectangle(xMin, yMin, (int) Math.ceil(x + width) - xMin, (int) Math.ceil(y + height) - yMin);
	}

	public Rectangle2D.Double asRectangle2D() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	/**
	 * Grows this rectangle in place to the union of itself and r, and returns this (not a copy).
	 */
	public Rectangle4d combine(final Rectangle4d r) {
		// Both maxima are taken before x and y change, since getXMax and getYMax read the current
		// x and y.
		final double xMax = Math.max(getXMax(), r.getXMax());
		final double yMax = Math.max(getYMax(), r.getYMax());
		x = Math.min(x, r.x);
		y = Math.min(y, r.y);
		width = xMax - x;
		height = yMax - y;
		return this;
	}

	/**
	 * Maps a rectangle given in fractions of this one (0..1 spans this rectangle) to a new absolute
	 * rectangle: 0.25 of a 400-wide rectangle is 100 wide.
	 */
	public Rectangle4d fromProportional(final Rectangle4d p) {
		// e.g. this (100, 0, 400, 200) and p (0.25, 0.5, 0.25, 0.5) give (200, 100, 100, 100).
		return new Rectangle4d(x + p.x * width, y + p.y * height, p.width * width, p.height * height);
	}

	public Point2D.Double fromProportional(final Point2D.Double p) {
		return new Point2D.Double(x + p.x * width, y + p.y * height);
	}

	/** The inverse of {@link #fromProportional(Rectangle4d)}: r in fractions of this rectangle. */
	public Rectangle4d toProportional(final Rectangle4d r) {
		// A zero width or height divides by zero and gives infinite or NaN values, not an
		// exception.
		return new Rectangle4d((r.x - x) / width, (r.y - y) / height, r.width / width, r.height / height);
	}

	/** The inverse of {@link #fromProportional(Point2D.Double)}; points outside fall outside 0..1. */
	public Point2D.Double toProportional(final Point2D.Double p) {
		return new Point2D.Double((p.x - x) / width, (p.y - y) / height);
	}

	/** Each component linearly from this (fraction 0) to other (fraction 1); not clamped. */
	public Rectangle4d interpolate(final Rectangle4d other, final double fraction) {
		return new Rectangle4d(
				MathUtils.interpolate(fraction, x, other.x),
				MathUtils.interpolate(fraction, y, other.y),
				MathUtils.interpolate(fraction, width, other.width),
				MathUtils.interpolate(fraction, height, other.height));
	}

	/** A new rectangle: the bounds of the four transformed corners. */
	public Rectangle4d transform(final AffineTransform t) {
		final double[] corners = {x, y, x + width, y, x, y + height, x + width, y + height};
		// Transformed in place in the same array. All four corners are needed because rotation or
		// shear can move any of them to an extreme.
		t.transform(corners, 0, corners, 0, 4);
		// Infinite starting values let the first corner set every bound.
		double xMin = Double.POSITIVE_INFINITY;
		double yMin = Double.POSITIVE_INFINITY;
		double xMax = Double.NEGATIVE_INFINITY;
		double yMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < corners.length; i += 2) {
			xMin = Math.min(xMin, corners[i]);
			xMax = Math.max(xMax, corners[i]);
			yMin = Math.min(yMin, corners[i + 1]);
			yMax = Math.max(yMax, corners[i + 1]);
		}
		return new Rectangle4d(xMin, yMin, xMax - xMin, yMax - yMin);
	}

	/** Equal when all four values are equal, so a change of region can be detected. */
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof Rectangle4d)) return false;
		final Rectangle4d r = (Rectangle4d) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
		// bit-based hashCode.
		return Double.compare(x, r.x) == 0 && Double.compare(y, r.y) == 0
				&& Double.compare(width, r.width) == 0 && Double.compare(height, r.height) == 0;
	}

	@Override
	public int hashCode() {
		// Must agree with equals. The hash changes with combine, so a rectangle held as a hash key
		// must not be combined into.
		return Arrays.hashCode(new double[] {x, y, width, height});
	}
}
