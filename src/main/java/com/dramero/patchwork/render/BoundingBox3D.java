/*
 * Holds an axis-aligned box as two corner points, lower and upper. Getters copy the corners into
 * caller-supplied points, so callers never hold the internal points. Extent, per-axis range,
 * diagonal, center and the eight corners are all derived from those two points, and combine grows
 * the box in place to enclose another box. Nothing here orders the corners, so a default box is a
 * single point at the origin, and combining into it keeps the origin inside.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.VectorUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Represents a 3D (rectilinear) bounding box. A BoundingBox3D is subject to float-point rounding error; the bounding
 * box should not be assumed to completely contain the points it encloses. **/
public class BoundingBox3D {
    public BoundingBox3D() {}

    /**
     * A null argument leaves that corner at the origin instead of failing.
     */
    public BoundingBox3D(Point3d min, Point3d max) {
        if (min != null) lower.set(min);
        if (max != null) upper.set(max);
    }

    public void getLower(Point3d point) {
        point.set(lower);
    }

    public void getUpper(Point3d point) {
        point.set(upper);
    }

    /**
     * Computed as upper minus lower on one axis; for example, lower x=1 and upper x=4 gives 3.
     * Inverted corners give a negative result.
     */
    public Double getDimension(GeometricAxis axis) {
        Point3d point = new Point3d();
        getLower(point);
        double min = VectorUtils.getComponent(point, axis);
        getUpper(point);
        double max = VectorUtils.getComponent(point, axis);
        return max - min;
    }

    public Range<Double> getRange(GeometricAxis axis) {
        Point3d point = new Point3d();
        getLower(point);
        double min = VectorUtils.getComponent(point, axis);
        getUpper(point);
        double max = VectorUtils.getComponent(point, axis);
        return new Range<Double>(min, max);
    }

    public Vector3d getDiagonal() {
        Point3d point = new Point3d();
        getUpper(point);
        Vector3d result = new Vector3d(point);
        getLower(point);
        result.sub(point);
        return result;
    }

    /**
     * Each corner is compared separately by Euclidean distance, and both must lie within
     * maxDistance, inclusive. The box sizes themselves are never compared.
     */
    public boolean nearlyEquals(BoundingBox3D other, final double maxDistance) {
        Point3d point = new Point3d();
        Point3d otherPoint = new Point3d();

        // Check lower distance:
        getLower(point);
        other.getLower(otherPoint);
        if (point.distance(otherPoint) > maxDistance) return false;

        // Check upper distance:
        getUpper(point);
        other.getUpper(otherPoint);
        if (point.distance(otherPoint) > maxDistance) return false;

        return true;
    }

    /**
     * The order is lower, then the three corners one step away from lower, then upper, then the
     * three corners one step away from upper. Every entry is a fresh point.
     */
    public List<Point3d> getAllCornerPoints() {
        Point3d lower, upper;
        lower = new Point3d();
        upper = new Point3d();
        getLower(lower);
        getUpper(upper);

        List<Point3d> result = new ArrayList<Point3d>();
        result.add(lower);
        result.add(new Point3d(upper.x, lower.y, lower.z));
        result.add(new Point3d(lower.x, upper.y, lower.z));
        result.add(new Point3d(lower.x, lower.y, upper.z));
        result.add(upper);
        result.add(new Point3d(lower.x, upper.y, upper.z));
        result.add(new Point3d(upper.x, lower.y, upper.z));
        result.add(new Point3d(upper.x, upper.y, lower.z));
        return result;
    }

    public Point3d getCenterPoint() {
        Point3d lower, upper;
        lower = new Point3d();
        upper = new Point3d();
        getLower(lower);
        getUpper(upper);
        return new Point3d(((lower.x + upper.x) / 2.0), ((lower.y + upper.y) / 2.0), ((lower.z + upper.z) / 2.0));
    }

    /**
     * The other box's fields are read directly. The lower corner takes the per-component minimum
     * and the upper corner the maximum; for example, x-ranges [0,2] and [1,5] give [0,5].
     */
    public void combine(BoundingBox3D boundingBox) {
        Point3d lower = boundingBox.lower;
        Point3d upper = boundingBox.upper;
        this.lower.set(Math.min(this.lower.x, lower.x), Math.min(this.lower.y, lower.y), Math.min(this.lower.z, lower.z));
        this.upper.set(Math.max(this.upper.x, upper.x), Math.max(this.upper.y, upper.y), Math.max(this.upper.z, upper.z));
    }

    private final Point3d lower = new Point3d();
    private final Point3d upper = new Point3d();
}
