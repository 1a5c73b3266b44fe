package com.dramero.patchwork.render.scenegraph;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.vecmath.Point3d;

import org.junit.Test;

public class COLLADALoaderTest {

	@Test
	public void aOneAxisChannelMovesThatAxisOnly() {
		// box.dae: node Box at translate 1 2 3, channel Box/translate.X from 1 at 0 s to 4 at 2 s.
		final SceneGraph graph = new COLLADALoader().load(new File("src/test/resources/collada/box.dae"));
		graph.setAnimationFrame(1);
		assertEquals(new Point3d(2.5, 2, 3), graph.getNodes("Box").iterator().next().getOriginInGlobalCoords());
	}
}
