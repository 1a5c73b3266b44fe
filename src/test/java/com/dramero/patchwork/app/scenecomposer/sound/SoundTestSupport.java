package com.dramero.patchwork.app.scenecomposer.sound;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.stubs.sound.StandInMixer;
import com.dramero.patchwork.stubs.sound.StandInSourceDataLine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;

/**
 * Helpers for the sound tests: clips of one constant sample value, as game-format .wav files
 * (22050 Hz, 16-bit, stereo) in a one-location project, and the samples the stand-in device played.
 */
public final class SoundTestSupport {

	private SoundTestSupport() {
	}

	/**
	 * A location of a new project PW1, with the art dir (and so the sound dir) set to dir.
	 */
	public static SceneLocation newLocation(final File dir) {
		// The sound dir is found through the art dir, so this sets both.
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", dir.getPath());
		final PatchworkProject project = new PatchworkProject("PW1");
		project.addChildComponent("c", Card.class);
		final Card card = project.getCards().get(0);
		card.addChildComponent("s", Scene.class);
		final Scene scene = card.getScenes().get(0);
		scene.addChildComponent("l", SceneLocation.class);
		return scene.getLocations().get(0);
	}

	/**
	 * A clip of the location on a new 0.2 s .wav whose every sample is value.
	 */
	public static SoundClip addClip(final SceneLocation location, final String id, final int value) throws IOException {
		// 22050 / 5 = 4410 frames, 0.2 s. Each frame is 4 bytes (two 16-bit channels).
		final int frames = 22050 / 5;
		final byte[] pcm = new byte[frames * 4];
		// Each sample is little-endian: low byte first. The same value goes to every sample in
		// both channels.
		for (int i = 0; i < pcm.length; i += 2) {
			pcm[i] = (byte) value;
			pcm[i + 1] = (byte) (value >> 8);
		}
		// Written into the location's sound dir as id.wav, the name the clip is then given.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), AudioPlayer.REQUIRED_FORMAT, frames),
				AudioFileFormat.Type.WAVE, new File(location.getIODirectory(IOFileType.SOUND), id + ".wav"));
		location.addChildComponent(id, SoundClip.class);
		final List<SoundClip> clips = location.getSoundClips();
		// The new clip is the last in the list.
		final SoundClip clip = clips.get(clips.size() - 1);
		clip.setInputFilename(id + ".wav");
		return clip;
	}

	public static SoundSequence addSequence(final SceneLocation location, final String id) {
		location.addChildComponent(id, SoundSequence.class);
		final List<SoundSequence> sequences = location.getSoundSequences();
		return sequences.get(sequences.size() - 1);
	}

	/**
	 * Adds a looping entry to the sequence.
	 */
	public static SoundSequenceEntry addEntry(final SoundSequence sequence, final String layerID, final SoundClip clip,
			final float volume, final int startDelayMillis, final int fadeInMillis) {
		sequence.addEntry();
		final List<SoundSequenceEntry> entries = sequence.getEntries();
		final SoundSequenceEntry entry = entries.get(entries.size() - 1);
		entry.setLayerID(layerID);
		entry.setSoundClip(clip);
		entry.setLoop(true);
		entry.setVolume(volume);
		entry.setStartDelayMillis(startDelayMillis);
		entry.setTransitionMillis(fadeInMillis);
		return entry;
	}

	/**
	 * The stand-in device's source lines open now.
	 */
	public static Set<Line> openLines() {
		// Copied into a set so that later calls can be compared against it.
		return new HashSet<Line>(Arrays.asList(AudioSystem.getMixer(StandInMixer.INFO).getSourceLines()));
	}

	/**
	 * The left samples the line has played (of its last ten seconds).
	 */
	public static short[] played(final StandInSourceDataLine line) {
		final byte[] bytes = line.getConsumed();
		final short[] result = new short[bytes.length / 4];
		for (int i = 0; i < result.length; i++) {
			// Left channel only: the low byte is masked to unsigned, and the high byte carries the
			// sign.
			result[i] = (short) ((bytes[4 * i] & 0xff) | (bytes[4 * i + 1] << 8));
		}
		return result;
	}

	/**
	 * The line opened since before that has played the most.
	 */
	public static StandInSourceDataLine newestPlayer(final Set<Line> before) {
		// Null when no line has opened since before.
		StandInSourceDataLine result = null;
		for (final Line line : openLines()) {
			if (!before.contains(line) && (result == null || played((StandInSourceDataLine) line).length > played(result).length)) {
				result = (StandInSourceDataLine) line;
			}
		}
		return result;
	}

	/**
	 * Waits up to five seconds for the last sample played by {@link #newestPlayer} to be expected,
	 * and returns the last sample seen.
	 */
	public static int awaitLast(final Set<Line> before, final int expected) throws InterruptedException {
		int last = Integer.MIN_VALUE;
		// 100 tries 50 ms apart make the five seconds.
		for (int i = 0; i < 100 && last != expected; i++) {
			Thread.sleep(50);
			final StandInSourceDataLine line = newestPlayer(before);
			// With no line yet, nothing counts as played.
			final short[] played = line == null ? new short[0] : played(line);
			// MIN_VALUE is below any short sample, so it never equals expected.
			last = played.length == 0 ? Integer.MIN_VALUE : played[played.length - 1];
		}
		return last;
	}
}
