package com.dramero.patchwork.app.scenecomposer.sound;

import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addClip;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addEntry;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.addSequence;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.awaitLast;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.newLocation;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.newestPlayer;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.openLines;
import static com.dramero.patchwork.app.scenecomposer.sound.SoundTestSupport.played;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClock;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.Line;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layered player as the viewer drives it (on the clock's thread, the EDT), checked on what the
 * stand-in device plays. Each clip is one constant sample value.
 */
public class LayeredAudioPlayerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A location of a fresh project whose art dir is this test's temporary folder.
	 */
	private SceneLocation location;
	private SimulationClock clock;
	private Set<Line> before;
	private LayeredAudioPlayer player;

	@Before
	public void start() {
		location = newLocation(folder.getRoot());
		clock = new SimulationClock(20);
		clock.start();
		// The snapshot is taken before the player starts, so newestPlayer and awaitLast look only
		// at lines this player opens.
		before = openLines();
		player = new LayeredAudioPlayer(clock);
		player.start();
	}

	/**
	 * As CardViewer does when a location is entered (its ambient clip) and a layer's state changes
	 * (the state's sequence), then when another location is entered.
	 */
	@Test
	public void mixesTheLayersAndCrossFadesTheAmbienceOnALocationChange() throws Exception {
		final SoundClip hall = addClip(location, "hall", 600);
		final SoundClip porch = addClip(location, "porch", 200);
		final SoundSequence knock = addSequence(location, "knock");
		// The door clip loops on the SFX layer at volume 1, with no start delay and no fade.
		addEntry(knock, LayeredAudioPlayer.SFX, addClip(location, "door", 4000), 1f, 0, 0);

		SwingUtilities.invokeAndWait(() -> {
			player.scheduleClip(LayeredAudioPlayer.AMBIENT, hall, true, 0, 0, true);
			player.playSequence(knock, true);
		});
		// 4600 is the hall ambience 600 plus the door 4000, so both layers are mixed into one
		// line.
		assertEquals(4600, awaitLast(before, 4600));
		// Same as the first ambient call but with 400 in place of 0; afterwards the mix should
		// settle at porch's 200 plus the door's 4000.
		SwingUtilities.invokeAndWait(() -> player.scheduleClip(LayeredAudioPlayer.AMBIENT, porch, true, 0, 400, true));
		assertEquals(4200, awaitLast(before, 4200));

		final short[] played = played(newestPlayer(before));
		int from = 0;
		// Skips to the first sample of the full 4600 mix, so the count below starts from the level
		// before the change.
		while (played[from] != 4600) {
			from++;
		}
		final Set<Short> fade = new HashSet<Short>();
		for (int i = from; i < played.length; i++) {
			fade.add(played[i]);
		}
		// Going straight from 4600 to 4200 would add about one new value; more than 20 distinct
		// values shows the level moved in steps.
		assertTrue("the ambience changes gradually: " + fade, fade.size() > 20);
	}

	@Test
	public void savedStateBringsBackTheCurrentAndQueuedEntries() throws Exception {
		final PatchworkProject project = location.getAncestorByType(PatchworkProject.class);
		final SoundSequence score = addSequence(location, "score");
		final SoundSequenceEntry music = addEntry(score, LayeredAudioPlayer.SCORE_BACKGROUND, addClip(location, "music", 2000), 1f, 0, 0);
		// The 60000 ms start delay keeps this entry queued behind the music throughout the test.
		final SoundSequenceEntry later = addEntry(score, LayeredAudioPlayer.SCORE_BACKGROUND, addClip(location, "door", 4000), 1f, 60000, 0);
		SwingUtilities.invokeAndWait(() -> player.playSequence(score, true));
		assertEquals(2000, awaitLast(before, 2000));

		// One-element array so the lambda run on the EDT can hand back the save data.
		final LayeredAudioSaveData[] saved = new LayeredAudioSaveData[1];
		SwingUtilities.invokeAndWait(() -> saved[0] = player.getSaveData());
		final LayeredAudioSaveData.Transcoder transcoder = new LayeredAudioSaveData.Transcoder();
		// Round-trips through the XML transcoder; the decoded data is then given the project that
		// its clips and entries belong to.
		final LayeredAudioSaveData loaded = transcoder.decode(transcoder.encode(XMLUtils.newXMLDocument(), saved[0]));
		loaded.setProject(project);
		// Stops the first player's layers before the second one starts; the line set taken next
		// excludes every line already open.
		SwingUtilities.invokeAndWait(player::stopAllLayers);

		final Set<Line> beforeRestored = openLines();
		final LayeredAudioPlayer restored = new LayeredAudioPlayer(clock);
		restored.start();
		SwingUtilities.invokeAndWait(() -> restored.loadSaveData(loaded));
		assertEquals(2000, awaitLast(beforeRestored, 2000));
		SwingUtilities.invokeAndWait(() -> saved[0] = restored.getSaveData());
		saved[0].setProject(project);
		// The restored player reports the music entry as current and the delayed entry as still
		// queued on the same layer.
		assertEquals(Collections.singletonMap(LayeredAudioPlayer.SCORE_BACKGROUND, music), saved[0].getCurrentEntryByLayer());
		assertEquals(Collections.singletonList(later), saved[0].getScheduledEntriesByLayer().getAll(LayeredAudioPlayer.SCORE_BACKGROUND));
	}

	/**
	 * As when a game is saved while a location's ambient clip (queued by scheduleClip) waits to
	 * start, loaded, and saved again.
	 */
	@Test
	public void gameSavedWhileAClipIsQueuedLoadsAndSavesAgain() throws Exception {
		final SoundClip hall = addClip(location, "hall", 600);
		// A 60000 ms wait keeps the ambient clip queued when the game is saved.
		SwingUtilities.invokeAndWait(() -> player.scheduleClip(LayeredAudioPlayer.AMBIENT, hall, true, 60000, 0, true));
		final LayeredAudioSaveData[] saved = new LayeredAudioSaveData[1];
		SwingUtilities.invokeAndWait(() -> saved[0] = player.getSaveData());
		final LayeredAudioSaveData.Transcoder transcoder = new LayeredAudioSaveData.Transcoder();
		final LayeredAudioSaveData loaded = transcoder.decode(transcoder.encode(XMLUtils.newXMLDocument(), saved[0]));
		loaded.setProject(location.getAncestorByType(PatchworkProject.class));
		SwingUtilities.invokeAndWait(() -> {
			player.loadSaveData(loaded);
			saved[0] = player.getSaveData();
		});
		// Passes when a player loaded from save data holding a queued clip can produce save data
		// again.
		assertNotNull(saved[0]);
	}
}
