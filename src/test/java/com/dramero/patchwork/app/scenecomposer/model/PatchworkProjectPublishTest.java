/*
 * Tests the Composer's publish and the Player's loading of the published files. newProject writes
 * source art, a wav and credits into a temporary dir and points the Composer's dir settings there
 * through system properties, which tearDown clears. It then builds a one-card, one-scene project
 * in memory. Each test publishes through an Observer that records the last progress report and can
 * ask to cancel. Later assertions check which published files exist or were rewritten, using file
 * contents and modification times.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dramero.patchwork.app.common.ProgressObserver;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerPanel;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Composer's Publish (PatchworkProject.publish) and the Player's load of what it wrote.
 */
public class PatchworkProjectPublishTest {

	/**
	 * System property names for the art, project and publish dirs are built from this prefix.
	 */
	public static final String PREFIX = "com.dramero.patchwork.app.scenecomposer.file.";
	/**
	 * Opaque red in ARGB; the tests compare sampled pixels against it.
	 */
	public static final int RED = 0xFFCC3333;

	/**
	 * Builds project "PW1": card c1, scene s1 with background layer "1" and location "a", whose
	 * graphic auto-loads the red art "s1.a_L1.png"; sound clip "beep"; title "title.png". The art,
	 * and credits.txt, are written into dir, which serves as art dir and project dir.
	 */
	public static PatchworkProject newProject(final File dir) throws Exception {
		// The art dir and the project dir are the same folder, so the source art and the saved
		// project file sit side by side.
		System.setProperty(PREFIX + "artDir", dir.getPath());
		System.setProperty(PREFIX + "projectDir", dir.getPath());
		// The publish dir is given as a relative name, and the tests look for it under dir.
		System.setProperty(PREFIX + "publish", "publish");
		// The publish dir must already exist. One test deletes it to make publishing fail.
		new File(dir, "publish").mkdir();
		final BufferedImage art = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// Each of the 256 indices fills one pixel: column i % 16, row i / 16, which covers the
		// whole 16x16 image.
		for (int i = 0; i < 256; i++) {
			art.setRGB(i % 16, i / 16, RED);
		}
		ImageIO.write(art, "png", new File(dir, "s1.a_L1.png"));
		ImageIO.write(art, "png", new File(dir, "title.png"));
		// 22050 Hz, 16-bit, mono, signed, little-endian, so a frame is 2 bytes. The 200 silent
		// bytes therefore make the 100 frames that the publish test checks.
		final AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[200]), format, 100),
				AudioFileFormat.Type.WAVE, new File(dir, "beep.wav"));
		// The trailing newline is why the tests trim the text before comparing it.
		Files.write(new File(dir, "credits.txt").toPath(), "Made by us\n".getBytes(StandardCharsets.UTF_8));

		final PatchworkProject project = new PatchworkProject("PW1");
		project.addChildComponent("c1", Card.class);
		final Card card = project.getCards().get(0);
		card.addChildComponent("s1", Scene.class);
		final Scene scene = card.getScenes().get(0);
		scene.addChildComponent("1", SceneLayer.class);
		scene.getSceneLayers().get(0).setIsBackground(true);
		scene.addChildComponent("a", SceneLocation.class);
		final SceneLocation location = scene.getLocations().get(0);
		location.getLayers().get(0).addChildComponent("g", LayeredImageGraphic.class);
		location.autoLoadImages();
		location.addChildComponent("beep", SoundClip.class);
		location.getSoundClips().get(0).setInputFilename("beep.wav");
		card.setStartingLocation(location);
		project.setStartingCard(card);
		project.setTitleImageFilename("title.png");
		return project;
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private PatchworkProject project;
	private File publishDir;
	private LayeredImageGraphic graphic;
	private SoundClip clip;

	@Before
	public void setUp() throws Exception {
		project = newProject(temp.getRoot());
		publishDir = new File(temp.getRoot(), "publish");
		// The built project has exactly one graphic and one clip, so the first descendant of each
		// type is the one.
		graphic = project.getDescendantsByType(LayeredImageGraphic.class).iterator().next();
		clip = project.getDescendantsByType(SoundClip.class).iterator().next();
	}

	@After
	public void tearDown() {
		// System properties are shared by the whole JVM, so they are cleared to keep these dirs
		// from reaching other tests.
		System.clearProperty(PREFIX + "artDir");
		System.clearProperty(PREFIX + "projectDir");
		System.clearProperty(PREFIX + "publish");
	}

	/**
	 * A cancelled publish stops after the project file; a full one writes the project, credits,
	 * title and each resource, and later ones rewrite only resources whose model is newer.
	 */
	@Test
	public void publishWritesWhatChangedSinceTheLastPublish() throws Exception {
		final Observer observer = new Observer();
		// With cancelled set, the project file is still written, but no published image follows,
		// as the next asserts show.
		observer.cancelled = true;
		project.publish(observer);
		// Published resources are named by the model's GUID plus the file extension.
		final File image = new File(publishDir, graphic.getGUID() + ".png");
		final File sound = new File(publishDir, clip.getGUID() + ".wav");
		assertTrue(new File(publishDir, "PW1.project.xml").isFile());
		assertFalse(image.exists());

		observer.cancelled = false;
		project.publish(observer);
		// The observer keeps only the latest setProgress call, so this is the final report of the
		// full publish.
		assertEquals(4, observer.completed);
		assertEquals(4, observer.total);
		assertEquals("Made by us", new String(Files.readAllBytes(new File(publishDir, "credits.txt").toPath()),
				StandardCharsets.UTF_8).trim());
		// The title is published under the project's GUID followed by _title.png.
		assertNotNull(ImageIO.read(new File(publishDir, project.getGUID() + "_title.png")));
		// The source art is 16 px wide, yet pixel (150, 150) can be read, so the published image
		// is larger than its source.
		assertEquals(RED, ImageIO.read(image).getRGB(150, 150));
		assertEquals(100, AudioSystem.getAudioInputStream(sound).getFrameLength());

		// Published files not older than their model are left alone.
		final byte[] marker = { 1, 2, 3 };
		Files.write(image.toPath(), marker);
		Files.write(sound.toPath(), marker);
		// Each file's time is set 1000 ms after its model's lastModified, making the file newer
		// than the model.
		image.setLastModified(graphic.getLastModified() + 1000);
		sound.setLastModified(clip.getLastModified() + 1000);
		project.publish(observer);
		assertArrayEquals(marker, Files.readAllBytes(image.toPath()));
		assertArrayEquals(marker, Files.readAllBytes(sound.toPath()));

		// A model changed after its file was published is written again.
		image.setLastModified(graphic.getLastModified() - 1000);
		project.publish(observer);
		assertEquals(RED, ImageIO.read(image).getRGB(150, 150));
		assertArrayEquals(marker, Files.readAllBytes(sound.toPath()));
	}

	/**
	 * What the Player's loader does: the project named by file.project, read through the
	 * ResourceManager and marked published, takes its images and credits from the publish dir.
	 */
	@Test
	public void thePlayerLoadsThePublishedProject() throws Exception {
		project.publish(new Observer());
		// With the source art and credits deleted, the loaded project can only get them from the
		// publish dir.
		new File(temp.getRoot(), "s1.a_L1.png").delete();
		new File(temp.getRoot(), "credits.txt").delete();

		final PatchworkProject loaded = loadPublished();
		final Observer observer = new Observer();
		loaded.preload(observer);
		assertEquals(2, observer.completed);
		assertEquals(2, observer.total);
		assertEquals(RED, loaded.getDescendantsByType(LayeredImageGraphic.class).iterator().next().getImage(0f).getRGB(150, 150));
		assertNotNull(loaded.getTitleImage());
		assertEquals("Made by us", loaded.getCreditsString().trim());
	}

	@Test
	public void absentPublishedCreditsReadAsNone() throws Exception {
		project.publish(new Observer());
		new File(publishDir, "credits.txt").delete();
		// Credits missing from the publish dir come back as null, not as empty text.
		assertNull(loadPublished().getCreditsString());
	}

	/** Save after a publish, with the project renamed, renames its file in the project dir. */
	@Test
	public void saveAfterPublishRenamesTheProjectFile() throws Exception {
		// The first save writes PW1.project.xml into the project dir. After the rename, save
		// replaces it with PW2.project.xml and leaves the published copy alone.
		project.save(temp.getRoot());
		project.publish(new Observer());
		project.setID("PW2");
		project.save(temp.getRoot());
		assertFalse(new File(temp.getRoot(), "PW1.project.xml").exists());
		assertTrue(new File(temp.getRoot(), "PW2.project.xml").isFile());
		assertTrue(new File(publishDir, "PW1.project.xml").isFile());
	}

	/**
	 * A project file that cannot be written fails the save and stops the publish, and the
	 * Composer keeps the project marked for its next save.
	 */
	@Test
	public void aProjectFileThatCannotBeWrittenFailsTheSave() throws Exception {
		// This dir is never created, so it serves as a project dir that cannot be written.
		final File missing = new File(temp.getRoot(), "missing");
		// File.delete removes only an empty dir. Nothing has been published yet, so the dir
		// created in newProject is empty and the delete succeeds.
		publishDir.delete();
		final Observer observer = new Observer();
		try {
			project.publish(observer);
			fail("publish dir missing");
		}
		catch (final UncheckedIOException expected) {
		}
		// Publishing fails before its first progress report.
		assertEquals(0, observer.completed);

		System.setProperty(PREFIX + "projectDir", missing.getPath());
		// The panel is Swing and is built and used on the event thread. A failure thrown inside
		// the lambda reaches the test through invokeAndWait.
		SwingUtilities.invokeAndWait(() -> {
			try {
				final PatchworkComposerPanel panel = new PatchworkComposerPanel();
				// addProject is private, so it is reached by reflection.
				final Method addProject = PatchworkComposerPanel.class.getDeclaredMethod("addProject", PatchworkProject.class);
				addProject.setAccessible(true);
				addProject.invoke(panel, project);
				project.setTitleImageFilename("title.png");
				try {
					panel.save(false);
					fail("project dir missing");
				}
				catch (final UncheckedIOException expected) {
				}
				// With the dir readable again, this second save writes the file only if the failed
				// first save left the project marked for saving. The assert after invokeAndWait
				// checks that it did.
				System.setProperty(PREFIX + "projectDir", temp.getRoot().getPath());
				panel.save(false);
			}
			catch (final ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		assertTrue(new File(temp.getRoot(), "PW1.project.xml").isFile());
	}

	private static PatchworkProject loadPublished() throws Exception {
		// The project file named by the PROJECT_FILE setting is opened through ResourceManager,
		// the same way the Player reads it.
		try (InputStream in = ResourceManager.getInputStream(PatchworkComposerProperties.PROJECT_FILE.getValue())) {
			final PatchworkProject result = PatchworkProject.loadFromStream(in);
			// The project is marked published before it is used, which the tests rely on to take
			// images and credits from the publish dir.
			result.setPublished(true);
			return result;
		}
	}

	/**
	 * hasBeenCancelled reports a flag the tests flip between publishes. setProgress overwrites
	 * both counts, so only the latest report is kept.
	 */
	private static final class Observer implements ProgressObserver {
		boolean cancelled;
		int completed;
		int total;

		@Override
		public void setProgress(final int completed, final int total, final String message) {
			this.completed = completed;
			this.total = total;
		}

		@Override
		public boolean hasBeenCancelled() {
			return cancelled;
		}
	}
}
