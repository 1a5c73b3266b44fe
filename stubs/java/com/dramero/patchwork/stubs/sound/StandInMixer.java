// Stand-in for a sound device on machines without one: registered for the test classpath through
// META-INF/services, it is never part of the main code.
package com.dramero.patchwork.stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A mixer that offers any number of {@link StandInSourceDataLine}s, in signed or unsigned integer
 * PCM of any rate, sample size, channel count and byte order. It has no target lines and no
 * controls of its own. The lines it has open are those of {@link #getSourceLines()}.
 */
public class StandInMixer implements Mixer {

	public static final Mixer.Info INFO = new Mixer.Info("Stand-in sound device", "Patchwork stubs",
			"Plays nothing; consumes what is written at the format's rate", "1.0") {
	};

	/** The one mixer, since AudioSystem makes a new provider on each look-up. */
	static final StandInMixer MIXER = new StandInMixer();

	private static final AudioFormat.Encoding[] ENCODINGS = { AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED };

	private static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, offeredFormats(),
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** The format of a line asked for without one, as a JDK device would give. */
	private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100, 16, 2, true, false);

	private final List<StandInSourceDataLine> openLines = new CopyOnWriteArrayList<>();
	private volatile boolean open;

	private StandInMixer() {
	}

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE_INFO };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(final Line.Info info) {
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(final Line.Info info) {
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(final Line.Info info) {
		return info.matches(SOURCE_INFO);
	}

	/**
	 * A new, closed line in the first format the info asks for.
	 */
	@Override
	public Line getLine(final Line.Info info) {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("Line not supported: " + info);
		}
		final AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
		return new StandInSourceDataLine(this, formats.length > 0 ? formats[0] : DEFAULT_FORMAT);
	}

	/**
	 * Lines mix, so there is no limit on a supported line.
	 */
	@Override
	public int getMaxLines(final Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	/**
	 * The lines now open, in the order they were opened; each is a {@link StandInSourceDataLine}.
	 */
	@Override
	public Line[] getSourceLines() {
		return openLines.toArray(new Line[0]);
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(final Line[] lines, final boolean maintainSync) {
		throw new IllegalArgumentException("Lines cannot be synchronized");
	}

	@Override
	public void unsynchronize(final Line[] lines) {
		throw new IllegalArgumentException("Lines cannot be synchronized");
	}

	@Override
	public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
		open = true;
	}

	/**
	 * Closes the mixer and every line open on it.
	 */
	@Override
	public void close() {
		open = false;
		for (final StandInSourceDataLine line : openLines) {
			line.close();
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(final Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(final Control.Type control) {
		throw new IllegalArgumentException("Control not supported: " + control);
	}

	/**
	 * A JDK mixer accepts listeners and sends OPEN and CLOSE events; this stub throws instead.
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
	 * Called by a line when it opens (the mixer opening with it, as JDK mixers do) and closes.
	 */
	void lineOpened(final StandInSourceDataLine line) {
		open = true;
		openLines.add(line);
	}

	void lineClosed(final StandInSourceDataLine line) {
		openLines.remove(line);
	}

	/**
	 * Both byte orders of each encoding, everything else unspecified.
	 */
	private static AudioFormat[] offeredFormats() {
		final int any = AudioSystem.NOT_SPECIFIED;
		final AudioFormat[] formats = new AudioFormat[ENCODINGS.length * 2];
		for (int i = 0; i < formats.length; i++) {
			formats[i] = new AudioFormat(ENCODINGS[i / 2], any, any, any, any, any, i % 2 == 1);
		}
		return formats;
	}
}
