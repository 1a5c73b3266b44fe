package com.dramero.patchwork.app.scenecomposer.sound;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A Clip backed by one byte array, played by a thread that writes it to a SourceDataLine about
 * 50ms ahead. Gain, mute and other controls are those of the line.
 */
public class ArrayClip implements Clip {

	/** The PCM format of the data. */
	protected AudioFormat format;
	/** Bytes per frame. */
	protected int frameSize;
	/** Frames in the clip. */
	protected int frameLength;
	/** The next frame to be written to the line. */
	protected volatile int framePos;
	/** Loop points in frames; loopEnd is inclusive. */
	protected int loopStart;
	protected int loopEnd;
	/** Loop passes still to play; LOOP_CONTINUOUSLY is kept as Integer.MAX_VALUE. */
	protected int loopCount;
	/**
	 * Null until the first open. isOpen also asks the line itself, so after close the clip reports
	 * closed.
	 */
	protected SourceDataLine dataLine;
	/** Set while playing; clearing it makes the playback thread stop. */
	protected volatile boolean active;
	/** Wall-clock microseconds at which frame 0 would have played in the current pass. */
	protected long timeStarted;

	public ArrayClip() {
	}

	@Override
	public void open(final AudioFormat format, final byte[] data, final int offset, final int bufferSize) throws LineUnavailableException {
		// Copies the range, so later changes to the caller's array do not reach the clip.
		openData(format, Arrays.copyOfRange(data, offset, offset + bufferSize));
	}

	/**
	 * Reads the whole stream, converted to PCM_SIGNED if it is not, and opens a line for it.
	 */
	@Override
	public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
		// E.g. PCM_UNSIGNED data is converted; AudioSystem throws IllegalArgumentException when no
		// conversion exists.
		if (stream.getFormat().getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
			stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
		}
		final byte[] data;
		if (stream.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
			data = stream.readAllBytes();
		} else {
			// E.g. 44100 frames of 16-bit stereo (frame size 4) give 176400 bytes. If the stream
			// ends early, the rest stays zero, which is silence in PCM_SIGNED.
			final int len = (int) stream.getFrameLength() * stream.getFormat().getFrameSize();
			data = new byte[len];
			int numRead = 0, offset = 0;
			// read() may return fewer bytes than asked, so keep reading until the array is full or the
			// stream ends.
			while (offset < len && (numRead = stream.read(data, offset, len - offset)) != -1) {
				offset += numRead;
			}
		}
		openData(stream.getFormat(), data);
	}

	/**
	 * A Clip cannot be opened without data.
	 */
	@Override
	public void open() throws LineUnavailableException {
		// Throws IllegalArgumentException, not the declared LineUnavailableException.
		throw new IllegalArgumentException("A clip must be opened with audio data");
	}

	@Override
	public void close() {
		// Closing a clip that was never opened does nothing.
		if (dataLine == null) {
			return;
		}
		// Stops first, so the playback thread has ended before the line closes under it.
		stop();
		dataLine.close();
		audioData = null;
		fireEvent(LineEvent.Type.CLOSE);
	}

	@Override
	public boolean isOpen() {
		return dataLine != null && dataLine.isOpen();
	}

	/**
	 * Plays from the current frame position on a new thread, honouring the loop points and the
	 * remaining loop count. Does nothing if already playing or not open.
	 */
	@Override
	public void start() {
		if (active || dataLine == null) {
			return;
		}
		// Set before the thread starts, so play() enters its loop and a second start() returns at
		// once.
		active = true;
		playbackThread = new Thread("ArrayClip playback") {
			@Override
			public void run() {
				play();
			}
		};
		// A daemon thread, so a playing clip does not keep the JVM alive.
		playbackThread.setDaemon(true);
		playbackThread.start();
		fireEvent(LineEvent.Type.START);
	}

	/**
	 * Stops playback at once, keeping the frame position, and waits for the playback thread to end.
	 */
	@Override
	public void stop() {
		if (!active) {
			return;
		}
		active = false;
		// Stopping and flushing drops the audio still queued in the line, so the sound ends at
		// once rather than after up to 50ms.
		dataLine.stop();
		dataLine.flush();
		// Joined before STOP is fired, so listeners see the final frame position.
		awaitPlaybackThread();
		fireEvent(LineEvent.Type.STOP);
	}

	/**
	 * Plays from the current position to loopEnd, then count more times from loopStart to loopEnd,
	 * then on to the end. LOOP_CONTINUOUSLY loops until stopped.
	 */
	@Override
	public void loop(final int count) {
		// loop(0) plays once with no extra passes. Integer.MAX_VALUE passes make the loop run
		// until stop() in practice. If already playing, start() does nothing, but the running
		// thread reads the new count.
		loopCount = count == LOOP_CONTINUOUSLY ? Integer.MAX_VALUE : count;
		start();
	}

	/**
	 * @param end the last frame of the loop, inclusive; -1 means the last frame of the clip
	 */
	@Override
	public void setLoopPoints(final int start, final int end) {
		// E.g. with 100 frames, -1 gives loopEnd 99.
		final int last = end == -1 ? frameLength - 1 : end;
		// A one-frame loop (start == last) is allowed. A clip with no frames fails even for (0,
		// -1), so opening empty data throws.
		if (start < 0 || last >= frameLength || start > last) {
			throw new IllegalArgumentException("Invalid loop points " + start + ".." + end + " for " + frameLength + " frames");
		}
		loopStart = start;
		loopEnd = last;
	}

	/**
	 * Waits for the playback thread to end, unless called from it; false if interrupted.
	 */
	private boolean awaitPlaybackThread() {
		final Thread thread = playbackThread;
		// Joining the current thread would never return, e.g. when a listener running on the
		// playback thread calls drain.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which catching InterruptedException clears.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 * Blocks until playback has ended and the line has played out what was written to it.
	 */
	@Override
	public void drain() {
		if (awaitPlaybackThread() && dataLine != null) {
			dataLine.drain();
		}
	}

	@Override
	public void flush() {
		if (dataLine != null) {
			dataLine.flush();
		}
	}

	@Override
	public boolean isRunning() {
		return active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	/**
	 * The size of the line's output buffer in bytes, or 0 when not open.
	 */
	@Override
	public int getBufferSize() {
		return dataLine == null ? 0 : dataLine.getBufferSize();
	}

	/**
	 * The free bytes in the line's output buffer, or 0 when not open.
	 */
	@Override
	public int available() {
		return dataLine == null ? 0 : dataLine.available();
	}

	@Override
	public float getLevel() {
		return dataLine == null ? AudioSystem.NOT_SPECIFIED : dataLine.getLevel();
	}

	@Override
	public int getFrameLength() {
		return frameLength;
	}

	@Override
	public long getMicrosecondLength() {
		return framesToMicroseconds(frameLength);
	}

	/**
	 * The next frame to be written to the line.
	 */
	@Override
	public int getFramePosition() {
		return framePos;
	}

	@Override
	public long getLongFramePosition() {
		return framePos;
	}

	/**
	 * While playing, the time elapsed since frame 0 of the current pass; otherwise the time of the
	 * frame position.
	 */
	@Override
	public long getMicrosecondPosition() {
		// currentTimeMillis limits the reading to millisecond steps.
		return active ? System.currentTimeMillis() * 1000 - timeStarted : framesToMicroseconds(framePos);
	}

	/**
	 * Moves the position, clamped to 0..frameLength.
	 */
	@Override
	public void setFramePosition(final int frames) {
		// frameLength itself is allowed, meaning nothing is left to play.
		framePos = Math.max(0, Math.min(frameLength, frames));
		// Moves the time base with the position, so getMicrosecondPosition follows the new
		// position.
		timeStarted = System.currentTimeMillis() * 1000 - framesToMicroseconds(framePos);
	}

	@Override
	public void setMicrosecondPosition(final long microseconds) {
		// E.g. 500000 microseconds at 44100 Hz gives 22050 frames; the fraction is dropped.
		setFramePosition((int) (microseconds * format.getFrameRate() / 1000000.0));
	}

	@Override
	public DataLine.Info getLineInfo() {
		return new DataLine.Info(Clip.class, format);
	}

	@Override
	public Control[] getControls() {
		return dataLine == null ? new Control[0] : dataLine.getControls();
	}

	@Override
	public boolean isControlSupported(final Control.Type control) {
		return dataLine != null && dataLine.isControlSupported(control);
	}

	/**
	 * The line's control of that type, or {@code null} if it has none.
	 */
	@Override
	public Control getControl(final Control.Type control) {
		return isControlSupported(control) ? dataLine.getControl(control) : null;
	}

	@Override
	public void addLineListener(final LineListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeLineListener(final LineListener listener) {
		listeners.remove(listener);
	}

	protected long framesToMicroseconds(final long frames) {
		// E.g. 22050 frames at 44100 Hz give 500000 microseconds, truncated to a long.
		return (long) (frames * 1000000.0 / format.getFrameRate());
	}

	private void openData(final AudioFormat format, final byte[] data) throws LineUnavailableException {
		this.format = format;
		frameSize = format.getFrameSize();
		// Bytes of a trailing partial frame are ignored: 10 bytes with frame size 4 give 2 frames.
		frameLength = data.length / frameSize;
		audioData = data;

		// Resets the loop to the whole clip; this throws when there are no frames.
		setLoopPoints(0, -1);
		framePos = 0;
		loopCount = 0;
		active = false;

		// One twentieth of a second of frames, e.g. 44100 Hz and frame size 4 give 2205*4 = 8820
		// bytes.
		maxOutputBufferLen = (int) (format.getSampleRate() / 20.0F) * frameSize;

		// AudioSystem throws when no line supports the format.
		dataLine = AudioSystem.getSourceDataLine(format);
		dataLine.open(format);
		fireEvent(LineEvent.Type.OPEN);
	}

	/**
	 * The playback thread: writes the data from framePos, passing through the loop while loop
	 * passes remain, keeping at most maxOutputBufferLen bytes queued in the line.
	 */
	private void play() {
		dataLine.start();
		while (active) {
			// Set again on each pass, so after a loop jump the elapsed time restarts from
			// loopStart's time.
			timeStarted = System.currentTimeMillis() * 1000 - framesToMicroseconds(framePos);
			while (active && framePos < getPassEnd()) {
				// Bytes written to the line but not yet played.
				final int buffered = dataLine.getBufferSize() - dataLine.available();
				// Keeps at most about 50ms queued, so stop() drops little audio and loop changes
				// take effect soon. A 20ms sleep still leaves at least 30ms queued, so the line
				// does not run dry.
				if (buffered >= maxOutputBufferLen) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// An interrupt ends playback as if stop() had been called.
						active = false;
					}
					continue;
				}
				final int bytePos = framePos * frameSize;
				// E.g. a limit of 8820 bytes with 3000 queued allows 5820 more bytes, but never
				// past the end of the pass.
				final int len = Math.min(maxOutputBufferLen - buffered, getPassEnd() * frameSize - bytePos);
				// write returns bytes, so the count is turned back into frames.
				framePos += dataLine.write(audioData, bytePos, len) / frameSize;
			}
			if (!active || loopCount <= 0) {
				break;
			}
			// E.g. loop(1): the first pass ends after loopEnd, the count drops to 0, and the
			// second pass runs from loopStart to the last frame.
			framePos = loopStart;
			loopCount--;
		}
		// Reached the end rather than being stopped: let the line play out what it holds.
		if (active) {
			dataLine.drain();
			dataLine.stop();
			active = false;
			fireEvent(LineEvent.Type.STOP);
		}
	}

	/**
	 * The frame after the last one of the current pass: past loopEnd while loop passes remain,
	 * otherwise the end of the data.
	 */
	private int getPassEnd() {
		return loopCount > 0 ? loopEnd + 1 : frameLength;
	}

	private void fireEvent(final LineEvent.Type type) {
		final LineEvent event = new LineEvent(this, type, framePos);
		// The copy-on-write list lets a listener add or remove listeners during update. Events
		// come on the caller's thread or on the playback thread.
		for (final LineListener listener : listeners) {
			listener.update(event);
		}
	}

	private byte[] audioData;
	private int maxOutputBufferLen;
	private volatile Thread playbackThread;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
}
