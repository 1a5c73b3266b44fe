package com.dramero.patchwork.app.scenecomposer.viewer;

import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addClip;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.awaitLast;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.newLocation;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.openLines;
import static org.junit.Assert.assertEquals;

import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.Line;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioPlayerControlPanelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The Player's Sound... dialog: a slider's middle is volume 1, so a quarter halves the music
	 * (AudioPlayer's volume 0.5 divides samples by 4.16), zero silences the ambience and the right
	 * end plays at full volume.
	 */
	@Test
	public void slidersSetTheMusicAndAmbienceVolumes() throws Exception {
		final SceneLocation location = newLocation(folder.getRoot());
		final SoundClip music = addClip(location, "music", 2000);
		final SoundClip ambience = addClip(location, "ambience", 600);
		// Lines open before the player starts; awaitLast looks only at lines opened since.
		final Set<Line> before = openLines();
		final LayeredAudioPlayer player = new LayeredAudioPlayer(new SimulationClock(20));
		player.start();
		final AudioPlayerControlPanel panel = new AudioPlayerControlPanel(player);
		// Sliders are kept in the panel's component order; the test drives index 0 for music and
		// index 2 for ambience.
		final List<JSlider> sliders = new ArrayList<JSlider>();
		for (final Component c : panel.getComponents()) {
			if (c instanceof JSlider) {
				sliders.add((JSlider) c);
			}
		}

		SwingUtilities.invokeAndWait(() -> {
			player.playClip(LayeredAudioPlayer.SCORE_FOREGROUND, music, true, 0);
			player.playClip(LayeredAudioPlayer.AMBIENT, ambience, true, 0);
		});
		// 2000 + 600 = 2600: both layers at their initial volume, unscaled.
		assertEquals(2600, awaitLast(before, 2600));
		SwingUtilities.invokeAndWait(() -> {
			sliders.get(0).setValue(25);
			sliders.get(2).setValue(0);
		});
		// Music 2000 / 4.16 is about 480.8, kept as 480, and the silenced ambience adds 0.
		assertEquals(480, awaitLast(before, 480));
		// The right end (volume 2) plays no louder than the middle.
		SwingUtilities.invokeAndWait(() -> sliders.get(0).setValue(100));
		// Music back to 2000 while the ambience stays at 0, so the total is 2000, the same as at
		// volume 1.
		assertEquals(2000, awaitLast(before, 2000));
	}
}
