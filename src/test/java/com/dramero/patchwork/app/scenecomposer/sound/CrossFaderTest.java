package com.dramero.patchwork.app.scenecomposer.sound;

import static org.junit.Assert.assertEquals;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class CrossFaderTest {

	/**
	 * Ten frames from byte offset 2 frames: the active stream fades out over the first five, the
	 * next fades in over the last five, both parabolic.
	 */
	@Test
	public void fadesTheActiveStreamOutThenTheNextIn() {
		final AudioFormat format = AudioPlayer.REQUIRED_FORMAT;
		final byte[] active = stereo16(12, 16000);
		final byte[] next = stereo16(12, -8000);
		// Byte 0 lies before the 8-byte start offset, so a 99 anywhere in the output means it was
		// read.
		active[0] = 99;
		next[0] = 99;
		final byte[] out = new byte[10 * 4];
		final CrossFader fader = new CrossFader();
		fader.setDitherBits(0);
		// The offset is 2 frames of 4 bytes. With no dither the results are exact to within 1.
		fader.process(active, next, 2 * 4, out, 0, 10, format);

		// The fade-out factor is (1 - i/4)², for example 16000 × (3/4)² = 9000. The fade-in is ((i
		// - 5)/4)², for example -8000 × (1/4)² = -500.
		final double[] expected = { 16000, 9000, 4000, 1000, 0, 0, -500, -2000, -4500, -8000 };
		for (int i = 0; i < out.length / 2; i++) {
			// Reads a little-endian signed 16-bit sample. Both channels of frame i/2 share one
			// expected value.
			assertEquals("sample " + i, expected[i / 2], (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8)), 1);
		}
	}

	private static byte[] stereo16(final int frames, final int value) {
		final byte[] result = new byte[frames * 4];
		for (int i = 0; i < result.length; i += 2) {
			result[i] = (byte) value;
			result[i + 1] = (byte) (value >> 8);
		}
		return result;
	}
}
