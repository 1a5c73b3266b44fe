/*
 * Lists the per-vertex values that the scan converter carries along edges and spans. Each constant
 * creates an empty tuple of its own vecmath type: a point for camera and texture coordinates, a
 * vector for the surface normal, and a color for the emissive color and each of four light colors.
 */
package com.dramero.patchwork.render.scanconverter;

import java.util.EnumSet;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public enum InterpolatedTuple3f {
	CAMERA_COORDS {
		@Override
		public Tuple3f newInstance() {
			return new Point3f();
		}
	},
	SURFACE_NORMAL {
		@Override
		public Tuple3f newInstance() {
			return new Vector3f();
		}
	},
	INVERSE_TEXTURE_COORDS {
		@Override
		public Tuple3f newInstance() {
			return new Point3f();
		}
	},
	EMISSIVE_COLOR {
		@Override
		public Tuple3f newInstance() {
			return new Color3f();
		}
	},
	LIGHT0_COLOR {
		@Override
		public Tuple3f newInstance() {
			return new Color3f();
		}
	},
	LIGHT1_COLOR {
		@Override
		public Tuple3f newInstance() {
			return new Color3f();
		}
	},
	LIGHT2_COLOR {
		@Override
		public Tuple3f newInstance() {
			return new Color3f();
		}
	},
	LIGHT3_COLOR {
		@Override
		public Tuple3f newInstance() {
			return new Color3f();
		}
	};

	public abstract Tuple3f newInstance();

	/**
	 * Creates the key's own tuple type first, then copies the three components of copyFrom into
	 * it.
	 */
	public Tuple3f newInstance(Tuple3f copyFrom) {
		Tuple3f result = newInstance();
		result.set(copyFrom);
		return result;
	}

	/**
	 * The five color keys, from the emissive color through the fourth light.
	 */
	public static Set<InterpolatedTuple3f> COLORS = EnumSet.of(
			EMISSIVE_COLOR,
			LIGHT0_COLOR,
			LIGHT1_COLOR,
			LIGHT2_COLOR,
			LIGHT3_COLOR);
}
