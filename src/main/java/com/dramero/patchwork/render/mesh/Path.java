/*
 * Keeps a polyline as an ordered list of indices into a vertex list shared with its caller, grown
 * one edge or one other path at a time at either end. Adding an edge can fold it into the end
 * segment when the two are parallel, so only corners remain, while the running length still adds
 * every edge. MeshUtils.getPaths builds paths this way, then calls shrinkLoop.
 */
package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.util.VectorUtils;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Path {

	/**
	 * Keeps the list by reference, so the indices mean something only while the caller leaves that
	 * list unchanged.
	 */
	public Path(List<Point3d> vertices) {
		assert vertices.size() >= 2: "vertex count " + vertices.size() + " < 2";
		this._vertices = vertices;
	}

	public List<Point3d> getVertices() {
		return _vertices;
	}

	public int getVertexCount() {
		return _vertexIndices.size();
	}

	public int getVertexIndex(int pathIndex) {
		return _vertexIndices.get(pathIndex);
	}

	public Point3d getVertex(int pathIndex) {
		return _vertices.get(getVertexIndex(pathIndex));
	}

	public double getTotalLength() {
		return _totalLength;
	}

	/**
	 * Copies the referenced points in path order into a new list and renumbers them 0 to n-1. It
	 * then lets setVertexIndices recompute the length from the segment geometry.
	 */
	public Path detach() {
		List<Point3d> vertices = new ArrayList<Point3d>(getVertexCount());
		for (int i = 0; i < getVertexCount(); i++) {
			vertices.add(_vertices.get(getVertexIndex(i)));
		}
		Integer[] indices = new Integer[getVertexCount()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		Path result = new Path(vertices);
		result.setVertexIndices(indices);
		return result;
	}

	/**
	 * An empty path takes the edge as vertex0, vertex1; otherwise the edge must touch the first
	 * vertex and the path needs at least two vertices. With absorbParallel, an edge parallel to
	 * the first segment within 0.01 replaces the first index: [3,5] plus edge (7,3) gives [7,5],
	 * not [7,3,5].
	 */
	public void prepend(Edge edge, boolean absorbParallel) {
		int farIndex;
		if (getVertexCount() == 0) {
			_vertexIndices.addFirst(edge.getVertex1Index());
			_vertexIndices.addFirst(edge.getVertex0Index());
		}
		else {
			if (edge.getVertex0Index() == getFirstVertexIndex()) {
				farIndex = edge.getVertex1Index();
			}
			else if (edge.getVertex1Index() == getFirstVertexIndex()) {
				farIndex = edge.getVertex0Index();
			}
			else {
				throw new IllegalArgumentException("Edge does not adjoin path.");
			}
			Vector3d edgeVector = edge.getEdgeVector(new Vector3d());
			Vector3d segmentVector = new Vector3d(getVertex(1));
			segmentVector.sub(getVertex(0));
			if (absorbParallel && VectorUtils.parallel(edgeVector, segmentVector, 0.01)) {
				_vertexIndices.set(0, farIndex);
			}
			else {
				_vertexIndices.addFirst(farIndex);
			}
		}
		_totalLength += edge.getLength();
	}

	/**
	 * Works like the edge prepend but at the last vertex: [3,5] plus a parallel edge (5,7) gives
	 * [3,7], and a non-parallel one gives [3,5,7].
	 */
	public void append(Edge edge, boolean absorbParallel) {
		int farIndex;
		if (getVertexCount() == 0) {
			_vertexIndices.addFirst(edge.getVertex1Index());
			_vertexIndices.addFirst(edge.getVertex0Index());
		}
		else {
			if (edge.getVertex0Index() == getLastVertexIndex()) {
				farIndex = edge.getVertex1Index();
			}
			else if (edge.getVertex1Index() == getLastVertexIndex()) {
				farIndex = edge.getVertex0Index();
			}
			else {
				throw new IllegalArgumentException("Edge does not adjoin path.");
			}
			Vector3d edgeVector = edge.getEdgeVector(new Vector3d());
			Vector3d segmentVector = new Vector3d(getVertex(_vertexIndices.size() - 1));
			segmentVector.sub(getVertex(_vertexIndices.size() - 2));
			if (absorbParallel && VectorUtils.parallel(edgeVector, segmentVector, 0.01)) {
				_vertexIndices.set(_vertexIndices.size() - 1, farIndex);
			}
			else {
				_vertexIndices.addLast(farIndex);
			}
		}
		_totalLength += edge.getLength();
	}

	/**
	 * The other path must end where this one starts. Its shared last index is skipped and the rest
	 * are pushed onto the front in reverse, so [1,2,4] before [4,8] gives [1,2,4,8].
	 */
	public void prepend(Path path) {
		if (getVertexCount() == 0) {
			_vertexIndices.addAll(path.getVertexIndices());
		}
		else {
			if (path.getLastVertexIndex() != getFirstVertexIndex()) {
				throw new IllegalArgumentException("Path does not adjoin this path.");
			}
			else {
				for (int i = path.getVertexCount() - 2; i >= 0; i--) {
					_vertexIndices.addFirst(path.getVertexIndex(i));
				}
			}
		}
		_totalLength += path.getTotalLength();
	}

	/**
	 * Skips the other path's first index, which equals this path's last one; parallel segments are
	 * not merged here.
	 */
	public void append(Path path) {
		if (getVertexCount() == 0) {
			_vertexIndices.addAll(path.getVertexIndices());
		}
		else {
			if (path.getFirstVertexIndex() != getLastVertexIndex()) {
				throw new IllegalArgumentException("Path does not adjoin this path.");
			}
			else {
				for (int i = 1; i < path.getVertexCount(); i++) {
					_vertexIndices.addLast(path.getVertexIndex(i));
				}
			}
		}
		_totalLength += path.getTotalLength();
	}

	/**
	 * Total length becomes the sum of straight segment lengths between the new indices.
	 */
	public void setVertexIndices(Integer... vertexIndices) {
		assert vertexIndices.length >= 2: "vertex count " + vertexIndices.length + " < 2";
		_vertexIndices.clear();
		_vertexIndices.addAll(Arrays.asList(vertexIndices));
		Vector3d segVec = new Vector3d();
		_totalLength = 0;
		for (int i = 1; i < _vertexIndices.size(); i++) {
			segVec.sub(_vertices.get(_vertexIndices.get(i)), _vertices.get(_vertexIndices.get(i - 1)));
			_totalLength += segVec.length();
		}
	}

	public List<Integer> getVertexIndices() {
		return Collections.unmodifiableList(_vertexIndices);
	}

	/**
	 * Returns -1 when empty, which matches no list index.
	 */
	public int getFirstVertexIndex() {
		if (_vertexIndices.isEmpty()) {
			return -1;
		}
		else {
			return _vertexIndices.getFirst();
		}
	}

	public int getLastVertexIndex() {
		if (_vertexIndices.isEmpty()) {
			return -1;
		}
		else {
			return _vertexIndices.getLast();
		}
	}

	public boolean isLoop() {
		if (getVertexCount() == 0) {
			return false;
		}
		else {
			return getFirstVertexIndex() == getLastVertexIndex();
		}
	}

	/**
	 * When a loop's last segment is parallel to its first, the closing vertex sits inside a
	 * straight run. It is dropped and the loop restarts one vertex earlier: [2,5,9,2] becomes
	 * [9,5,9].
	 */
	public void shrinkLoop() {
		if (!isLoop()) {
			return;
		}
		// A two-index loop has no distinct segments to compare.
		if (getVertexCount() == 2) {
			return;
		}
		Vector3d firstSegmentVector = new Vector3d(getVertex(1));
		firstSegmentVector.sub(getVertex(0));
		Vector3d lastSegmentVector = new Vector3d(getVertex(_vertexIndices.size() - 1));
		lastSegmentVector.sub(getVertex(_vertexIndices.size() - 2));
		if (VectorUtils.parallel(firstSegmentVector, lastSegmentVector, 0.01)) {
			_vertexIndices.removeLast();
			_vertexIndices.set(0, getLastVertexIndex());
		}
	}

	/**
	 * Projects onto x/y and ignores z; a loop closes because its first index repeats at the end.
	 */
	public Path2D.Double toPath2D() {
		Path2D.Double result = new Path2D.Double();
		for (int j = 0; j < getVertexCount(); j++) {
			Point3d point = getVertex(j);
			if (j == 0) {
				result.moveTo(point.x, point.y);
			}
			else {
				result.lineTo(point.x, point.y);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + _vertexIndices;
	}

	private final List<Point3d> _vertices;
	/**
	 * A linked list, so both ends change in constant time.
	 */
	private final LinkedList<Integer> _vertexIndices = new LinkedList<Integer>();
	private double _totalLength = 0;
}
