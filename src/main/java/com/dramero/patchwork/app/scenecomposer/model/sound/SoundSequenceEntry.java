/*
 * Describes one clip in a sound sequence: a reference to a SoundClip plus a loop flag, volume,
 * start delay, transition time and an optional layer ID. Each setter stores its value and then
 * calls fireModified. The Transcoder writes every field as an attribute and leaves out the layer
 * ID when it is null. On decode, any missing attribute keeps its field default (no loop, volume 1,
 * no delay, 1000 ms transition). The clip reference is rebuilt from its encoded string and
 * resolved only when getSoundClip is called.
 */
package com.dramero.patchwork.app.scenecomposer.model.sound;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.Map;

import javax.swing.Icon;

/**
 * Represents a sound clip in a sound sequence that may be played for a certain amount of time
 * at a certain volume.
 */
public class SoundSequenceEntry extends ProjectComponent {

	public static class Transcoder extends ProjectComponent.Transcoder<SoundSequenceEntry> {

		private static final String ELEMENT_NAME = "SoundSequenceEntry";

		private static final String ATTR_SOUND_CLIP = "soundClip";
		private static final String ATTR_LOOP = "loop";
		private static final String ATTR_VOLUME = "volume";
		private static final String ATTR_START_DELAY = "startDelayMillis";
		private static final String ATTR_TRANSITION = "transitionMillis";
		private static final String ATTR_LAYER_ID = "layerID";

		public Transcoder() {

			super(ELEMENT_NAME, SoundSequenceEntry.class);

		}

		@Override
		protected void getAttributes(SoundSequenceEntry object,
				Map<String, String> destination) {

			super.getAttributes(object, destination);

			// soundClip is never null here: the constructor installs an empty Reference, and both
			// decode and setSoundClip replace it with another Reference.
			destination.put(ATTR_SOUND_CLIP, object.soundClip.encode());
			destination.put(ATTR_LOOP, Boolean.toString(object.loop));
			destination.put(ATTR_VOLUME, Float.toString(object.volume));
			destination.put(ATTR_START_DELAY, Integer.toString(object.startDelayMillis));
			destination.put(ATTR_TRANSITION, Integer.toString(object.transitionMillis));
			
			if (object.layerID != null) {
				destination.put(ATTR_LAYER_ID, object.layerID);
			}

		}

		@Override
		protected final SoundSequenceEntry decode(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren) {

			SoundSequenceEntry result = new SoundSequenceEntry(id);

			// The entry is passed as the reference's owner so the stored clip string can be
			// resolved later through getSoundClip.
			result.soundClip =
				new Reference<SoundClip>(result, attributes.get(ATTR_SOUND_CLIP));

			// *else* defaults

			if (attributes.containsKey(ATTR_LOOP)) {
				// Boolean.valueOf treats any text other than "true", ignoring case, as false.
				result.loop = Boolean.valueOf(attributes.get(ATTR_LOOP));
			}

			if (attributes.containsKey(ATTR_VOLUME)) {
				// A malformed number makes Float.valueOf throw NumberFormatException, which ends
				// the whole decode; the same holds for the two integer attributes below.
				result.volume = Float.valueOf(attributes.get(ATTR_VOLUME));
			}

			if (attributes.containsKey(ATTR_START_DELAY)) {
				result.startDelayMillis = Integer.valueOf(attributes.get(ATTR_START_DELAY));
			}
			
			if (attributes.containsKey(ATTR_TRANSITION)) {
				result.transitionMillis = Integer.valueOf(attributes.get(ATTR_TRANSITION));
			}

			// nullable

			result.layerID = attributes.get(ATTR_LAYER_ID);

			return result;

		}

	}

	public SoundSequenceEntry(String id) {

		super(id);
		// An empty reference keeps getSoundClip and encoding from ever meeting a null field.
		soundClip = new Reference<SoundClip>();
	}
	
	public SoundClip getSoundClip() {
		// The reference is resolved on every call, so the result follows whatever clip the
		// reference currently points to.
		return soundClip.resolve();
	}

	public void setSoundClip(SoundClip soundClip) {
		// A new Reference owned by this entry replaces the old one instead of changing it in
		// place.
		this.soundClip = new Reference<SoundClip>(this, soundClip);
		fireModified();
	}

	public boolean isLoop() {
		return loop;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
		fireModified();
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
		fireModified();
	}

	public int getStartDelayMillis() {
		return startDelayMillis;
	}

	public void setStartDelayMillis(int startDelayMillis) {
		this.startDelayMillis = startDelayMillis;
		fireModified();
	}

	public int getTransitionMillis() {
		return transitionMillis;
	}

	public void setTransitionMillis(int transitionMillis) {
		this.transitionMillis = transitionMillis;
		fireModified();
	}

	public String getLayerID() {
		return layerID;
	}

	public void setLayerID(String layer) {
		layerID = layer;
		fireModified();
	}
	
	@Override
	public Icon getIcon() {
		return SoundSequence.ICON;
	}

	private boolean loop = false;
	private float volume = 1f;
	private int startDelayMillis = 0;
	/**
	 * This 1000 ms default also holds for decoded entries that have no transition attribute.
	 */
	private int transitionMillis = 1000;
	private String layerID = null;
	private Reference<SoundClip> soundClip;
}
