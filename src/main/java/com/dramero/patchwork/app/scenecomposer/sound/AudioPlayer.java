/*
 * Mixes up to sixteen in-memory PCM clips and plays them on a sound output line from a background
 * thread. Callers register clips by ID through the synchronized public methods, and the mixing
 * thread reads the shared track list under the same lock. The thread must be started with start()
 * before anything is heard. Each track keeps a frame cursor, an optional end frame and a stepwise
 * fade schedule, which together set the gain of every sample it returns.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import com.dramero.patchwork.util.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

public class AudioPlayer {
	
	public AudioPlayer() {
		// The thread is only created here; playback begins when start() is called.
		thread = createThread();
	}
	
	private Thread createThread() {
		return new Thread() {
			@Override
			public void run() {
				try {
					AudioPlayer.this.run();
				} catch(LineUnavailableException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	public synchronized void start() {
		if(active) {
			return;
		}
		
		active = true;
		// A Java Thread can be started only once, so after a stop a fresh one is built. The old
		// thread notices it is no longer the current one and exits.
		if(thread.getState() != Thread.State.NEW) {
			thread = createThread();
		}
		thread.start();
	}
	
	public synchronized void stop() {
		active = false;
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	/**
	 * The format must match REQUIRED_FORMAT and the ID may replace an existing track; loopCount
	 * below zero plays forever, and the volume starts at zero and fades to initialVolume.
	 */
	public synchronized void playTrack(String id, byte[] soundData, AudioFormat format, int loopCount, float initialVolume, int fadeInMillis) {
		if(!REQUIRED_FORMAT.matches(format)) {
			throw new IllegalArgumentException("Incompatible audio format: " + format);
		}
		// The limit is checked before a same-ID track is removed, so with sixteen tracks even a
		// replacement is refused.
		if(tracks.size() >= MAX_TRACKS) {
			throw new IllegalArgumentException("Maximum track count exceeded.");
		}
		if(tracksByID.containsKey(id)) {
			removeTrack(id);
		}

		Track track = new Track(id, soundData);
		track.start(loopCount, initialVolume, fadeInMillis);
		tracksByID.put(id, track);
		tracks.add(track);
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Playing Clip: " + id);
		}
		// Wakes the mixing thread if it is in its half-second idle sleep, so the new track starts
		// promptly.
		thread.interrupt();
	}
	
	/**
	 * HashMap.keySet returns a live view, so later adds and removals show through it.
	 */
	public Set<String> getTrackIDs() {
		return tracksByID.keySet();
	}
	
	public synchronized int getTrackCount() {
		return tracks.size();
	}
	
	public synchronized void stopTrack(String id, int fadeOutMillis) {
		Track track = tracksByID.get(id);
		if(track != null) {
			track.stop(fadeOutMillis);
		}
	}
	
	/**
	 * Drops every track at once without a fade; the mixing thread then finds no tracks and goes
	 * idle.
	 */
	public synchronized void stopAllTracks() {
		tracksByID.clear();
		tracks.clear();
	}
	
	public synchronized boolean isPlaying() {
		return !tracks.isEmpty();
	}
	
	public synchronized boolean isTrackPlaying(String id) {
		return tracksByID.containsKey(id);
	}
	
	public synchronized void setTrackVolume(String id, float volume) {
		Track track = tracksByID.get(id);
		if(track != null) {
			track.setVolume(volume);
		}
	}

	private void run() throws LineUnavailableException {
		SourceDataLine dataLine = AudioSystem.getSourceDataLine(REQUIRED_FORMAT);
		dataLine.open(REQUIRED_FORMAT);
		dataLine.start();
		
		int frameSize = REQUIRED_FORMAT.getFrameSize();
		// For example, a line buffer of 8820 bytes gives 2205 frames, a transfer of 551 frames,
		// 1102 samples and 2204 bytes.
		int dataLineBufferFrames = dataLine.getBufferSize() / frameSize;
		int transferBufferFrames = dataLineBufferFrames / 4;
		int transferBufferSamples = transferBufferFrames * REQUIRED_FORMAT.getChannels();
		int transferBufferBytes = transferBufferFrames * frameSize;
		
		// One sample buffer per possible track, indexed by the track's position in the list.
		int[][] trackBuffers = new int[MAX_TRACKS][transferBufferSamples];
		int[] trackSamplesRead = new int[MAX_TRACKS];
		byte[] mixBuffer = new byte[transferBufferBytes];
		
		while(true) {
			int trackCount = 0;
			boolean active = false;
			
			synchronized(this) {
				// A thread replaced by a later start() sees a different thread field and shuts
				// down, even while active is true again.
				active = this.active && thread == Thread.currentThread();
				trackCount = tracks.size();
			}
			
			if(!active) {
				// Clean up and exit.
				dataLine.drain();
				dataLine.stop();
				dataLine.close();
				dataLine = null;
				break;
			}
			
			if(trackCount > 0) {
				int available = dataLine.available();
				// Work only when a whole transfer buffer fits in the line, so the write below need
				// not wait for space.
				if(available >= transferBufferBytes) {
					// Synchronize and read tracks.
					int maxSamplesRead = 0;
					int finishedTrackCount = 0;
					List<Track> finishedTracks = new ArrayList<Track>();
					synchronized(this) {
						// The count is read again because tracks may have been added or removed
						// since the unlocked check.
						trackCount = tracks.size();
						for(int i=0; i<trackCount; i++) {
							Track track = tracks.get(i);
							int samplesRead = track.read(trackBuffers[i]);
							maxSamplesRead = Math.max(maxSamplesRead, samplesRead);
							
							// Track.read returns zero only once a finite track has passed its end
							// frame.
							if(samplesRead == 0) {
								// The track is done playing.
								finishedTrackCount++;
								finishedTracks.add(track);
							}

							trackSamplesRead[i] = samplesRead;
						}
					}
					
					// Only perform mix operation if we've read some audio data.
					if(maxSamplesRead > 0) {
						mix(trackBuffers, mixBuffer, trackCount, trackSamplesRead);
						// Each 16-bit sample is two bytes, so the sample count is doubled.
						int bytesWritten = dataLine.write(mixBuffer, 0, maxSamplesRead * 2);
						
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Wrote " + bytesWritten + " audio bytes.");
						}
						
						framePos += bytesWritten / frameSize;
					}
					
					// Retire any complete tracks.
					if(finishedTrackCount > 0) {
						synchronized(this) {
							for(Track track : finishedTracks) {
								String id = track.getId();
								// The ID may already belong to a newer track added during the mix;
								// only the exact finished instance is removed.
								if(tracksByID.get(id) != track) {
									continue;
								}
								removeTrack(id);
								if(LOGGER.isDebugEnabled()) {
									LOGGER.debug("Retiring track " + id);
								}
							}
						}
					}
				}
				
				// A nonzero frame count with the buffer fully available means everything queued
				// has already played out.
				if(framePos != 0 && dataLine.getBufferSize() == dataLine.available()) {	// Kluge to track underrun.
					System.err.println("Buffer underrun!");
				}
			} else {
				try {
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Sleeping...");
					}
					
					// playTrack interrupts this sleep, which the empty catch turns into an
					// immediate new pass.
					Thread.sleep(500);
				} catch(InterruptedException e) {}
			}
		}
	}
	
	private synchronized void removeTrack(String id) {
		Track track = tracksByID.remove(id);
		if(track != null) {
			tracks.remove(track);
		}
	}
	
	/**
	 * Sums the tracks sample by sample into little-endian 16-bit bytes. A track adds only its
	 * first trackLengths[t] samples, so a short final read leaves silence after it for that track.
	 */
	private void mix(int[][] tracks, byte[] destination, int trackCount, int[] trackLengths) {
		int frameSize = REQUIRED_FORMAT.getFrameSize();
		int channels = REQUIRED_FORMAT.getChannels();
		int bytesPerSample = frameSize / channels;
		int trackLen = tracks[0].length;
		
		for(int sampleIndex = 0, byteIndex = 0; sampleIndex < trackLen; sampleIndex++, byteIndex += bytesPerSample) {
			// Sum the samples in each track. TODO: Pan and modulate samples to keep them in the desired range.
			int mixedSample = 0;
			for(int t=0; t<trackCount; t++) {
				int[] track = tracks[t];
				if(sampleIndex < trackLengths[t]) {
					mixedSample += track[sampleIndex];
				}
			}
			
			// The sum is not limited, and only its low 16 bits are kept: 20000 + 20000 = 40000 is
			// written as -25536.
			int16ToBytes(mixedSample, destination, byteIndex);
		}
	}
	
	/**
	 * Little-endian: the low byte is masked to stop sign extension, and the high byte keeps its
	 * sign. Bytes 0x34, 0x12 give 4660; 0x00, 0xFF give -256.
	 */
	private static int bytesToInt16(byte[] bytes, int offset) {
		// TODO: Support for varying formats.
		return ((bytes[offset + 0] & 0xFF) | (bytes[offset + 1] << 8));
	}
	
	private static void int16ToBytes(int sample, byte[] bytes, int offset) {
		bytes[offset + 0] = (byte)(sample & 0xFF);				// Lower eight bits.
		bytes[offset + 1] = (byte)((sample >> 8) & 0xFF);		// Upper eight bits.
	}
	
	/**
	 * Holds one clip's decoded samples and its playback state. It is touched only while the owning
	 * player's lock is held.
	 */
	private static class Track {
		
		public Track(String id, byte[] soundData) {
			this.id = id;
			this.soundData = soundData;
			
			int frameSize = AudioPlayer.REQUIRED_FORMAT.getFrameSize();
			int channels = AudioPlayer.REQUIRED_FORMAT.getChannels();
			int bytesPerSample = frameSize / channels;
			
			// Samples are scaled by VOLUME_RESOLUTION so that dividing by decibelsInv (100 at full
			// volume) gives the original value back.
			soundDataInt = new int[soundData.length / bytesPerSample];
			for(int i=0, bytePos=0; i<soundDataInt.length; i++, bytePos += 2) {
				soundDataInt[i] = VOLUME_RESOLUTION * AudioPlayer.bytesToInt16(soundData, bytePos);
			}
			
			clipFrameLength = soundData.length / AudioPlayer.REQUIRED_FORMAT.getFrameSize();
		}
		
		/**
		 * Fills the whole destination from the current frame, wrapping to the clip start. It
		 * returns the usable sample count, cut at the end frame for finite tracks.
		 */
		public int read(int[] destination) {
			if(!isContinuous() && getFramesRemaining() == 0) {
				// Track read on empty clip.
				return 0;
			}
			
			int channels = AudioPlayer.REQUIRED_FORMAT.getChannels();
			
			// We'll start the read operation at this relative frame position.
			int samplePos = (int) (currentFrame % clipFrameLength) * channels;
			
			int samplesRead = getIntData(soundDataInt, destination, samplePos, currentFrame, true);
			
			// If this clip will end in the current buffer, shrink the number of playable samples to match the end position.
			if(!isContinuous()) {
				// For example, with endFrame 999 and currentFrame 900, 100 frames remain, so at
				// most 200 stereo samples are returned.
				samplesRead = (int) Math.min(samplesRead, getFramesRemaining() * channels);
			}
			
			currentFrame += samplesRead / channels;
			if(!isContinuous()) {
				// Clamping to endFrame + 1 makes getFramesRemaining reach exactly zero, so the
				// next read returns 0.
				currentFrame = Math.min(currentFrame, endFrame + 1);
			}
			
			return samplesRead;
		}
		
		public String getId() {
			return id;
		}
		
		public boolean isContinuous() {
			// Long.MIN_VALUE is the marker for endless looping.
			return endFrame == Long.MIN_VALUE;
		}
		
		public long getFramesRemaining() {
			if(isContinuous()) {
				return -1;
			}
			
			// endFrame is inclusive, hence the +1.
			return endFrame - currentFrame + 1;
		}
		
		public void start(int loopsRemaining, float initialVolume, int fadeInMillis) {
			currentFrame = 0;
			setLoopsRemaining(loopsRemaining);
			
			// Set fade state.
			setVolume(0.0f);
			fadeToVolume(initialVolume, fadeInMillis);
		}
		
		public void setLoopsRemaining(int loopsRemaining) {
			// Two loops of a 1000-frame clip from frame 0 give endFrame 1999; zero loops give -1,
			// so the first read already reports the end.
			endFrame = (loopsRemaining < 0) ? Long.MIN_VALUE : currentFrame + (loopsRemaining * clipFrameLength) - 1;
		}
		
		public float getVolume() {
			return volume;
		}
		
		public void stop(int fadeOutMillis) {
			// At 22050 frames per second, 500 ms is 11025 frames. This also turns an endless track
			// into a finite one.
			int fadeDurationFrames = (int) (AudioPlayer.REQUIRED_FORMAT.getFrameRate() / 1000.0f * fadeOutMillis);
			endFrame = currentFrame + fadeDurationFrames;
			
			// Set end state.
			fadeToVolume(0.0f, fadeOutMillis);
		}
		
		public void setVolume(float volume) {
			// The divisor is recomputed every time the volume changes.
			this.volume = MathUtils.clamp(volume, 0.0f, 1.0f);
			this.decibelsInv = getDecibelsInv(this.volume);
				
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Setting volume = " + volume + ", denom = " +decibelsInv);
			}
		}
		
		public void fadeToVolume(float targetVolume, int fadeDurationMillis) {
			if(fadeDurationMillis == 0) {
				// Instantaneous volume adjustment.
				setVolume(targetVolume);
				return;
			}
			
			targetVolume = MathUtils.clamp(targetVolume, 0.0f, 1.0f);
			
			// Milliseconds become frames at the format's frame rate; the fade then starts at the
			// current frame.
			int fadeDurationFrames = (int) (AudioPlayer.REQUIRED_FORMAT.getFrameRate() / 1000.0f * fadeDurationMillis);
			long fadeStartFrame = currentFrame;
			long fadeEndFrame = fadeStartFrame + fadeDurationFrames;
			fadeToVolume(targetVolume, fadeStartFrame, fadeEndFrame);
		}
		
		/**
		 * Copies bytes from the start index until the destination is full. At the source end it
		 * either wraps to index 0 or stops, and it returns the count copied.
		 */
		private int getByteData(byte[] source, byte[] destination, int sourceStartIndex, boolean wrap) {
			// Loop through source range and transfer data to destination.
			int destIndex = 0;
			int sourceIndex = sourceStartIndex;
			while(destIndex < destination.length) {
				destination[destIndex] = source[sourceIndex];
				destIndex++;
				sourceIndex++;
				
				if (sourceIndex == source.length) {
					// Hit end of data. Wrap if configured.
					if(wrap) {
						sourceIndex = 0;
					} else {
						break;
					}
				}
			}
			
			return destIndex;
		}
		
		/**
		 * Copies volume-scaled samples with wraparound, advancing the fade once per completed
		 * frame, so gain changes within a buffer at frame precision.
		 */
		private int getIntData(int[] source, int[] destination, int sourceStartIndex, long startFrame, boolean wrap) {
			// Loop through source range and transfer data to destination.
			int destIndex = 0;
			int sourceIndex = sourceStartIndex;
			long frame = startFrame;
			while(destIndex < destination.length) {
				int sample = source[sourceIndex];
				
				// Increment frame counter.
				// TODO: Support for varying audio formats.
				if(sourceIndex % 2 == 1) {
					// Should have read all samples of this frame. Increment frame number.
					frame++;
					// An odd index is the second, right-channel sample of a stereo frame, so the
					// frame is complete here.
					updateDecibelsInv(frame);
				}
				
				// Set destination sample.
				destination[destIndex] = volumeAdjust(sample);
				destIndex++;
				sourceIndex++;
				
				if (sourceIndex == source.length) {
					// Hit end of data. Wrap if configured.
					if(wrap) {
						sourceIndex = 0;
					} else {
						break;
					}
				}
			}
			
			return destIndex;
		}
		
		private void fadeToVolume(float targetVolume, long fadeStartFrame, long fadeEndFrame) {
			// Stop the current fade.
			fadeIndex = -1;
			fadeFrames = null;
			fadeVolumes = null;
			
			// A zero-length fade sets the target at once.
			if(fadeStartFrame == fadeEndFrame) {
				// Immediately set the volume to the target.
				setVolume(targetVolume);
				
				return;
			}
			
			targetVolume = MathUtils.clamp(targetVolume, 0.0f, 1.0f);
			
			// One fade stage per hundredth of volume change.
			int fadeSteps = (int)(Math.abs(targetVolume - volume) * 100);
			// Each hundredth of volume change is one step: going from 0.0 to 0.8 gives 80 steps
			// spread over the fade frames.
			fadeFrames = new int[fadeSteps];
			fadeVolumes = new float[fadeSteps];
			
			for(int i=0; i<fadeSteps; i++) {
				// The fraction runs from 0 at the first step to 1 at the last, so the final step
				// lands on the target volume and end frame.
				float fadeFraction = (float)i / (fadeSteps - 1);
				fadeFrames[i] = (int) MathUtils.interpolate(fadeFraction, fadeStartFrame, fadeEndFrame);
				fadeVolumes[i] = (float) MathUtils.interpolate(fadeFraction, this.volume, targetVolume);
			}
			
			// Start the fade immediately.
			fadeIndex = 0;
		}
		
		/**
		 * Maps volume to the integer divisor used by volumeAdjust: 0 for silence,
		 * VOLUME_RESOLUTION for full volume. Values in between come from where 10^volume falls
		 * between 1 and 10.
		 */
		private int getDecibelsInv(float volume) {
			int result;
			
			if(volume == 0.0f) {
				result = 0;
			} else if(volume == 1.0f) {
				result = VOLUME_RESOLUTION;
			} else {
				float db1 = (float)(1.0 / MathUtils.rangeFraction(Math.pow(10.0, volume), 1.0, 10.0));
				float db2 = (float)(1.0 + 20.0 * Math.log10(1.0f / volume));
				result = Math.round(VOLUME_RESOLUTION * db1);
			}
			
			return result;
		}
		
		private void updateDecibelsInv(long frame) {
			// Moves at most one step per frame, once the frame has passed the next step's frame;
			// after the last step the schedule is cleared.
			if(fadeIndex >= 0 && fadeIndex < (fadeFrames.length - 1)) {
				if(frame > fadeFrames[fadeIndex + 1]) {
					// Update the volume to the next in-between setting.
					fadeIndex++;
					setVolume(fadeVolumes[fadeIndex]);
					
					if(LOGGER.isDebugEnabled()) {
						LOGGER.debug("Updating fade volume to " + decibelsInv);
					}
					
					if(fadeIndex >= fadeFrames.length - 1) {
						// Finished fading.
						fadeIndex = -1;
						fadeFrames = null;
						fadeVolumes = null;
					}
				}
			}
		}
		
		private int volumeAdjust(int sample) {
			if(decibelsInv == 0) {
				return 0;
			}
			// Zero means silence, which avoids dividing by zero.
			return sample / decibelsInv;
		}
		
		private final String id;
		private final byte[] soundData;
		private final int[] soundDataInt;
		private final int clipFrameLength;
		/**
		 * The absolute frame count since start; the position in the clip is this value modulo
		 * clipFrameLength.
		 */
		private long currentFrame;
		/**
		 * The inclusive last frame to play, or Long.MIN_VALUE for endless looping.
		 */
		private long endFrame;
		private float volume = 1.0f;
		/**
		 * The divisor applied to the premultiplied samples.
		 */
		private int decibelsInv;
		private int volumeDecibels;
		/**
		 * Parallel to fadeVolumes: the frame at which each fade step takes effect.
		 */
		private int fadeFrames[];
		private float fadeVolumes[];
		/**
		 * Set to -1 when no fade is running.
		 */
		private int fadeIndex = -1;
		
		private static Logger LOGGER = Logger.getLogger(Track.class);
		private static final int VOLUME_RESOLUTION = 100;
	}
	
	/**
	 * Read by the mixing thread under the lock on each pass; once false, the thread drains and
	 * closes its line.
	 */
	private boolean active;
	private Thread thread;
	/**
	 * List order sets each track's buffer slot in run().
	 */
	private final List<Track> tracks = new ArrayList<Track>();
	private final Map<String, Track> tracksByID = new HashMap<String, Track>();
	/**
	 * Counts frames written and is used only to gate the underrun message.
	 */
	protected int framePos;
	
	/**
	 * Signed 16-bit little-endian stereo at 22050 Hz, four bytes per frame.
	 */
	public static final AudioFormat REQUIRED_FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050, 16, 2, 4, 22050, false);
	public static final int MAX_TRACKS = 16;
	/**
	 * Any negative loop count plays forever; this is the usual value to pass.
	 */
	public static final int LOOP_CONTINUOUSLY = -1;
	
	private static final Logger LOGGER = Logger.getLogger(AudioPlayer.class);
}
