/*
 * Walks one polygon edge across the scanlines, carrying interpolated vertex values along with its
 * display position. The constructor orders the endpoints by y and derives a per-row step. toYStart
 * places the entry vertex on the first integer row and the exit vertex one row further on, and
 * each toYNext moves both ahead by one row. The integer bounds round inward, so a row lying
 * exactly on the end vertex is not counted.
 */
package com.dramero.patchwork.render.scanconverter;

import com.dramero.patchwork.util.GeometricAxis;

import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3f;

public class SCEdge {

	/*
	 * The edge always runs from the vertex with the lower y to the one with
	 * the higher y.
	 */
	public SCEdge(Point3d vertex0, Map<InterpolatedTuple3f, Tuple3f> values0,
			Point3d vertex1, Map<InterpolatedTuple3f, Tuple3f> values1) {

		// When both y values are equal the else branch runs, so vertex1 becomes the start.
		if (vertex0.y < vertex1.y) {
			_startVertex.set(vertex0, values0);
			_endVertex.set(vertex1, values1);
		}
		else {
			_startVertex.set(vertex1, values1);
			_endVertex.set(vertex0, values0);
		}

		_rowDelta.setStepDelta(_startVertex, _endVertex, GeometricAxis.Y);
	}

	public void toYStart() {
		// This is the fraction of a row between the start vertex and the first integer row. For
		// example, start y 2.2 gives row 3 and 0.8, so the entry vertex is advanced by 0.8 of a
		// row step.
		float delYInit = getYStart() - _startVertex.displayCoords().y;
		_rowEntryVertex.set(_startVertex);
		_rowEntryVertex.addDelta(_rowDelta, delYInit);
		_rowExitVertex.set(_rowEntryVertex);
		_rowExitVertex.addDelta(_rowDelta);
	}

	public void toYNext() {
		_rowEntryVertex.set(_rowExitVertex);
		_rowExitVertex.set(_rowEntryVertex);
		_rowExitVertex.addDelta(_rowDelta);
	}

	public int getXStart() {
		return (int) Math.ceil(_startVertex.displayCoords().x);
	}

	public int getYStart() {
		return (int) Math.ceil(_startVertex.displayCoords().y);
	}

	public int getXEnd() {
		return (int) Math.floor(_endVertex.displayCoords().x);
	}

	public int getYEnd() {
		double yEndFloor = Math.floor(_endVertex.displayCoords().y);
		// An end exactly on a row excludes that row: y 5.0 gives 4, while y 5.3 gives 5.
		return (_endVertex.displayCoords().y == yEndFloor) ? (int) yEndFloor - 1 : (int) yEndFloor;
	}

	public int getXCurrent() {
		return (int) Math.floor(_rowEntryVertex.displayCoords().x);
	}

	public SCVertex getStartVertex() {
		return _startVertex;
	}

	public SCVertex getEndVertex() {
		return _endVertex;
	}

	public SCVertex getRowEntryVertex() {
		return _rowEntryVertex;
	}

	public SCVertex getRowExitVertex() {
		return _rowExitVertex;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _startVertex + " -> " + _endVertex + "]";
	}

	private final SCVertex _startVertex = new SCVertex();
	private final SCVertex _endVertex = new SCVertex();
	private final SCVertex _rowDelta = new SCVertex();
	private final SCVertex _rowEntryVertex = new SCVertex();
	private final SCVertex _rowExitVertex = new SCVertex();
}
