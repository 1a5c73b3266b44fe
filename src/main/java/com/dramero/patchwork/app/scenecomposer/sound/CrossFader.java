package com.dramero.patchwork.app.scenecomposer.sound;

import java.util.Locale;

import javax.sound.sampled.AudioFormat;

/**
 * Transitioner that fades the active buffer out over the first half of the
 * frames and the next buffer in over the second half, with either a
 * triangular or a parabolic fade shape.
 */
public class CrossFader implements Transitioner {

	private float ditherBits = 0.3f;

	private TypeOfFade type = TypeOfFade.PARABOLIC;

	/**
	 * Fades 'active' out within the first half of the frames and 'next' in
	 * within the second half, then writes both halves into 'result'.
	 *
	 * @param active  interleaved samples being faded out
	 * @param next  interleaved samples being faded in
	 * @param srcOffset byte offset of the first frame to be faded in both sources
	 * @param result destination buffer
	 * @param dstOffset byte offset in the destination buffer
	 * @param frameCount number of frames to be faded
	 * @param format format of the sample data
	 */
	@Override
	public void process (byte[] active, byte[] next, int srcOffset, byte[] result,
	             int dstOffset, int frameCount, AudioFormat format) {

		float [][] lastFloatBuffer = new float[format.getChannels()][frameCount];
		float [][] nextFloatBuffer = new float[format.getChannels()][frameCount];

		FloatSampleUtils.byte2float (active,srcOffset,lastFloatBuffer,0,frameCount,format);
		FloatSampleUtils.byte2float (next,srcOffset,nextFloatBuffer,0,frameCount,format);

		//sanity
		int overlap = frameCount % 2 == 0 ? 0 : 1;
		// With an odd count the two halves share the middle frame. For 9 frames, len is 5: the
		// fade-out covers 0..4, the fade-in covers 4..8, and frame 4 ends up holding the fade-in
		// value because that write comes last. For 8 frames the halves are 0..3 and 4..7.
		int len = frameCount / 2 + overlap;

		// fade out the first fragment
		for(float[] f : lastFloatBuffer)
			for (int i = 0; i < len; ++i)
				f[i] = fadeOut (f[i], i, len - 1);

		// fade in the second fragment
		for(float[] f : nextFloatBuffer)
			for (int i = 0; i < len; ++i)
				f[i+len-overlap] = fadeIn (f[i+len-overlap], i, len - 1);

		// Only the first half of 'active' and the second half of 'next' reach 'result'; the two
		// sources are never summed.
		FloatSampleUtils.float2byte(lastFloatBuffer,0,result,dstOffset,len, format, ditherBits);
		FloatSampleUtils.float2byte(nextFloatBuffer,len-overlap,result,(len-overlap) * format.getFrameSize() + dstOffset, len, format, ditherBits);
	}

	/**
	 * Gain rises from 0 at i = 0 to full at i = max.
	 */
	private float fadeIn (float sample, int i, int max) {
		switch (type) {
			case TRIANGULAR: return (sample * i / max);
			case PARABOLIC: {
				// Squared gain: halfway through, f = 0.5 gives 0.25.
				final float f = (float) i / max;
				return (sample * f * f);
			}

			default: return -1000;
		}
	}

	/**
	 * Gain falls from full at i = 0 to 0 at i = max.
	 */
	private float fadeOut (float sample, int i, int max) {
		switch (type) {
			case TRIANGULAR: return (sample * (-1 * (float) i / max + 1));
			case PARABOLIC: {
				final float f = 1.0f - (float) i / max;
				return (sample * f * f);
			}

			default: return -1000;
		}
	}

	@Override
	public String getName() {
		return "OutInFader - \u00a9 A.N.";
	}

	@Override
	public String getParameters() {
		String typeStr = "";
		switch (type) {
			case TRIANGULAR: typeStr = "Triangular (linear) shape"; break;
			case PARABOLIC: typeStr = "Parabolic shape"; break;
		}
		// Locale.US keeps '.' as the decimal separator, as in "Dither bits: 0.3".
		return String.format(Locale.US, typeStr + " - Dither bits: %.1f",  ditherBits);
	}


	public enum TypeOfFade {TRIANGULAR, PARABOLIC};

	public TypeOfFade getTypeOfFade (TypeOfFade type) {return this.type;}

	public void setTypeOfFade ( TypeOfFade type) { this.type = type; }

	public float getDitherBits() {
		return ditherBits;
	}

	public void setDitherBits(float ditherBits) {
		this.ditherBits = ditherBits;
	}

}
