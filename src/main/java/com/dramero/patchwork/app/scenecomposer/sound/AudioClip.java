package com.dramero.patchwork.app.scenecomposer.sound;

/**
 * A sound that can be played as a whole.
 */
public interface AudioClip {

	/**
	 * Starts playing the sound from its beginning.
	 */
	void play();
}
