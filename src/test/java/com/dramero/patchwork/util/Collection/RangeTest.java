/*
 * Checks that decodeIntegerRange parses "min,max" and returns null for anything else.
 */
package com.dramero.patchwork.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RangeTest {

	@Test
	public void decodeIntegerRangeReadsMinCommaMaxOrGivesNull() {
		final Range<Integer> range = Range.decodeIntegerRange("-5,12");
		assertEquals(Integer.valueOf(-5), range.getMin());
		assertEquals(Integer.valueOf(12), range.getMax());
		// There is no comma here, then a non-numeric pair, then null input.
		assertNull(Range.decodeIntegerRange("3-7"));
		assertNull(Range.decodeIntegerRange("a,b"));
		assertNull(Range.decodeIntegerRange(null));
	}
}
