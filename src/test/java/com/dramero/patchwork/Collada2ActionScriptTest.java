package com.dramero.patchwork;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Collada2ActionScriptTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesSceneGraphAnimatorsAndMesh() throws Exception {
		final File output = folder.newFolder();
		// The output file and the class are named after the input's base name, box.dae giving
		// box.as and pkg.box.
		new Collada2ActionScript().load(new File("src/test/resources/collada/box.dae"), output, "pkg");
		final String as = new String(Files.readAllBytes(new File(output, "box.as").toPath()), "UTF-8");

		assertTrue(as.contains("class pkg.box {"));
		// the node's transforms, with the no-op rotations left out and degrees in radians
		assertTrue(as.contains("node_Box_translateXF.setTranslation(1.0,2.0,3.0);"));
		// 0.7853981633974483 is π/4 as a double, so a 45 degree rotation about X.
		assertTrue(as.contains("node_Box_rotateXXF.setRotation(new Vector3D(1.0,0.0,0.0),0.7853981633974483);"));
		// A no-op rotation writes nothing, so no line may name its transform.
		assertTrue(!as.contains("node_Box_rotateYXF"));
		assertTrue(as.contains("node_Box_scale.addChild(getMesh(\"Quad-geom\", null));"));
		// the mesh the scene asks for is found by the same id
		assertTrue(as.contains("if (meshName == \"Quad-geom\") {"));
		// the animation channel: keyframes in radians, duration from the input range
		assertTrue(as.contains("anim_Box_rotateZ.addKeyFrame(2.0, 1.5707964)"));
		// Keyframe values print at float precision (π/2 as 1.5707964); a 2 s input range gives
		// 2000 ms.
		assertTrue(as.contains("rootAnimator.setDurationInMillis(2000);"));
		// vertices, and one normal per polygon
		assertTrue(as.contains("new Vertex3D(1.0,1.0,0.0),new Vertex3D(0.0,1.0,0.0)"));
		assertTrue(as.contains("mesh.addPolygon(new Array(0,1,2,3),0);"));
		assertTrue(as.contains("return new Array(new Vector3D(0.0,0.0,1.0));"));
	}
}
