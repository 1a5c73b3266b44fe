/*
 * Describes a transition between streams: process fills outputBuffer with transitionLength frames
 * built from both buffers starting at offset.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import javax.sound.sampled.AudioFormat;

/*
 * Interface for performing transitions between sound streams
 */
public interface Transitioner {
	public void process(byte[] sourceBuffer, byte[] targetBuffer, int offset, byte[] outputBuffer, int outputBufferOffset, int transitionLength, AudioFormat format);
	
	public String getName();
	public String getParameters();
}
