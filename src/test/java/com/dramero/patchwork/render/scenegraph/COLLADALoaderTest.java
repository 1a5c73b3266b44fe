package com.dramero.patchwork.render.scenegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.vecmath.Point3d;

import org.junit.Test;

public class COLLADALoaderTest {

	@Test
	public void aOneAxisChannelMovesThatAxisOnly() {
		// box.dae: node Box at translate 1 2 3, channel Box/translate.X from 1 at 0 s to 4 at 2 s.
		final SceneGraph graph = new COLLADALoader().load(new File("src/test/resources/collada/box.dae"));
		// The frame is in seconds. At 1 s, X is 1 + (4 - 1) * 1/2 = 2.5, and Y and Z keep 2 and 3.
		graph.setAnimationFrame(1);
		assertEquals(new Point3d(2.5, 2, 3), graph.getNodes("Box").iterator().next().getOriginInGlobalCoords());
	}

	@Test
	public void channelsOnTwoAxesBothMoveEvenWhenKeyedAtDifferentTimes() {
		// axes.dae: node Box at translate 1 2 3, translate.X from 1 at 0 s to 4 at 2 s, translate.Y
		// 2, 7, 2 at 0, 1 and 2 s.
		final SceneGraph graph = new COLLADALoader().load(new File("src/test/resources/collada/axes.dae"));
		graph.setAnimationFrame(1);
		// Y is keyed at 1 s and gives 7 directly, while X is still interpolated to 2.5 without a
		// key there.
		assertEquals(new Point3d(2.5, 7, 3), graph.getNodes("Box").iterator().next().getOriginInGlobalCoords());
	}

	@Test
	public void aRotationChannelTurnsByDegrees() {
		// box.dae: channel Box/rotateZ.ANGLE from 0 at 0 s to 90 at 2 s; at 2 s the node is at
		// translate 4 2 3 with rotateX 45 and scale 2, so its X axis point (1, 0, 0) maps to (4, 4, 3).
		final SceneGraph graph = new COLLADALoader().load(new File("src/test/resources/collada/box.dae"));
		// (1, 0, 0) scales to (2, 0, 0), which rotateX leaves in place. The 90 degree turn about Z
		// gives (0, 2, 0), and the translation gives (4, 4, 3).
		graph.setAnimationFrame(2);
		final Point3d point = new Point3d(1, 0, 0);
		graph.getNodes("Box").iterator().next().getCumulativeTransform().transform(point);
		// Compared within an epsilon because the rotation goes through sines and cosines.
		assertTrue(point.toString(), point.epsilonEquals(new Point3d(4, 4, 3), 1e-9));
	}
}
