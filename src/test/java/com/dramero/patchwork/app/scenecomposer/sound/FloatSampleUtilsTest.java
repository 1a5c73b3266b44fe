/*
 * Tests FloatSampleUtils on 16-bit signed little-endian stereo. byte2float and float2byte take a
 * byte offset, a float index and a frame count, so a round trip can skip a frame on both sides.
 * The second test shows that out-of-range floats are clamped to the 16-bit limits.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class FloatSampleUtilsTest {

	private static final AudioFormat FORMAT = new AudioFormat(22050, 16, 2, true, false);

	@Test
	public void sixteenBitLittleEndianStereoRoundTrips() {
		// Frames (left, right): (0, -1), (32767, 1), (-32768, 256); the first frame is skipped.
		final byte[] in = { 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 1, 0, 0, (byte) 0x80, 0, 1 };
		final float[][] floats = new float[2][3];
		// Byte offset 4 skips one frame, and two frames land at float indexes 1 and 2; each sample
		// is scaled by 1/32768, so -32768 becomes exactly -1.
		FloatSampleUtils.byte2float(in, 4, floats, 1, 2, FORMAT);
		assertEquals(32767 / 32768f, floats[0][1], 0);
		assertEquals(1 / 32768f, floats[1][1], 0);
		assertEquals(-1f, floats[0][2], 0);
		assertEquals(256 / 32768f, floats[1][2], 0);

		final byte[] out = new byte[12];
		// Writes the two frames back from float index 1 to byte offset 4, leaving bytes 0 to 3 as
		// zero.
		FloatSampleUtils.float2byte(floats, 1, out, 4, 2, FORMAT, 0);
		final byte[] expected = in.clone();
		expected[2] = expected[3] = 0;	// the skipped frame is left untouched
		assertArrayEquals(expected, out);
	}

	@Test
	public void outOfRangeSamplesAreClipped() {
		final byte[] out = new byte[4];
		FloatSampleUtils.float2byte(new float[][] { { 1.5f }, { -2f } }, 0, out, 0, 1, FORMAT, 0);
		// 1.5 clamps to 32767 (bytes FF 7F) and -2 to -32768 (bytes 00 80).
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x7F, 0, (byte) 0x80 }, out);
	}
}
