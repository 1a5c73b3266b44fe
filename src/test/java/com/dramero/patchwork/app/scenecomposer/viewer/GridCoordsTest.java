/*
 * Tests that GridCoords encodes row first as "row,col" and decodes to an equal value with the same
 * hash. It also tests that a fractional position reports the floor of each part as its cell while
 * staying unequal to that whole cell and keeping its fractions through encoding.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class GridCoordsTest {

	@Test
	public void encodesRowFirstAndDecodesToAnEqualValue() {
		final GridCoords coords = new GridCoords(3, 7);
		assertEquals("3,7", coords.encode());
		final GridCoords decoded = new GridCoords(coords.encode());
		assertEquals(coords, decoded);
		assertEquals(coords.hashCode(), decoded.hashCode());
		assertEquals(3, decoded.getRow());
		assertEquals(7, decoded.getCol());
		assertFalse(coords.equals(new GridCoords(7, 3)));
		assertFalse(coords.equals(null));
	}

	@Test
	public void fractionalPositionLiesInTheCellOfItsFloorAndSurvivesEncoding() {
		final GridCoords dragged = new GridCoords(1.25, 2.5);
		assertEquals(1, dragged.getRow());
		assertEquals(2, dragged.getCol());
		assertEquals(1.25, dragged.getRowDouble(), 0);
		// Same cell (1,2), yet not equal: equality keeps the fractional part.
		assertFalse(dragged.equals(new GridCoords(1, 2)));
		// Encoding keeps the fraction, so the decoded value equals the dragged one.
		assertEquals(dragged, new GridCoords(dragged.encode()));
	}
}
