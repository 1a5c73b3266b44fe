/*
 * Builds a project tree through addChildComponent and the model's setters, saves it to a folder as
 * "<id>.project.xml", loads it with loadFromFile and checks what survives. The round trip is
 * checked in two ways: the loaded project's own save must match the first save as text, and each
 * cross reference must point at the object in the loaded tree. The references checked are
 * transitions, starting card and location, prologue end state, mask graphic, and a location
 * layer's scene layer. ReferenceList is checked separately for GUIDs that resolve late or never.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Composer's Save (PatchworkProject.save) and its load at the next start (loadFromFile), on a
 * project built with the calls Add Child and the editors make.
 */
public class ProjectSaveLoadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedProjectLoadsBackEqualWithItsReferencesResolved() throws Exception {
		// A new project, as New Project makes it: no opening score is ever set.
		final PatchworkProject project = new PatchworkProject("PW1");
		project.addChildComponent("c1", Card.class);
		final Card card = project.getCards().get(0);
		card.addChildComponent("s1", Scene.class);
		final Scene scene = card.getScenes().get(0);
		scene.addChildComponent("door", SceneLayer.class);
		final SceneLayer door = scene.getSceneLayers().get(0);
		door.addChildComponent("open", SceneLayerState.class);
		door.addChildComponent("closed", SceneLayerState.class);
		final SceneLayerState open = door.getStates().get(0);
		open.addChildComponent("shut", StateTransition.class);
		// The transition leads from "open" to "closed", the second state, so the loaded copy can
		// be checked by index 1.
		open.getTransitions().get(0).setDestinationState(door.getStates().get(1));
		scene.addChildComponent("hall", SceneLocation.class);
		scene.addChildComponent("porch", SceneLocation.class);
		final SceneLocation hall = scene.getLocations().get(0);
		// The location has a layer as soon as it is added, and after loading that layer's scene
		// layer must be door.
		final SceneLocationLayer layer = hall.getLayers().get(0);
		layer.addChildComponent("image", LayeredImageGraphic.class);
		layer.addChildComponent("walk", SpriteSequenceGraphic.class);
		layer.addChildComponent("hole", HoleGraphic.class);
		((SpriteSequenceGraphic) layer.getGraphics().get(1)).setAnimationName("walk");
		((HoleGraphic) layer.getGraphics().get(2)).setMaskGraphic(layer.getGraphics().get(0));
		hall.addChildComponent("toPorch", LocationTransition.class);
		hall.getTransitions().get(0).setDestLocation(scene.getLocations().get(1));
		hall.addChildComponent("ding", SoundClip.class);
		hall.getSoundClips().get(0).setInputFilename("ding.wav");
		// The starting location is porch, the second location, matching index 1 in the checks
		// after loading.
		card.setStartingLocation(scene.getLocations().get(1));
		project.setStartingCard(card);
		project.setPrologueEndState(door.getStates().get(1));

		final File first = folder.newFolder("first");
		project.save(first);
		// The saved file is named after the project's id, PW1.
		final PatchworkProject loaded = PatchworkProject.loadFromFile(new File(first, "PW1.project.xml"));
		final File second = folder.newFolder("second");
		loaded.save(second);
		// Comparing the second save with the first shows that loading kept every value save
		// writes, without checking each one separately.
		assertEquals(read(new File(first, "PW1.project.xml")), read(new File(second, "PW1.project.xml")));

		// References point into the loaded tree, not to copies.
		final Card loadedCard = loaded.getCards().get(0);
		final Scene loadedScene = loadedCard.getScenes().get(0);
		final SceneLayer loadedDoor = loadedScene.getSceneLayers().get(0);
		final SceneLocation loadedHall = loadedScene.getLocations().get(0);
		final SceneLocationLayer loadedLayer = loadedHall.getLayers().get(0);
		assertSame(loadedCard, loaded.getStartingCard());
		assertSame(loadedDoor.getStates().get(1), loaded.getPrologueEndState());
		assertSame(loadedDoor.getStates().get(1), loadedDoor.getStates().get(0).getTransitions().get(0).getDestinationState());
		assertSame(loadedScene.getLocations().get(1), loadedHall.getTransitions().get(0).getDestLocation());
		assertSame(loadedScene.getLocations().get(1), loadedCard.getStartingLocation());
		assertSame(loadedDoor, loadedLayer.getSceneLayer());
		assertSame(loadedLayer.getGraphics().get(0), ((HoleGraphic) loadedLayer.getGraphics().get(2)).getMaskGraphic());
		assertEquals("walk", ((SpriteSequenceGraphic) loadedLayer.getGraphics().get(1)).getAnimationName());
		assertEquals("ding.wav", loadedHall.getSoundClips().get(0).getInputFilename());
	}

	@Test
	public void aLocationWhoseViewpointWasDeletedIsSaved() throws Exception {
		final PatchworkProject project = new PatchworkProject("PW1");
		final Scene scene = newScene(project);
		scene.addChildComponent("hall", SceneLocation.class);
		final SceneLocation hall = scene.getLocations().get(0);
		// As Delete on the viewpoint in the project tree does.
		hall.removeChildComponent((ProjectComponent) hall.getViewpoint());
		final File dir = folder.newFolder();
		project.save(dir);
		// Only the location's id is checked, so save and load must both complete for a location
		// with no viewpoint.
		assertEquals("hall", PatchworkProject.loadFromFile(new File(dir, "PW1.project.xml"))
				.getCards().get(0).getScenes().get(0).getLocations().get(0).getID());
	}

	@Test
	public void aReferenceListKeepsTheGuidsThatDoNotResolveYet() {
		final Scene scene = newScene(new PatchworkProject("PW1"));
		scene.addChildComponent("hall", SceneLocation.class);
		final SceneLocation hall = scene.getLocations().get(0);
		final SceneLocation porch = new SceneLocation("porch");
		// As while loading: porch, listed first, is not in the tree yet.
		final ReferenceList<SceneLocation> shown = new ReferenceList<SceneLocation>(hall, porch.getGUID() + "," + hall.getGUID());
		// The porch GUID does not resolve yet, so it is left out of the result but kept in the
		// list.
		assertEquals(Arrays.asList(hall), shown.resolve());
		scene.addChildComponent(porch, 1);
		// Once porch is in the scene, both resolve, in the order of the GUID string.
		assertEquals(Arrays.asList(porch, hall), shown.resolve());
		// encode returns the original string, unresolved entry included.
		assertEquals(porch.getGUID() + "," + hall.getGUID(), shown.encode());

		// A guid that never resolves, as of a deleted location, is kept, and the list still takes changes.
		final ReferenceList<SceneLocation> kept = new ReferenceList<SceneLocation>(hall, "gone");
		// Adding to the list resolve returns changes the reference list itself, and encode keeps
		// the unresolved "gone" first and appends hall.
		kept.resolve().add(hall);
		assertEquals(Arrays.asList(hall), kept.resolve());
		assertEquals("gone," + hall.getGUID(), kept.encode());
	}

	private static Scene newScene(final PatchworkProject project) {
		// Gives the project card c1 with scene s1 and returns that scene. The project must have no
		// cards yet, because get(0) picks the first card.
		project.addChildComponent("c1", Card.class);
		project.getCards().get(0).addChildComponent("s1", Scene.class);
		return project.getCards().get(0).getScenes().get(0);
	}

	private static String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
