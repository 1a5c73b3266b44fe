package com.dramero.patchwork.app.scenecomposer.sound;

import java.util.Random;

import javax.sound.sampled.AudioFormat;

/**
 * Converts interleaved PCM_SIGNED sample bytes (8, 16, 24 or 32 bits, either byte order, any
 * channel count) to per-channel float samples in [-1, 1) and back.
 */
public final class FloatSampleUtils {

	/**
	 * Reads frameCount interleaved frames from in, starting at byte inByteOffset, into
	 * out[channel][outOffset + frame].
	 */
	public static void byte2float(final byte[] in, final int inByteOffset, final float[][] out, final int outOffset, final int frameCount, final AudioFormat fmt) {
		final int channels = fmt.getChannels();
		final int bytesPerSample = getBytesPerSample(fmt);
		final int frameSize = fmt.getFrameSize();
		final boolean bigEndian = fmt.isBigEndian();
		// e.g. 16 bits: full scale is 32768, so -32768 maps to -1 and 32767 to just under 1.
		final double scale = 1.0 / (1L << (fmt.getSampleSizeInBits() - 1));

		for (int frame = 0; frame < frameCount; frame++) {
			// E.g. 16-bit stereo has frame size 4, so frame 3 starts 12 bytes past inByteOffset.
			int pos = inByteOffset + frame * frameSize;
			for (int channel = 0; channel < channels; channel++) {
				out[channel][outOffset + frame] = (float) (readSample(in, pos, bytesPerSample, bigEndian) * scale);
				pos += bytesPerSample;
			}
		}
	}

	/**
	 * Writes in[channel][inOffset .. inOffset + frameCount) into out as interleaved frames,
	 * starting at byte outByteOffset. Samples are scaled to the sample width, given about
	 * ditherBits LSB of random noise (0 for none), rounded and clipped to the sample range.
	 */
	public static void float2byte(final float[][] in, final int inOffset, final byte[] out, final int outByteOffset, final int frameCount, final AudioFormat fmt, final float ditherBits) {
		final int channels = fmt.getChannels();
		final int bytesPerSample = getBytesPerSample(fmt);
		final int frameSize = fmt.getFrameSize();
		final boolean bigEndian = fmt.isBigEndian();
		// E.g. 24 bits give 8388608. The shift is done in a long, so 32 bits do not overflow.
		final long fullScale = 1L << (fmt.getSampleSizeInBits() - 1);

		for (int frame = 0; frame < frameCount; frame++) {
			int pos = outByteOffset + frame * frameSize;
			for (int channel = 0; channel < channels; channel++) {
				// 1.0 scales to fullScale, one past the largest sample, and is clipped below.
				double value = in[channel][inOffset + frame] * (double) fullScale;
				if (ditherBits != 0) {
					// nextGaussian has a standard deviation of 1, so ditherBits is the noise's
					// standard deviation in LSB.
					value += RANDOM.nextGaussian() * ditherBits;
				}
				// E.g. 16 bits: 1.0 gives 32767 after clipping, and -1.0 gives -32768.
				final long sample = Math.max(-fullScale, Math.min(fullScale - 1, Math.round(value)));
				writeSample((int) sample, out, pos, bytesPerSample, bigEndian);
				pos += bytesPerSample;
			}
		}
	}

	private static int getBytesPerSample(final AudioFormat fmt) {
		final int bits = fmt.getSampleSizeInBits();
		// Only signed data is accepted, so 8-bit PCM_UNSIGNED is rejected.
		if (!AudioFormat.Encoding.PCM_SIGNED.equals(fmt.getEncoding()) || (bits != 8 && bits != 16 && bits != 24 && bits != 32)) {
			throw new IllegalArgumentException("Only 8, 16, 24 or 32 bit PCM_SIGNED is supported: " + fmt);
		}
		return bits / 8;
	}

	/**
	 * The most significant byte carries the sign; the others are taken unsigned.
	 */
	private static int readSample(final byte[] bytes, final int pos, final int bytesPerSample, final boolean bigEndian) {
		if (bigEndian) {
			// Widening the byte sign-extends it, which gives the sample its sign.
			int value = bytes[pos];
			for (int i = 1; i < bytesPerSample; i++) {
				// E.g. big-endian bytes 0xFF, 0x00 give -256.
				value = (value << 8) | (bytes[pos + i] & 0xFF);
			}
			return value;
		}
		// Little-endian: the last byte of the sample is the most significant one.
		int value = bytes[pos + bytesPerSample - 1];
		for (int i = bytesPerSample - 2; i >= 0; i--) {
			value = (value << 8) | (bytes[pos + i] & 0xFF);
		}
		return value;
	}

	private static void writeSample(final int value, final byte[] bytes, final int pos, final int bytesPerSample, final boolean bigEndian) {
		for (int i = 0; i < bytesPerSample; i++) {
			// Byte i counts from the least significant end.
			final byte b = (byte) (value >> (8 * i));
			if (bigEndian) {
				bytes[pos + bytesPerSample - 1 - i] = b;
			} else {
				bytes[pos + i] = b;
			}
		}
	}

	private static final Random RANDOM = new Random();

	// cannot be instantiated!
	private FloatSampleUtils() {
	}
}
