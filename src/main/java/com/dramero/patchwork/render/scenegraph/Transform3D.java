package com.dramero.patchwork.render.scenegraph;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/**
 * A 4x4 affine transform. A fresh instance is the identity; mul applies the argument on the right
 * (this = this x t), and the 16-element form is row-major.
 */
public class Transform3D extends Matrix4d {

	private static final long serialVersionUID = 1L;

	public Transform3D() {
		// Matrix4d starts as all zeros, so the identity must be set explicitly.
		setIdentity();
	}
	
	public Transform3D(final Transform3D transform) {
		super(transform);
	}
	
	/**
	 * @param matrix 16 elements in row-major order
	 */
	public Transform3D(final double[] matrix) {
		super(matrix);
	}
	
	/**
	 * Writes the 16 elements in row-major order, the order the array constructor reads.
	 */
	public void get(final double[] matrix) {
		for (int row = 0; row < 4; ++row) {
			for (int col = 0; col < 4; ++col) {
				// E.g. the x translation, at row 0 and column 3, goes to index 3.
				matrix[row * 4 + col] = getElement(row, col);
			}
		}
	}
	
	/**
	 * The per-axis scale: the lengths of the columns of the upper 3x3.
	 */
	public void getScale(final Vector3d scale) {
		final Matrix3d m = new Matrix3d();
		getRotationScale(m);
		// Rotation columns have unit length, so each column's length is that axis's scale factor.
		scale.x = Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10 + m.m20 * m.m20);
		scale.y = Math.sqrt(m.m01 * m.m01 + m.m11 * m.m11 + m.m21 * m.m21);
		scale.z = Math.sqrt(m.m02 * m.m02 + m.m12 * m.m12 + m.m22 * m.m22);
	}
	
	/**
	 * Replaces the scale of the upper 3x3 with the given per-axis scale, keeping the rotation and the
	 * translation.
	 */
	public void setScale(final Vector3d scale) {
		final Vector3d oldScale = new Vector3d();
		getScale(oldScale);
		final Matrix3d m = new Matrix3d();
		getRotationScale(m);
		// E.g. an old x scale of 2 and a new one of 3 multiply column 0 by 1.5.
		final double[] factors = { scale.x / oldScale.x, scale.y / oldScale.y, scale.z / oldScale.z };
		for (int col = 0; col < 3; ++col) {
			for (int row = 0; row < 3; ++row) {
				m.setElement(row, col, m.getElement(row, col) * factors[col]);
			}
		}
		// Only the upper 3x3 is replaced; the translation column is untouched.
		setRotationScale(m);
	}
}
