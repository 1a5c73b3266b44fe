/*
 * Static geometry helpers on vecmath tuples: direction and plane tests, interpolation, per-axis
 * access chosen by GeometricAxis, and comma-separated text forms of tuples and Transform3D.
 */
package com.dramero.patchwork.util;

import com.dramero.patchwork.render.scenegraph.Transform3D;

import java.text.DecimalFormat;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public final class VectorUtils {
	
	private VectorUtils() {}
	
	/**
	 * Counts only same-direction vectors, because the dot product must match the product of the
	 * lengths: (1,0,0) and (-2,0,0) give -2 against 2, so false.
	 */
	public static boolean parallel(final Vector3d a, final Vector3d b, final double tolerance) {
		return MathUtils.epsilonEquals(a.dot(b), Math.abs(a.length()) * Math.abs(b.length()), tolerance);
	}
	
	/**
	 * Returns (b - a) * scale, e.g. a=(0,0,0), b=(2,4,0) and scale 0.5 give (1,2,0).
	 */
	public static Vector3d scaledDelataVector(final Tuple3d a, final Tuple3d b, final double scale) {
		final Vector3d result = new Vector3d(b);
		result.sub(a);
		result.scale(scale);
		return result;
	}
	
	public static Point3d midPoint(final Point3d a, final Point3d b) {
		return new Point3d((a.x + b.x) / 2., (a.y + b.y) / 2., (a.z + b.z) / 2.);
	}
	
	/**
	 * @return Signed distance of the point to the plane
	 */
	public static double pointPlaneDistance(final Point3d point, final Point3d planePoint, final Vector3d planeUnitNormal) {
		// Positive on the side the normal points to; a non-unit normal scales the result by its
		// length.
		final Vector3d pointPlaneVector = new Vector3d(point);
		pointPlaneVector.sub(planePoint);
		return pointPlaneVector.dot(planeUnitNormal);
	}
	
	/**
	 * Returns a line parameter, t, such that e0 + t * (e1 - e0) is the point of intersection in the specified plane.  If 0 <= t <= 1, the intersection lies between the edge's endpoints.
	 */
	public static double parametricLinePlaneIntersection(final Point3d e0, final Point3d e1, final Point3d planePoint, final Vector3d planeUnitNormal) {
		// Worked case: e0=(0,0,0), e1=(0,0,2) and a plane through (0,0,1) with normal (0,0,1) give
		// 1/2 = 0.5. An edge parallel to the plane makes the denominator 0, giving infinity or NaN
		// rather than an exception.
		final Vector3d e0ToE1 = new Vector3d(e1);
		e0ToE1.sub(e0);
		final Vector3d e0ToPlane = new Vector3d(planePoint);
		e0ToPlane.sub(e0);
		return planeUnitNormal.dot(e0ToPlane) / planeUnitNormal.dot(e0ToE1);
	}
	
	/**
	 * Writes p0 + t*(p1 - p0) into result and returns it; result may be p1 but not p0, since p0 is
	 * read again after result is overwritten.
	 */
	public static Point3d getLinePoint(final Point3d p0, final Point3d p1, double t, final Point3d result) {
		result.sub(p1, p0);
		result.scale(t);
		result.add(p0);
		return result;
	}
	
	public static double getComponent(final Tuple3d v, final GeometricAxis axis) {
		switch (axis) {
		case X: return v.getX();
		case Y: return v.getY();
		case Z: return v.getZ();
		// NaN for any other axis constant makes every comparison with it false, so the min and max
		// searches skip it.
		default: return Double.NaN;
		}
	}
	
	/**
	 * Ties keep the axis met first, starting from X; e.g. (3,1,1) gives whichever of Y and Z is
	 * declared first.
	 */
	public static GeometricAxis getMinDimension(final Tuple3d v) {
		GeometricAxis result = GeometricAxis.X;
		for (final GeometricAxis axis : GeometricAxis.values()) {
			if (getComponent(v, axis) < getComponent(v, result)) {
				result = axis;
			}
		}
		return result;
	}
	
	public static GeometricAxis getMaxDimension(final Tuple3d v) {
		GeometricAxis result = GeometricAxis.X;
		for (final GeometricAxis axis : GeometricAxis.values()) {
			if (getComponent(v, axis) > getComponent(v, result)) {
				result = axis;
			}
		}
		return result;
	}
	
	public static void setComponent(final Tuple3d v, final GeometricAxis axis, final double value) {
		switch (axis) {
		case X: v.setX(value); break;
		case Y: v.setY(value); break;
		case Z: v.setZ(value); break;
		default: break;
		}
	}
	
	/**
	 * Checks only the listed axes; an empty set gives true.
	 */
	public static boolean epsilonEquals(final Tuple3d p0, final Tuple3d p1, final double epsilon, final Set<GeometricAxis> axes) {
		for (final GeometricAxis axis : axes) {
			if (!MathUtils.epsilonEquals(getComponent(p0, axis), getComponent(p1, axis), epsilon)) {
				return false;
			}
		}
		return true;
	}
	
	public static String toString(final Tuple3d v) {
		return v.x + "," + v.y + "," + v.z;
	}
	
	public static String toString(final Tuple3d v, final DecimalFormat df) {
		return df.format(v.x) + "," + df.format(v.y) + "," + df.format(v.z);
	}
	
	/**
	 * The 16 values filled by xform.get are joined with commas; decodeTransform3D splits such text
	 * and hands the array to the Transform3D constructor.
	 */
	public static String toString(final Transform3D xform) {
		final double[] elements = new double[16];
		xform.get(elements);
		return StringUtils.toDelimitedList(elements, ",");
	}
	
	public static Transform3D decodeTransform3D(final String transform) {
		final double[] elements = StringUtils.decodeDoubleArray(transform, ",");
		return new Transform3D(elements);
	}
	
	/**
	 * Needs exactly x,y,z; with assertions off, fewer pieces throw ArrayIndexOutOfBoundsException
	 * and extra ones are ignored.
	 */
	public static Vector3d decodeVector3d(final String s) {
		final String[] components = s.split(",");
		assert components.length == 3 : "Wrong number of components: " + components.length;
		return new Vector3d(Double.valueOf(components[0]), Double.valueOf(components[1]), Double.valueOf(components[2]));
	}
	
	public static Point3d decodePoint3d(final String s) {
		final String[] components = s.split(",");
		assert components.length == 3 : "Wrong number of components: " + components.length;
		return new Point3d(Double.valueOf(components[0]), Double.valueOf(components[1]), Double.valueOf(components[2]));
	}
	
}
