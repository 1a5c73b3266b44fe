package com.dramero.patchwork.app.scenecomposer.model.behavior;

import static org.junit.Assert.assertEquals;

import com.dramero.patchwork.app.scenecomposer.model.LocationTransitionAnimation;
import com.dramero.patchwork.app.scenecomposer.viewer.ViewerTestProject;

import java.io.File;
import java.nio.file.Files;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocationTransitionTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importedKeyframesMoveTheCameraAlongTheNodesPath() throws Exception {
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", folder.getRoot().getPath());
		final LocationTransition transition = new ViewerTestProject(folder.newFolder("art")).a1ToA2;
		Files.copy(new File("src/test/resources/collada/path.dae").toPath(), folder.getRoot().toPath().resolve("path.dae"));
		// As Import COLLADA keyframes does; Dolly goes (0,0,0), (0,5,0), (4,0,0) at frames 0, 1, 2.
		transition.setInputFilename("path.dae");
		transition.setAnimationNodeName("Dolly");
		transition.setAnimationStartFrame(0);
		final LocationTransitionAnimation animation = transition.getTransitionAnimation();
		animation.setElapsedFraction(0.5f);
		// Half way is frame 1, off the straight line from A1's camera at (0,0,0) to A2's at (3,0,0).
		final Point3d position = animation.getViewPoint().getCamera().getGlobalPosition();
		assertEquals(0, position.distance(new Point3d(0, 5, 0)), 1e-6);
	}
}
