package com.dramero.patchwork.app.scenecomposer.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

/**
 * Plays into a recording stand-in for the SourceDataLine, so what the clip writes can be checked
 * without a sound device. Each sample byte holds its frame index.
 */
public class ArrayClipTest {

	private static final AudioFormat FORMAT = new AudioFormat(8000, 8, 1, true, false);
	private static final int FRAMES = 100;
	private static final int BUFFER = 1 << 16;

	@Test
	public void playsToLoopEndThenLoopsCountTimesThenToTheEnd() throws Exception {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		final ArrayClip clip = openRecording(written, Integer.MAX_VALUE);
		clip.setLoopPoints(20, 39);
		clip.loop(2);
		clip.drain();

		assertFalse(clip.isRunning());
		assertEquals(FRAMES, clip.getFramePosition());
		assertArrayEquals(concat(frames(0, 40), frames(20, 40), frames(20, 40), frames(40, FRAMES)), written.toByteArray());
	}

	@Test
	public void loopContinuouslyRepeatsUntilStopped() throws Exception {
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		final int limit = 40 + 20 * 10;
		final ArrayClip clip = openRecording(written, limit);
		clip.setLoopPoints(20, 39);
		clip.loop(Clip.LOOP_CONTINUOUSLY);
		for (int i = 0; i < 200 && size(written) < limit; i++) {
			Thread.sleep(10);
		}
		assertTrue(clip.isRunning());
		clip.stop();
		assertFalse(clip.isRunning());

		final byte[] expected = new byte[limit];
		System.arraycopy(frames(0, 40), 0, expected, 0, 40);
		for (int pass = 0; pass < 10; pass++) {
			System.arraycopy(frames(20, 40), 0, expected, 40 + 20 * pass, 20);
		}
		assertArrayEquals(expected, written.toByteArray());
	}

	/**
	 * Opens a clip on the frame-index data with its line replaced by a recorder that reports a
	 * full buffer once limit bytes have been written.
	 */
	private static ArrayClip openRecording(final ByteArrayOutputStream written, final int limit) {
		final ArrayClip clip = new ArrayClip();
		try {
			clip.open(FORMAT, frames(0, FRAMES), 0, FRAMES);
		} catch (IllegalArgumentException | LineUnavailableException e) {
			// No sound device here: the data is loaded before the line is asked for, and the
			// recorder below takes the line's place.
		}
		if (clip.dataLine != null) {
			clip.dataLine.close();
		}
		clip.dataLine = (SourceDataLine) Proxy.newProxyInstance(ArrayClipTest.class.getClassLoader(),
				new Class<?>[] { SourceDataLine.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "write":
						synchronized (written) {
							written.write((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
						}
						return args[2];
					case "getBufferSize":
						return BUFFER;
					case "available":
						return size(written) >= limit ? 0 : BUFFER;
					case "isOpen":
						return true;
					default:
						return null;
					}
				});
		return clip;
	}

	private static int size(final ByteArrayOutputStream written) {
		synchronized (written) {
			return written.size();
		}
	}

	private static byte[] frames(final int from, final int to) {
		final byte[] result = new byte[to - from];
		for (int i = from; i < to; i++) {
			result[i - from] = (byte) i;
		}
		return result;
	}

	private static byte[] concat(final byte[]... parts) {
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (final byte[] part : parts) {
			result.write(part, 0, part.length);
		}
		return result.toByteArray();
	}
}
