/*
 * Plays previews from the sound clip and sound sequence editors and checks the sample values
 * SoundTestSupport reports for the output lines. Clips, entries and sequences are built with
 * SoundTestSupport. The set of open lines is taken just before each panel is created, then passed
 * with each expected value to awaitLast and newestPlayer. Buttons, spinners and checkboxes are
 * located with the local find, which matches exact classes in component-tree order.
 */
package com.dramero.patchwork.app.scenecomposer;

import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addClip;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addEntry;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addSequence;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.awaitLast;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.newLocation;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.newestPlayer;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.openLines;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.stubs.sound.StandInSourceDataLine;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.Line;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Sound Clip and Sound Sequence editors' previews, checked on what the stand-in device plays.
 * Each clip is one constant sample value; AudioPlayer's volume 0.5 divides samples by 4.16.
 */
public class SoundEditorPanelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void clipEditorPlaysTheWavAtItsBaseVolumeMutesAndStops() throws Exception {
		final SoundClip clip = addClip(newLocation(folder.getRoot()), "music", 2000);
		final Set<Line> before = openLines();
		final SoundClipPanel panel = new SoundClipPanel();
		SwingUtilities.invokeAndWait(() -> panel.setTarget(clip));
		final JSpinner volume = find(panel, JSpinner.class).get(0);
		final JCheckBox mute = find(panel, JCheckBox.class).get(0);
		final JButton play = find(panel, JButton.class).get(0);

		// At the base volume, the clip's constant sample 2000 is expected to come through
		// unchanged.
		SwingUtilities.invokeAndWait(play::doClick);
		assertEquals(2000, awaitLast(before, 2000));
		// 2000 / 4.16 is about 480.8, and the expected level is 480.
		SwingUtilities.invokeAndWait(() -> volume.setValue(0.5));
		assertEquals(480, awaitLast(before, 480));
		// Muting drops the output to 0.
		SwingUtilities.invokeAndWait(mute::doClick);
		assertEquals(0, awaitLast(before, 0));
		// A base volume of 0 is -infinity dB for the clip's gain control.
		SwingUtilities.invokeAndWait(() -> volume.setValue(0.0));
		// This second click unmutes, and the base volume set while muted must still read exactly 0
		// afterwards.
		SwingUtilities.invokeAndWait(mute::doClick);
		assertEquals(0.0f, clip.getBaseVolume(), 0f);

		// The assertion message treats this second click on the button as Stop. The loop polls up
		// to 60 times at 50 ms, about 3 s, for the line to go inactive.
		SwingUtilities.invokeAndWait(play::doClick);
		final StandInSourceDataLine line = newestPlayer(before);
		for (int i = 0; i < 60 && line.isActive(); i++) {
			Thread.sleep(50);
		}
		assertFalse("still playing after Stop", line.isActive());
	}

	@Test
	public void sequenceEditorPlaysItsLayersWithDelayVolumeAndFadeIn() throws Exception {
		final SceneLocation location = newLocation(folder.getRoot());
		final SoundSequence sequence = addSequence(location, "score");
		addEntry(sequence, "Score Background", addClip(location, "music", 2000), 0.5f, 300, 400);
		addEntry(sequence, "SFX", addClip(location, "knock", 1000), 1f, 0, 0);
		final Set<Line> before = openLines();
		final SoundSequencePanel panel = new SoundSequencePanel();
		SwingUtilities.invokeAndWait(() -> panel.setTarget(sequence));
		final List<JButton> buttons = find(panel, JButton.class);
		// The last button in tree order is the one clicked to preview the sequence.
		SwingUtilities.invokeAndWait(buttons.get(buttons.size() - 1)::doClick);

		// Both clips loop: they are 0.2 s long and still sound together after the fade-in.
		assertEquals(1000 + 480, awaitLast(before, 1000 + 480));
		final short[] played = played(newestPlayer(before));
		// Counts the leading samples that carry only the effect's 1000, before the delayed music
		// joins in.
		int sfxOnly = 0;
		while (played[sfxOnly] == 1000) {
			sfxOnly++;
		}
		// 22050 / 4 is 5512, so at least 5512 effect-only samples must come before the first mixed
		// one.
		assertTrue("the music starts 300 ms after the effect: " + sfxOnly, sfxOnly >= 22050 / 4);
		// At the first mixed sample the music has only begun its 400 ms fade-in, so it adds less
		// than 100 of its full 480.
		assertTrue("the music fades in: " + played[sfxOnly], played[sfxOnly] > 1000 && played[sfxOnly] < 1100);
	}

	/**
	 * The components of exactly that class (so not a combo box's arrow button).
	 */
	private static <T extends Component> List<T> find(final Container root, final Class<T> type) {
		final List<T> result = new ArrayList<T>();
		for (final Component c : root.getComponents()) {
			if (c.getClass() == type) {
				result.add(type.cast(c));
			}
			// The search goes on into every container, matched ones included, so nested components
			// follow their parent depth first, and get(0) is the first one met.
			if (c instanceof Container) {
				result.addAll(find((Container) c, type));
			}
		}
		return result;
	}
}
