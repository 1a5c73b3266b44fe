/*
 * Tests LocationTransition on the A1-to-A2 hotspot of ViewerTestProject, with A1's camera at the
 * origin and A2's at (3,0,0). The first test shows that keyframes read from a COLLADA node replace
 * the straight camera path. The second shows that interpolated in-between locations are ordered by
 * how far they lie from A1, not by the order they were added. The third shows that a start
 * viewpoint set after getTransitionAnimation still changes what that animation yields. Each test
 * sets an elapsed fraction or reads the location list, then checks the camera's global position or
 * the list.
 */
package com.dramero.patchwork.app.scenecomposer.model.behavior;

import static org.junit.Assert.assertEquals;

import com.dramero.patchwork.app.scenecomposer.model.LocationTransitionAnimation;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.AbstractViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.viewer.ViewerTestProject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocationTransitionTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importedKeyframesMoveTheCameraAlongTheNodesPath() throws Exception {
		// Points the art dir at the temporary root, the folder that path.dae is copied into below,
		// so the bare filename given to setInputFilename sits in that folder.
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", folder.getRoot().getPath());
		final LocationTransition transition = new ViewerTestProject(folder.newFolder("art")).a1ToA2;
		Files.copy(new File("src/test/resources/collada/path.dae").toPath(), folder.getRoot().toPath().resolve("path.dae"));
		// As Import COLLADA keyframes does; Dolly goes (0,0,0), (0,5,0), (4,0,0) at frames 0, 1, 2.
		transition.setInputFilename("path.dae");
		transition.setAnimationNodeName("Dolly");
		// With start frame 0 and keyframes at frames 0, 1 and 2, an elapsed fraction of 0.5 falls
		// on frame 1.
		transition.setAnimationStartFrame(0);
		final LocationTransitionAnimation animation = transition.getTransitionAnimation();
		animation.setElapsedFraction(0.5f);
		// Half way is frame 1, off the straight line from A1's camera at (0,0,0) to A2's at (3,0,0).
		final Point3d position = animation.getViewPoint().getCamera().getGlobalPosition();
		// The straight path would give (1.5,0,0) here, about 5.22 from (0,5,0), so this check
		// tells the keyframed path from the straight one.
		assertEquals(0, position.distance(new Point3d(0, 5, 0)), 1e-6);
	}

	@Test
	public void inBetweenLocationsRunFromStartToEndWhicheverWayTheyInterpolate() throws Exception {
		final ViewerTestProject test = new ViewerTestProject(folder.newFolder("art"));
		final Scene scene = test.a1.getParentComponent();
		// 0.2 from A2 towards A1, so 0.8 of the way from A1.
		final SceneLocation nearA2 = addInterpLocation(scene, "nearA2", test.a2, test.a1, 0.2);
		final SceneLocation middle = addInterpLocation(scene, "middle", test.a1, test.a2, 0.5);
		// nearA2 was added first, yet it comes after middle because it lies 0.8 of the way from A1
		// against middle's 0.5; A1 and A2 bound the list.
		assertEquals(Arrays.asList(test.a1, middle, nearA2, test.a2),
				test.a1ToA2.getTransitionAnimation().getTransitionLocations());
	}

	@Test
	public void aNewStartViewpointReachesTheBuiltAnimation() throws Exception {
		final ViewerTestProject test = new ViewerTestProject(folder.newFolder("art"));
		final LocationTransitionAnimation animation = test.a1ToA2.getTransitionAnimation();
		// The animation was already fetched on the line above, so this checks that the new start
		// viewpoint reaches an existing animation.
		test.a1ToA2.setAnimStartViewpoint((AbstractViewpoint) test.a2.getViewpoint());
		animation.setElapsedFraction(0f);
		// A2's camera is at (3,0,0), A1's at the origin.
		final Point3d position = animation.getViewPoint().getCamera().getGlobalPosition();
		// At fraction 0 the camera sits on the new start viewpoint, A2's camera, rather than A1's
		// origin.
		assertEquals(0, position.distance(new Point3d(3, 0, 0)), 1e-6);
	}

	private static SceneLocation addInterpLocation(final Scene scene, final String id, final SceneLocation from,
			final SceneLocation to, final double fraction) {
		scene.addChildComponent(id, SceneLocation.class);
		// Takes the last location, so the helper relies on addChildComponent appending the new
		// location to the end of getLocations.
		final SceneLocation location = scene.getLocations().get(scene.getLocations().size() - 1);
		location.addChildComponent("v", InterpolatedViewpoint.class);
		// Adding the "v" child makes getViewpoint return an InterpolatedViewpoint, which this cast
		// requires.
		final InterpolatedViewpoint viewpoint = (InterpolatedViewpoint) location.getViewpoint();
		viewpoint.setFromLocation(from);
		viewpoint.setToLocation(to);
		viewpoint.setInterpFraction(fraction);
		return location;
	}
}
