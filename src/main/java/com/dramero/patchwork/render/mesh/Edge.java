package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.VectorUtils;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Edge entity for 3D meshes. Note that this is 
 * a directed edge. In contrast to a vertex, it 
 * does *not* have a uniquely defined position in 
 * 3D space.
 *
 */
public class Edge {

	/**
	 * The list is shared with the mesh, not copied, so vertex positions read by this edge follow
	 * later changes to it.
	 */
	private final List<Point3d> _vertices;
	private final int _vertex0Index;
	private final int _vertex1Index;
	private Polygon3D _poly0To1;
	private Polygon3D _poly1To0;

	private final double _length;
	
	public Edge(List<Point3d> vertices, int vertex0, int vertex1) {
		_vertices = vertices;
		_vertex0Index = vertex0;
		_vertex1Index = vertex1;
		// The length is computed once here; moving a vertex in the shared list afterwards leaves
		// it stale.
		_length = getEdgeVector(new Vector3d()).length();
	}

	/**
	 * Return the first vertex of this edge. 
	 * Together with vertex 1, this defines
	 * the direction of the edge.
	 */
	public Point3d getVertex0() {
		return _vertices.get(_vertex0Index);
	}

	public Point3d getVertex1() {
		return _vertices.get(_vertex1Index);
	}
	
	public int getVertex0Index() {
		return _vertex0Index;
	}

	public int getVertex1Index() {
		return _vertex1Index;
	}

	/**
	 * @return the full dataset of mesh vertices that is referenced by this edge.
	 */
	public List<Point3d> getVertices() {
		return _vertices;
	}

	/**
	 * @return the crease angle that determines how "sharp" this edge is. Defined as the angle between
	 * the two polygon normals at the edge; 0 if either polygon is missing. 
	 */
	public double getCreaseAngle() {
		// A boundary edge, with at most one polygon, counts as perfectly flat.
		if((getPoly0To1() == null) || (getPoly1To0() == null)) return 0.0f;
		Vector3d normal0 = getPoly0To1().getNormal();
		Vector3d normal1 = getPoly1To0().getNormal();
		double dotProduct = normal0.dot(normal1);
		// Clamping keeps rounding error from pushing the dot product just outside [-1, 1], where
		// acos would return NaN. Normals are assumed to be unit length.
		double theta = Math.acos(MathUtils.clamp(dotProduct, -1.0, 1.0));
		return theta;
	}
	
	public Range<Double> getBoundingRange(GeometricAxis axis) {
		double v0 = VectorUtils.getComponent(getVertex0(), axis);
		double v1 = VectorUtils.getComponent(getVertex1(), axis);
		return (v0 < v1) ? new Range<>(v0, v1) : new Range<>(v1, v0);
	}
	
	public boolean isPhysicalBoundaryEdge() {
		// True only when exactly one side has a polygon; an edge with no polygons at all is not a
		// boundary.
		return (getPoly1To0() == null) != (getPoly0To1() == null);
	}
	
	public boolean isGroupBoundaryEdge() {
		// Two null group IDs count as the same group, so the edge is not a boundary.
		if(getPoly1To0GroupId() == null) return (getPoly0To1GroupId() != null);
		return !getPoly1To0GroupId().equals(getPoly0To1GroupId());
	}

	public Polygon3D getPoly0To1() {
		return _poly0To1;
	}
	
	public Polygon3D getPoly1To0() {
		return _poly1To0;
	}
	
	public String getPoly0To1GroupId() {
		return (_poly0To1 == null) ? null : _poly0To1.getGroupIdentifier(); 
	}
	
	public String getPoly1To0GroupId() {
		return (_poly1To0 == null) ? null : _poly1To0.getGroupIdentifier(); 
	}
	
	/**
	 * @return whether this edge and the given edge share an adjacent polygon.
	 */
	public boolean samePolygon(Edge that) {
		// Polygons are compared by identity, and null sides are skipped so two edges that both
		// lack a polygon do not match.
		if(getPoly0To1() != null) {
			if((getPoly0To1() == that.getPoly0To1()) || (getPoly0To1() == that.getPoly1To0())) return true;
		}
		if(getPoly1To0() != null) {
			if((getPoly1To0() == that.getPoly0To1()) || (getPoly1To0() == that.getPoly1To0())) return true;
		}
		return false;
	}

	public boolean connectsTo(Edge that) {
		// Shared vertex indices are compared, not positions, so coincident but distinct vertices
		// do not connect.
		return (this.getVertex0Index() == that.getVertex0Index()) || (this.getVertex0Index() == that.getVertex1Index()) ||
				 (this.getVertex1Index() == that.getVertex0Index()) || (this.getVertex1Index() == that.getVertex1Index());  
	}
	
	public void setPoly0To1(Polygon3D poly0To1) {
		_poly0To1 = poly0To1;
	}

	public void setPoly1To0(Polygon3D poly1To0) {
		_poly1To0 = poly1To0;
	}

	public double getLength() {
		return _length;
	}
	
	/**
	 * @param result (must be non-null) is set to the vector from vertex 0 to vertex 1
	 * @return the vector from vertex 0 to vertex 1
	 */
	public Vector3d getEdgeVector(Vector3d result) {
		result.sub(getVertex1(), getVertex0());
		return result;
	}

	/**
	 * @param result (must be non-null) is set to the vector from vertex 1 to vertex 0
	 * @return the vector from vertex 1 to vertex 0
	 */
	public Vector3d getReverseEdgeVector(Vector3d result) {
		result.sub(getVertex0(), getVertex1());
		return result;
	}
	
	public int getOtherVertexIndex(int vertexIndex) {
		// Any index other than vertex 0, including one not on this edge, returns vertex 0.
		return (vertexIndex == _vertex0Index) ? _vertex1Index : _vertex0Index;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + _vertex0Index + "->" + _vertex1Index + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _vertex0Index;
		result = prime * result + _vertex1Index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Direction matters: the edge 0->1 is not equal to 1->0, and edges over different vertex
		// lists never match.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Edge other = (Edge) obj;
		if (_vertex0Index != other._vertex0Index)
			return false;
		if (_vertex1Index != other._vertex1Index)
			return false;
		if (_vertices != other._vertices)
			return false;
		return true;
	}
}
