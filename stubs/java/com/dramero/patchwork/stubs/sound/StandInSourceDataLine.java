// Stand-in for a sound device on machines without one: registered for the test classpath through
// META-INF/services, it is never part of the main code.
package com.dramero.patchwork.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/**
 * A source line that plays into nothing: while started, its buffer drains at the frame rate of the
 * format it was opened with, measured on System.nanoTime, and write blocks while the buffer is full.
 * Written bytes are scaled by the MASTER_GAIN and MUTE controls (-80 to +6.02 dB, as on a JDK
 * device). The last {@link #RECORD_SECONDS} of what it has played are kept for
 * {@link #getConsumed()}.
 */
public class StandInSourceDataLine implements SourceDataLine {

	/** How much of the played bytes {@link #getConsumed()} keeps, in seconds of the format. */
	public static final int RECORD_SECONDS = 10;

	private final StandInMixer mixer;
	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.625f, -1, 0f, "dB") {
	};
	private final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) {
	};

	private AudioFormat format;
	private int frameSize;
	private int bufferSize;
	private boolean open;
	private boolean running;
	/** Bumped by stop, flush and close, so blocked writes and drains return. */
	private int interruptions;

	/**
	 * The last written bytes, scaled; the byte written n-th is at n modulo its length. Those
	 * before {@link #played} have been played, the rest (at most bufferSize) are queued.
	 */
	private byte[] record;
	private long written;
	private long played;
	/** While running, {@link #played} grows from anchorPlayed at the frame rate since anchorNanos. */
	private long anchorNanos;
	private long anchorPlayed;

	StandInSourceDataLine(final StandInMixer mixer, final AudioFormat format) {
		this.mixer = mixer;
		this.format = format;
		frameSize = format.getFrameSize();
	}

	/**
	 * @param bufferSize in bytes, rounded down to whole frames; NOT_SPECIFIED gives half a second
	 */
	@Override
	public synchronized void open(final AudioFormat format, final int bufferSize) {
		this.format = format;
		frameSize = format.getFrameSize();
		final int bytesPerSecond = (int) format.getFrameRate() * frameSize;
		this.bufferSize = (bufferSize == AudioSystem.NOT_SPECIFIED ? bytesPerSecond / 2 : bufferSize) / frameSize * frameSize;
		record = new byte[Math.max(this.bufferSize, RECORD_SECONDS * bytesPerSecond)];
		written = 0;
		played = 0;
		running = false;
		open = true;
		mixer.lineOpened(this);
	}

	@Override
	public void open(final AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open() {
		open(format);
	}

	@Override
	public synchronized void close() {
		advance();
		open = false;
		running = false;
		interruptions++;
		notifyAll();
		mixer.lineClosed(this);
	}

	@Override
	public synchronized boolean isOpen() {
		return open;
	}

	/**
	 * Queues whole frames, scaled by the gain and mute controls as they are now, blocking while the
	 * buffer is full. Returns early, with the bytes queued so far, if the line is stopped, flushed or
	 * closed meanwhile.
	 */
	@Override
	public synchronized int write(final byte[] b, final int off, final int len) {
		if (len % frameSize != 0) {
			throw new IllegalArgumentException("Not a whole number of frames: " + len + " bytes");
		}
		final byte[] data = scale(b, off, len, mute.getValue() ? 0 : Math.pow(10, gain.getValue() / 20));
		final int startInterruptions = interruptions;
		boolean interrupted = false;
		int done = 0;
		while (done < len && open && interruptions == startInterruptions) {
			advance();
			final int n = Math.min(len - done, bufferSize - (int) (written - played));
			for (int i = 0; i < n; i++) {
				record[(int) ((written + i) % record.length)] = data[done + i];
			}
			written += n;
			done += n;
			if (done < len) {
				interrupted |= await();
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return done;
	}

	/**
	 * Blocks while started until the queued bytes have played, or the line is stopped, flushed or
	 * closed.
	 */
	@Override
	public synchronized void drain() {
		final int startInterruptions = interruptions;
		boolean interrupted = false;
		advance();
		while (running && written > played && interruptions == startInterruptions) {
			interrupted |= await();
			advance();
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Drops the queued bytes.
	 */
	@Override
	public synchronized void flush() {
		advance();
		written = played;
		interruptions++;
		notifyAll();
	}

	@Override
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		anchorNanos = System.nanoTime();
		anchorPlayed = played;
		notifyAll();
	}

	/**
	 * Pauses playing, keeping the queued bytes.
	 */
	@Override
	public synchronized void stop() {
		advance();
		running = false;
		interruptions++;
		notifyAll();
	}

	@Override
	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Started and with bytes left to play.
	 */
	@Override
	public synchronized boolean isActive() {
		advance();
		return running && written > played;
	}

	@Override
	public synchronized AudioFormat getFormat() {
		return format;
	}

	@Override
	public synchronized int getBufferSize() {
		return bufferSize;
	}

	@Override
	public synchronized int available() {
		advance();
		return bufferSize - (int) (written - played);
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	/**
	 * The frames played since the line was opened.
	 */
	@Override
	public synchronized long getLongFramePosition() {
		advance();
		return played / frameSize;
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1000000.0 / format.getFrameRate());
	}

	/**
	 * Not measured, as on a JDK device.
	 */
	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public synchronized Line.Info getLineInfo() {
		return new DataLine.Info(SourceDataLine.class, format);
	}

	@Override
	public Control[] getControls() {
		return new Control[] { gain, mute };
	}

	@Override
	public boolean isControlSupported(final Control.Type control) {
		return control == FloatControl.Type.MASTER_GAIN || control == BooleanControl.Type.MUTE;
	}

	@Override
	public Control getControl(final Control.Type control) {
		if (control == FloatControl.Type.MASTER_GAIN) {
			return gain;
		}
		if (control == BooleanControl.Type.MUTE) {
			return mute;
		}
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	/**
	 * A JDK line accepts listeners and sends OPEN, CLOSE, START and STOP events; this stub throws
	 * instead, so code that registers a listener fails here.
	 */
	@Override
	public void addLineListener(final LineListener listener) {
		throw new UnsupportedOperationException("The stand-in sound device sends no line events");
	}

	@Override
	public void removeLineListener(final LineListener listener) {
		throw new UnsupportedOperationException("The stand-in sound device sends no line events");
	}

	/**
	 * The bytes this line has played since it was opened, as scaled by its controls, up to the
	 * last {@link #RECORD_SECONDS} of them; still readable after the line is closed.
	 */
	public synchronized byte[] getConsumed() {
		advance();
		final long from = Math.max(0, written - record.length);
		final byte[] consumed = new byte[(int) (played - from)];
		for (int i = 0; i < consumed.length; i++) {
			consumed[i] = record[(int) ((from + i) % record.length)];
		}
		return consumed;
	}

	/**
	 * Moves {@link #played} on by the frames due since the anchor. When the buffer runs dry the
	 * anchor moves to now, so a gap in the writing is not counted as played.
	 */
	private void advance() {
		if (!running) {
			return;
		}
		final long now = System.nanoTime();
		final long due = anchorPlayed + (long) ((now - anchorNanos) * (double) format.getFrameRate() / 1e9) * frameSize;
		if (due >= written) {
			played = written;
			anchorNanos = now;
			anchorPlayed = written;
		} else {
			played = due;
		}
	}

	/**
	 * Waits a few milliseconds while running (the buffer drains meanwhile), or until notified while
	 * stopped.
	 *
	 * @return whether the wait was interrupted; like a JDK line this does not end the blocking
	 */
	private boolean await() {
		try {
			wait(running ? 5 : 0);
			return false;
		} catch (InterruptedException e) {
			return true;
		}
	}

	/**
	 * A copy of the samples multiplied by the factor and clipped, in this line's integer PCM format.
	 */
	private byte[] scale(final byte[] b, final int off, final int len, final double factor) {
		final byte[] out = new byte[len];
		final int size = frameSize / format.getChannels();
		final boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
		final boolean bigEndian = format.isBigEndian();
		final int shift = 64 - size * 8;
		final long max = (1L << (size * 8 - 1)) - 1;
		for (int i = 0; i < len; i += size) {
			long v = 0;
			for (int k = 0; k < size; k++) {
				v = (v << 8) | (b[off + i + (bigEndian ? k : size - 1 - k)] & 0xff);
			}
			v = signed ? (v << shift) >> shift : v - max - 1;
			v = Math.max(-max - 1, Math.min(max, Math.round(v * factor)));
			if (!signed) {
				v += max + 1;
			}
			for (int k = 0; k < size; k++) {
				out[i + (bigEndian ? size - 1 - k : k)] = (byte) v;
				v >>= 8;
			}
		}
		return out;
	}
}
