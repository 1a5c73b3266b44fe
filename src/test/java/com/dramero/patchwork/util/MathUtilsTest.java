/*
 * Checks MathUtils range arithmetic, wrap-around modulus, clamping and snapping.
 */
package com.dramero.patchwork.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsTest {

	@Test
	public void rangeFractionIsUnclampedAndReversible() {
		// (25 - 10) / (20 - 10) = 1.5, which is not clamped to 1.
		assertEquals(1.5, MathUtils.rangeFraction(25, 10, 20), 1e-9);
		// (15 - 20) / (0 - 20) = 0.25, so a reversed range also works.
		assertEquals(0.25, MathUtils.rangeFraction(15, 20, 0), 1e-9);
		// A zero-width range gives 0, not NaN.
		assertEquals(0, MathUtils.rangeFraction(5, 5, 5), 0);
		assertEquals(25, MathUtils.interpolate(1.5, 10, 20), 1e-9);
	}

	@Test
	public void modulusWrapsNegatives() {
		assertEquals(3, MathUtils.modulus(-1, 4));
		assertEquals(1, MathUtils.modulus(5, 4));
	}

	@Test
	public void clampAndSnap() {
		assertEquals(0, MathUtils.clamp(-3, 0, 10));
		assertEquals(1f, MathUtils.clamp(1.5f, 0f, 1f), 0);
		// 0.995 lies within 0.01 of 1, so it snaps; 0.98 lies 0.02 away and is kept.
		assertEquals(1.0, MathUtils.snap(0.995, 1, 0.01), 0);
		assertEquals(0.98, MathUtils.snap(0.98, 1, 0.01), 0);
	}
}
