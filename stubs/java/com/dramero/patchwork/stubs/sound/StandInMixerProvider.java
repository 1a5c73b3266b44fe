// Stand-in for a sound device on machines without one: registered for the test classpath through
// META-INF/services, it is never part of the main code.
package com.dramero.patchwork.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers the one {@link StandInMixer} to javax.sound.sampled.AudioSystem.
 */
public class StandInMixerProvider extends MixerProvider {

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { StandInMixer.INFO };
	}

	/**
	 * @param info null or StandInMixer.INFO
	 */
	@Override
	public Mixer getMixer(final Mixer.Info info) {
		if (info != null && !info.equals(StandInMixer.INFO)) {
			throw new IllegalArgumentException("Mixer not provided: " + info);
		}
		return StandInMixer.MIXER;
	}
}
