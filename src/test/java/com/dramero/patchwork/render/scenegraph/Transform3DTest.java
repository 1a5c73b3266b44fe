/*
 * Checks Transform3D, a 4x4 transform, and AnimatableTransform, which builds one from separate
 * parts. The tests cover the identity default, the row-major array constructor and get,
 * composition order in mul, points against direction vectors, inversion, replacing the scale, and
 * the node's order of scale, rotation and translation.
 */
package com.dramero.patchwork.render.scenegraph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class Transform3DTest {

	@Test
	public void freshIsIdentityAndRowMajorRoundTrips() {
		final double[] m = new double[16];
		new Transform3D().get(m);
		assertArrayEquals(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 0);

		// Elements 3, 7 and 11 hold the translation, so the origin maps to (5, 6, 7).
		final double[] rowMajor = { 1, 0, 0, 5, 0, 1, 0, 6, 0, 0, 1, 7, 0, 0, 0, 1 };
		final Transform3D t = new Transform3D(rowMajor);
		final Point3d p = new Point3d();
		t.transform(p);
		assertEquals(new Point3d(5, 6, 7), p);
		t.get(m);
		assertArrayEquals(rowMajor, m, 0);
	}

	@Test
	public void mulAppliesArgumentFirst() {
		// parent translation x local rotation: the point is rotated, then moved
		final Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(10, 0, 0));
		final Transform3D r = new Transform3D();
		r.setRotation(new AxisAngle4d(0, 0, 1, Math.PI / 2));
		// t becomes T times R, so R acts first: (1,0,0) turns 90 degrees about z to (0,1,0), then
		// moves to (10,1,0).
		t.mul(r);
		final Point3d p = new Point3d(1, 0, 0);
		t.transform(p);
		assertEquals(10, p.x, 1e-9);
		assertEquals(1, p.y, 1e-9);

		final Vector3d v = new Vector3d(1, 0, 0);
		// A vector ignores the translation: (1,0,0) only turns to (0,1,0).
		t.transform(v);
		assertEquals(0, v.x, 1e-9);

		final Transform3D inverse = new Transform3D(t);
		inverse.invert();
		// The inverse maps (10,1,0) back to (1,0,0).
		inverse.transform(p);
		assertEquals(1, p.x, 1e-9);
		assertEquals(0, p.y, 1e-9);
	}

	@Test
	public void setScaleReplacesScaleAndKeepsRotation() {
		final Transform3D t = new Transform3D();
		t.setRotation(new AxisAngle4d(0, 0, 1, Math.PI / 2));
		t.setScale(new Vector3d(2, 3, 4));
		// Set twice to show that it replaces the scale; multiplying would give (4, 9, 16).
		t.setScale(new Vector3d(2, 3, 4));
		final Vector3d scale = new Vector3d();
		t.getScale(scale);
		assertEquals(new Vector3d(2, 3, 4), scale);
		// The single-value getScale gives 4 here, the largest of 2, 3 and 4.
		assertEquals(4, t.getScale(), 1e-9);
		final Point3d p = new Point3d(1, 0, 0);
		// (1,0,0) is scaled to (2,0,0), then turned to (0,2,0).
		t.transform(p);
		assertEquals(2, p.y, 1e-9);
	}

	@Test
	public void animatableTransformScalesThenRotatesThenTranslates() {
		final AnimatableTransform node = new AnimatableTransform();
		final Point3d p = new Point3d(1, 0, 0);
		// a node with no scale keeps its size
		node.getTransform3D().transform(p);
		assertEquals(new Point3d(1, 0, 0), p);

		node.setTranslation(new Vector3d(0, 0, 5));
		node.setZRotation(new AxisAngle4d(0, 0, 1, Math.PI / 2));
		node.setScale(new Vector3d(2, 1, 1));
		// (1,0,0) is scaled to (2,0,0), turned to (0,2,0), then moved to (0,2,5).
		node.getTransform3D().transform(p);
		assertEquals(0, p.x, 1e-9);
		assertEquals(2, p.y, 1e-9);
		assertEquals(5, p.z, 1e-9);
	}
}
