package com.dramero.patchwork.app.scenecomposer.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.stubs.sound.StandInSourceDataLine;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Clip;

import org.junit.Test;

/**
 * Plays on the stand-in sound device and checks what its line played. Each sample byte holds its
 * frame index.
 */
public class ArrayClipTest {

	/**
	 * Signed 8-bit mono: one byte per frame, and frame indexes 0 to 99 fit in a signed byte.
	 */
	private static final AudioFormat FORMAT = new AudioFormat(8000, 8, 1, true, false);
	private static final int FRAMES = 100;

	@Test
	public void playsToLoopEndThenLoopsCountTimesThenToTheEnd() throws Exception {
		final ArrayClip clip = open();
		// Loop points are inclusive, so each pass covers frames 20 to 39, the 20 bytes of
		// frames(20, 40).
		clip.setLoopPoints(20, 39);
		clip.loop(2);
		clip.drain();

		assertFalse(clip.isRunning());
		assertEquals(FRAMES, clip.getFramePosition());
		// Expected length is 40 + 20 + 20 + 60 = 140 bytes: up to the loop end, two repeats, then
		// the rest to frame 100.
		assertArrayEquals(concat(frames(0, 40), frames(20, 40), frames(20, 40), frames(40, FRAMES)),
				((StandInSourceDataLine) clip.dataLine).getConsumed());
	}

	@Test
	public void loopContinuouslyRepeatsUntilStopped() throws Exception {
		final ArrayClip clip = open();
		clip.setLoopPoints(20, 39);
		clip.loop(Clip.LOOP_CONTINUOUSLY);
		// At 8000 frames a second, 200 ms is 1600 frames, far more than the 240 that the length
		// check below needs.
		Thread.sleep(200);
		assertTrue(clip.isRunning());
		clip.stop();
		assertFalse(clip.isRunning());

		final byte[] played = ((StandInSourceDataLine) clip.dataLine).getConsumed();
		// At least 40 bytes before the loop plus ten passes of 20.
		assertTrue("played " + played.length, played.length > 40 + 20 * 10);
		for (int i = 0; i < played.length; i++) {
			// Past byte 40 the value wraps within the loop; for example, i = 65 gives 20 + 25 % 20
			// = 25.
			assertEquals(i < 40 ? i : 20 + (i - 40) % 20, played[i]);
		}
	}

	private static ArrayClip open() throws Exception {
		final ArrayClip clip = new ArrayClip();
		clip.open(FORMAT, frames(0, FRAMES), 0, FRAMES);
		return clip;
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
