/*
 * Holds a point and a unit normal that define a plane, and passes both to VectorUtils for
 * point-distance and line-intersection queries.
 */
package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.util.VectorUtils;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane {

	/**
	 * Normalizes the supplied vector in place, so the caller's vector also becomes unit length.
	 */
	public Plane(Point3d planePoint, Vector3d planeUnitNormal) {
		this.planePoint = planePoint;
		this.planeUnitNormal = planeUnitNormal;
		this.planeUnitNormal.normalize();
	}

	public Point3d getPlanePoint() {
		return planePoint;
	}

	public Vector3d getPlaneUnitNormal() {
		return planeUnitNormal;
	}

	public double pointDistance(Point3d point) {
		return VectorUtils.pointPlaneDistance(point, planePoint, planeUnitNormal);
	}

	public double parametricLineIntersection(Point3d e0, Point3d e1) {
		return VectorUtils.parametricLinePlaneIntersection(e0, e1, planePoint, planeUnitNormal);
	}

	private final Point3d planePoint;
	private final Vector3d planeUnitNormal;
}
