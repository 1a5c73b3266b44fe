package com.dramero.patchwork.app.scenecomposer.model.sound;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.app.scenecomposer.sound.ArrayClip;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * A project component for one sound file, holding its base volume and caching its decoded data,
 * format, clip and gain and mute controls.
 */
public class SoundClip extends ProjectComponent {

	public static final Icon ICON = IconLoader.loadIcon("silk/sound.png");

	public static final String SOUND_FILE_EXTENSION = "wav";

	public static class Transcoder extends ProjectComponent.Transcoder<SoundClip> {

		private static final String ELEMENT_NAME = "SoundClip";

		private static final String ATTR_ANIM_FILENAME = "animationFilename";
		private static final String ATTR_VOLUME = "volume";

		public Transcoder() {

			super(ELEMENT_NAME, SoundClip.class);

		}

		@Override
		protected SoundClip decode(String id, Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren) {

			SoundClip result = new SoundClip(id);

			String animFilename = attributes.get(ATTR_ANIM_FILENAME);
			if (animFilename != null) result.inputFile = new File(animFilename);

			if (attributes.containsKey(ATTR_VOLUME))
				result.baseVolume = Float.valueOf(attributes.get(ATTR_VOLUME));

			return result;

		}

		@Override
		protected void getAttributes(SoundClip object,
				Map<String, String> destination) {

			super.getAttributes(object, destination);

			if (object.inputFile != null)
				destination.put(ATTR_ANIM_FILENAME, object.inputFile.toString());

			destination.put(ATTR_VOLUME, Float.toString(object.baseVolume));

		}

	}

	public SoundClip(String id) {

		super(id);

	}

	/**
	 * Gets the name of the input file for this sound.
	 */
	public String getInputFilename() {

		File file = getInputFile();
		return file == null ? null : file.getName();

	}

	/**
	 * Sets the name of the file containing the data for this sound and
	 * discards any cached audio data.
	 * 
	 * @param inputFilename
	 *            The name of the sound file, or {@code null} to remove this
	 *            sound's file.
	 */
	public void setInputFilename(String inputFilename) {

		// The file is resolved against the COLLADA IO directory here, but every reader later keeps
		// only its name and looks it up in the SOUND directory.
		inputFile = inputFilename == null ? null : new File(getIODirectory(IOFileType.COLLADA), inputFilename);
		// These caches all come from the old file, so they are cleared together; the next getClip,
		// getSoundData or getAudioFormat reloads them.
		soundData = null;
		format = null;
		clip = null;
		gainControl = null;
		muteControl = null;

		fireModified();

	}

	/**
	 * Get the sound file as an AudioInputStream. If the file is published, it
	 * will be taken from the app resources; otherwise, it will be taken as an
	 * external file from the sound directory.
	 * 
	 * @throws IOException
	 * @throws UnsupportedAudioFileException
	 */
	public AudioInputStream getInputStream()
			throws UnsupportedAudioFileException, IOException {

		if (inputFile == null) return null;
		
		AudioInputStream result = null;
		InputStream istream = null;
		// The first element of the component path is taken to be the owning project.
		PatchworkProject project = (PatchworkProject)getPath().get(0);
		if (project.isPublished()) {
			istream = ResourceManager.getInputStream(getPublishedFilename());
			// AudioSystem needs mark and reset support to detect the format, which a raw resource
			// stream may lack.
			InputStream bufferedIn = new BufferedInputStream(istream);
			result = AudioSystem.getAudioInputStream(bufferedIn);
		} else if (inputFile != null) {
			File file = new File(getIODirectory(IOFileType.SOUND),
					inputFile.getName());
			result = AudioSystem.getAudioInputStream(file);
		}

		// Every stream opened here refreshes the cached format, so getAudioFormat can fill it as a
		// side effect.
		if (result != null) format = result.getFormat();

		return result;

	}

	// ======================= Audio Data Access ============================= /

	public Clip getClip() {

		// The clip is opened once and reused until setInputFilename clears it.
		if (clip != null) return clip;
		try {
			AudioInputStream audioInputStream = getInputStream();

			if (audioInputStream != null && LOGGER.isDebugEnabled()) {
				AudioFormat format = audioInputStream.getFormat();
				LOGGER.debug("Encoding: " + format.getEncoding());
				LOGGER.debug("Frames Per Second: "
						+ format.getFrameRate());
				LOGGER.debug("Samples per Second: "
						+ format.getSampleRate());
				LOGGER.debug("Frames Size (bytes): "
						+ format.getFrameSize());
				LOGGER.debug("Sample Size in bits: "
						+ format.getSampleSizeInBits());
				LOGGER.debug("Big-endian: "
						+ format.isBigEndian());
			}

			// The clip is made even when there is no input file, so callers get an unopened
			// ArrayClip rather than null; the controls then stay null.
			clip = new ArrayClip();
			if (audioInputStream != null) {
				clip.open(audioInputStream);
				gainControl = (FloatControl) clip
						.getControl(FloatControl.Type.MASTER_GAIN);
				muteControl = (BooleanControl) clip
						.getControl(BooleanControl.Type.MUTE);
				// Applies the stored base and fade levels to the newly found gain control.
				updateGain();
			}

		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		}

		return clip;

	}

	/**
	 * Sets the base volume level (0-1) for this sound. This volume does not
	 * reflect fading or other runtime gain controls.
	 * 
	 * @param volume
	 */
	public void setBaseVolume(float volume) {

		baseVolume = volume;
		updateGain();
		fireModified();

	}

	/**
	 * Gets the base volume for this sound.
	 * 
	 * @see #setBaseVolume(float)
	 * 
	 * @return
	 */
	public float getBaseVolume() {

		return baseVolume;

	}

	/**
	 * Plays the sound, stopping any previously playing copy of this sound.
	 * 
	 * @param loop
	 *            {@code true} to cycle through the sound indefinitely,
	 *            {@code false} to stop once the sound has finished playing.
	 */
	public void play(boolean loop) {

		Clip clip = getClip();
		if (clip == null) return;

		// Restarting from frame 0 while running would overlap nothing but would keep the old run
		// going, so it is stopped first.
		if (clip.isRunning()) stop();

		updateGain();
		clip.setFramePosition(0);
		// A loop count of 0 plays the clip once.
		clip.loop(loop ? Clip.LOOP_CONTINUOUSLY : 0);

	}

	/*
	 * See Clip.stop().
	 */
	public void stop() {

		updateGain();
		Clip clip = getClip();
		if (clip == null) return;

		if (clip.isRunning()) clip.stop();

	}

	/**
	 * Returns a value indicating whether this sound is currently playing.
	 * 
	 * @return
	 */
	public boolean isPlaying() {

		Clip clip = getClip();
		if (clip == null) return false;
		else return clip.isRunning();

	}

	/**
	 * Gets the fade level (0-1) for this sound.
	 * 
	 * @see #setFadeLevel(float)
	 */
	public float getFadeLevel() {

		return fadeLevel;

	}

	/**
	 * Sets the fade level (0-1) for this sound. This value is used by the game
	 * for controlling cooldowns, transitions, etc. It is multiplied by the
	 * base volume to determine the actual volume level.
	 * 
	 * @param fadeLevel
	 */
	public void setFadeLevel(float fadeLevel) {

		this.fadeLevel = fadeLevel;
		updateGain();

	}

	/*
	 * Sets the clip's mute control, if it has one.
	 */
	public void setMuted(boolean muted) {

		// Loads the clip first so the mute control exists if the clip offers one.
		getClip();
		if (muteControl == null) return;
		muteControl.setValue(muted);

	}

	/*
	 * Reads the clip's mute control, if it has one.
	 */
	public boolean isMuted() {

		getClip();
		if (muteControl == null) return false;
		return muteControl.getValue();

	}

	/*
	 * See Clip.isActive()
	 */
	public boolean isActive() {

		Clip clip = getClip();
		if (clip == null) return false;
		else return clip.isActive();

	}

	/**
	 * Gets the duration of this sound in milliseconds.
	 */
	public int getDurationInMillis() {

		Clip clip = getClip();
		if (clip == null) return 0;
		else return (int) (clip.getMicrosecondLength() / 1000l);

	}

	/**
	 * Get a byte array containing the data for this sound, in standard
	 * byte-interleaved format.
	 */
	public byte[] getSoundData() {

		if (soundData != null) return soundData;

		AudioInputStream stream = null;
		try {
			stream = getInputStream();

			if (stream != null) {
				int frameLength = (int) stream.getFrameLength();
				int frameSize = stream.getFormat().getFrameSize();
				// Example: 44100 frames of 16-bit stereo, frame size 4, give 176400 bytes.
				int len = frameLength * frameSize;
				soundData = new byte[len];
				int numRead = 0, offset = 0;
				// Reads until the stream reports end of data with -1.
				while (numRead != -1) {
					numRead = stream.read(soundData, offset, len - offset);
					offset += numRead;
				}
			}

		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return soundData;

	}

	/**
	 * Get the format of this sound.
	 */
	public AudioFormat getAudioFormat() {

		if (format == null) {
			try {
				getInputStream();
			} catch (UnsupportedAudioFileException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return format;

	}

	public boolean publish() {

		// The published name is the GUID plus ".wav", the same as getPublishedFilename.
		String filename = getGUID() + "." + SOUND_FILE_EXTENSION;
		long lastModified = getLastModified();
		long fileLastModified = ResourceManager.getLastModification(filename);

		// Publishing is skipped when the stored resource is at least as new as this component.
		if (lastModified <= fileLastModified) return false;

		try {
			AudioInputStream inputStream = getInputStream();
			if (inputStream == null) return false;

			ResourceManager.publishSoundResource(inputStream, getGUID());
			return true;

		} catch (IOException e) {
			LOGGER.warn("Failed to publish " + getID()
					+ ": " + e.getMessage());
			return false;
		} catch (UnsupportedAudioFileException e) {
			LOGGER.warn("Failed to publish " + getID()
					+ ": " + e.getMessage());
		}

		return false;

	}

	public void preload() {

		getSoundData();

	}

	@Override
	public Icon getIcon() {

		return ICON;

	}

	public void updateGain() {

		// Example: base volume 0.5 and fade level 1 give 20 times log10 of 0.5, about -6.02 dB; a
		// product of 0 gives negative infinity.
		float adjustedVolume = baseVolume * fadeLevel;
		if (gainControl != null) {
			float dB = (float) (Math.log(adjustedVolume) * (20.0 / Math
					.log(10.0)));
			gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
		}

	}

	/**
	 * Only the file name is kept; the directory always comes from the SOUND IO directory.
	 */
	private File getInputFile() {

		if (inputFile == null)
			return null;
		else {
			return new File(PatchworkComposerProperties.getIODirectory(IOFileType.SOUND), inputFile.getName());
		}


	}

	private String getPublishedFilename() {

		return getGUID()
				+ "." + SOUND_FILE_EXTENSION;

	}

	private File inputFile;

	/**
	 * Base and fade levels both start at 1, meaning full volume and 0 dB.
	 */
	private float baseVolume = 1f;
	private AudioFormat format;
	private byte[] soundData;

	private float fadeLevel = 1f;
	private Clip clip;

	private FloatControl gainControl;
	private BooleanControl muteControl;

	private static final Logger LOGGER = Logger
			.getLogger(SoundClip.class);

}
