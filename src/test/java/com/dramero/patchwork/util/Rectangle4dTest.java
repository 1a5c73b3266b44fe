/*
 * Checks Rectangle4d. It maps rectangles and points between proportional and absolute coordinates
 * of a frame, encodes to text and decodes back, and combine grows a rectangle in place.
 */
package com.dramero.patchwork.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.geom.Point2D;

import org.junit.Test;

public class Rectangle4dTest {

	private static final double EPS = 1e-12;

	private static void assertRect(final double x, final double y, final double w, final double h, final Rectangle4d r) {
		assertEquals(x, r.getX(), EPS);
		assertEquals(y, r.getY(), EPS);
		assertEquals(w, r.getWidth(), EPS);
		assertEquals(h, r.getHeight(), EPS);
	}

	@Test
	public void proportionalMappingAndItsInverse() {
		// A negative height is allowed and flips the y direction of the mapping.
		final Rectangle4d frame = new Rectangle4d(100, 50, 400, -200);

		final Rectangle4d absolute = frame.fromProportional(new Rectangle4d(0.25, 0.5, 0.5, 0.1));
		// x = 100 + 0.25 * 400 = 200, y = 50 + 0.5 * -200 = -50, w = 0.5 * 400 = 200, h = 0.1 *
		// -200 = -20.
		assertRect(200, -50, 200, -20, absolute);
		assertRect(0.25, 0.5, 0.5, 0.1, frame.toProportional(absolute));

		// Proportions outside 0..1 are not clamped: x = 100 + 1.5 * 400 = 700, y = 50 + 0.25 *
		// -200 = 0.
		final Point2D.Double point = frame.fromProportional(new Point2D.Double(1.5, 0.25));
		assertEquals(700, point.x, EPS);
		assertEquals(0, point.y, EPS);
		final Point2D.Double back = frame.toProportional(point);
		assertEquals(1.5, back.x, EPS);
		assertEquals(0.25, back.y, EPS);
	}

	@Test
	public void encodeDecodesToAnEqualRectangle() {
		final Rectangle4d r = new Rectangle4d(-0.45, 0.1, 1.0 / 3, 1e-9);
		// Exact equality with 1/3 and 1e-9 shows that encode keeps full double precision.
		assertEquals(r, new Rectangle4d(r.encode()));
		// Hand-written values in XML and .properties may have blanks around the numbers.
		assertRect(0, 0.5, 1, 2, new Rectangle4d("0, 0.5, 1 ,2"));
	}

	@Test
	public void combineGrowsThisInPlaceToTheUnion() {
		final Rectangle4d r = new Rectangle4d(0, 0, 10, 10);
		final Rectangle4d other = new Rectangle4d(5, -5, 10, 10);

		// combine returns this, mutates it and leaves the argument untouched.
		assertSame(r, r.combine(other));
		assertRect(0, -5, 15, 15, r);
		assertRect(5, -5, 10, 10, other);
	}
}
