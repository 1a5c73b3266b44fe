package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.util.VectorUtils;

import java.util.Iterator;
import java.util.List;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * A polygon with 3 or more vertices in a PolyMesh.
 * 
 * This is not a general-purpose polygon class. This is of a very specific
 * flavor, designed for the particular needs of buffering batches of polygon
 * data for drawing.
 */
public class Polygon3D {

	// Every Polygon3D belongs to a single PolyMesh3D.
	private final PolyMesh3D _mesh;

	/* The following indices reference entries in the parent PolyMesh3D's
	   corresponding lists (vertices, colors, texture coordinates). */
	/**
	 * Indices for the polygon's vertices in the parent PolyMesh3D's vertex
	 * list. The polygon's i-th vertex is
	 * _mesh._vertices.get(_vertexIndices[i])
	 */
	private List<Integer> _vertexIndices;
	/**
	 * Optional per-vertex colors. If the polygon has any vertex color
	 * information, then _vertexColorIndices will contain an entry for every
	 * vertex.
	 */
	private List<Integer> _vertexColorIndices;
	/**
	 * Optional per-vertex texture coordinates. If the polygon has any vertex
	 * texture information, then _textureCoordIndices will contain an entry for
	 * every vertex.
	 */
	private List<Integer> _textureCoordIndices;

	/**
	 * The polygon's surface normal, computed from its vertices if none was
	 * supplied.
	 */
	private final Vector3d _normal;

	// Index of the PolyMaterial used by the polygon, in parent PolyMesh3D._materials
	// This may be -1, if the polygon has no specific Material assigned.
	private final int _materialIndex;

	// An identifier for the group the polygon belongs to, or null if the polygon
	// doesn't belong to any group.
	private String _groupIdentifier;

	// This polygon's index in the parent PolyMesh3D’s list of polygons
	private final int _index;

	Polygon3D(PolyMesh3D mesh, int index,
			List<Integer> vetexIndices, List<Integer> vertexColorIndices,
			List<Integer> textureCoordIndices, Vector3d normal,
			int materialIndex) {
		// The asserts only run with assertions enabled; without them a polygon with fewer than 3
		// vertices reaches computeNormal unchecked.
		assert vetexIndices.size() >= 3;
		assert (vertexColorIndices == null) || (vertexColorIndices.size() == vetexIndices.size());
		assert (textureCoordIndices == null) || (textureCoordIndices.size() == vetexIndices.size());

		// _mesh and the index lists must be set before computeNormal runs, because it reads
		// vertices through getVertex.
		_mesh = mesh;
		_index = index;

		_vertexIndices = vetexIndices;
		_vertexColorIndices = vertexColorIndices;
		_textureCoordIndices = textureCoordIndices;

		// A supplied normal is kept as given and is not normalized; only a computed one is unit
		// length.
		_normal = normal == null ? computeNormal() : normal;
		_materialIndex = materialIndex;
	}

	/**
	 * Get this polygon's index in its parent PolyMesh3D’s list of polygons
	 */
	public int getIndex() {
		return _index;
	}

	/**
	 * Get the PolyMesh3D this polygon belongs to.
	 *
	 * @return this polygon's parent mesh
	 */
	public PolyMesh3D getMesh() {
		return _mesh;
	}

	/**
	 * Get a polygon vertex
	 * 
	 * @param vertexIndex vertex index within the polygon’s vertex array
	 * @return the vertex at vertexIndex
	 */
	public Point3d getVertex(int vertexIndex) {
		return _mesh.getVertices().get(_vertexIndices.get(vertexIndex));
	}

	/**
	 * Get a polygon vertex in an alternate coordinate system, if available
	 * 
	 * @param vertexIndex vertex index within the polygon’s vertex array
	 * @param system coordinate system (see {@link #getVertex(int)})
	 * @return the vertex at vertexIndex
	 * @see #getVertex(int)
	 */
	public Point3d getVertex(int vertexIndex, CoordinateSystem system) {
		if (system == null) return getVertex(vertexIndex);
		List<Point3d> alternates = _mesh.getAlternateVertices(system);
		// Returns null when the mesh has no vertices for this coordinate system, rather than
		// falling back to the default vertices.
		if (alternates == null) return null;
		return alternates.get(_vertexIndices.get(vertexIndex));
	}

	/**
	 * Get a vertex color, if available.
	 * 
	 * @param vertexIndex vertex index within the polygon’s vertex array
	 * @return the vertex color at vertexIndex, or null if no color data is
	 * available for the vertex
	 */
	public Color3f getVertexColor(int vertexIndex) {
		// Color indices point into the mesh color list, which is separate from the vertex list, so
		// one color can be shared by several vertices.
		return hasVertexColors() ? _mesh.getColors().get(_vertexColorIndices.get(vertexIndex)) : null;
	}

	/**
	 * Get texture coordinate information, if available.
	 * 
	 * @param vertexIndex vertex index within the polygon’s vertex array
	 * @return the texture coordinates at vertexIndex, or null if no texture
	 * coordinate data is available for the vertex
	 */
	public Point3d getTextureCoords(int vertexIndex) {
		return hasTextureCoords() ? _mesh.getTextureCoordinates().get(_textureCoordIndices.get(vertexIndex)) : null;
	}

	/**
	 * Get the number of vertices in the polygon.
	 * 
	 * @return the number of vertices in the polygon
	 */
	public int getVertexCount() {
		return _vertexIndices.size();
	}

	/**
	 * Get the Material assigned to the polygon, if any.
	 * 
	 * @return the Material assigned to the polygon, or null if there's no
	 * Material assigned.
	 */
	public PolyMaterial getMaterial() {
		// -1 is the only "no material" value; any other out-of-range index throws from the list
		// lookup.
		if (_materialIndex == -1) return null;
		List<PolyMaterial> materials = _mesh.getMaterials();
		return materials.get(_materialIndex);
	}

	/**
	 * Get the index of the polygon’s PolyMaterial in its parent PolyMesh3D’s
	 * material list.
	 * 
	 * @return the index of the polygon’s PolyMaterial in its parent PolyMesh3D’s
	 * material list, or -1 if the polygon is unassigned.
	 */
	public int getMaterialIndex() {
		return _materialIndex;
	}

	/**
	 * Create and return an iterator to iterate through the polygon's vertices.
	 * 
	 * @param system coordinate system of returned vertices (see
	 * {@link #getVertex(int)})
	 * @return iterator over the polygon's vertices. The iterator does not
	 * support the {@link Iterator#remove()} operation.
	 */
	public Iterator<Point3d> getVertexIterator(final CoordinateSystem system) {
		// The index iterator is taken now, so later edits through setVertexIndices are not seen by
		// this iterator.
		final Iterator<Integer> indexIter = _vertexIndices.iterator();
		return new Iterator<Point3d>() {
			public boolean hasNext() {
				return indexIter.hasNext();
			}

			public Point3d next() {
				int index = indexIter.next();
				// Unlike getVertex(int, CoordinateSystem), a missing alternate vertex list throws
				// a NullPointerException here instead of returning null.
				return (system == null)
						? _mesh.getVertices().get(index)
						: _mesh.getAlternateVertices(system).get(index);
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Get the polygon's vertex indices (indices within the parent PolyMesh3D's
	 * vertex array).
	 * 
	 * @return the polygon's vertex indices (indices within the parent
	 * PolyMesh3D's vertex array).
	 */
	public List<Integer> getVertexIndices() {
		// The live list is returned, not a copy, so changes made through it alter this polygon.
		return _vertexIndices;
	}

	/**
	 * Get a polygon vertex index (an index within the parent PolyMesh3D’s vertex
	 * array).
	 *
	 * @param vertexIndex index into the polygon's vertex index array
	 * @return the PolyMesh3D vertex index corresponding to vertexIndex in the
	 * polygon's vertex index array
	 */
	public int getVertexIndex(int vertexIndex) {
		return _vertexIndices.get(vertexIndex);
	}

	/**
	 * Get the polygon's vertex color indices (indices within the parent
	 * PolyMesh3D's vertex color array), or null if none.
	 * 
	 * @return the polygon's vertex color indices, or null if none.
	 */
	public List<Integer> getVertexColorIndices() {
		return _vertexColorIndices;
	}

	/**
	 * Get the polygon's texture coordinate indices (indices within the parent
	 * PolyMesh3D's texture coordinate array), or null if none.
	 * 
	 * @return the polygon's texture coordinate indices, or null if none.
	 */
	public List<Integer> getTextureCoordIndices() {
		return _textureCoordIndices;
	}

	/**
	 * Get the polygon's surface normal.
	 * 
	 * @return the polygon's surface normal
	 */
	public Vector3d getNormal() {
		return _normal;
	}

	/**
	 * Tells us if the polygon includes color information for its vertices.
	 * 
	 * @return true if polygon includes color information for its vertices.
	 * Otherwise false.
	 */
	public boolean hasVertexColors() {
		return _vertexColorIndices != null;
	}

	/**
	 * Tells us if the polygon includes texture coordinate information for its
	 * vertices.
	 * 
	 * @return true if polygon includes texture coordinate information for its
	 * vertices. Otherwise false.
	 */
	public boolean hasTextureCoords() {
		return _textureCoordIndices != null;
	}

	/**
	 * Get the identifier of the group this polygon belongs to, if any.
	 * 
	 * @return the group identifier, or null if none.
	 */
	public String getGroupIdentifier() {
		return _groupIdentifier;
	}

	/**
	 * Set the identifier of the group this polygon belongs to.
	 * 
	 * @param groupIdentifier new group identifier (may be null)
	 */
	public void setGroupIdentifier(String groupIdentifier) {
		_groupIdentifier = groupIdentifier;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(\"" + _groupIdentifier + "\") " + _vertexIndices;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public int hashCode() {
		// Only _index is hashed, and equals is not overridden, so equal hashes among distinct
		// objects from different meshes are expected.
		final int prime = 31;
		int result = 1;
		result = prime * result + _index;
		return result;
	}

	/**
	 * These setters do not recompute _normal or check that the color and texture lists still match
	 * the vertex count.
	 */
	void setVertexIndices(List<Integer> vertexIndices) {
		_vertexIndices = vertexIndices;
	}

	void setVertexColorIndices(List<Integer> vertexColorIndices) {
		_vertexColorIndices = vertexColorIndices;
	}

	void setTextureCoordIndices(List<Integer> textureCoordIndices) {
		_textureCoordIndices = textureCoordIndices;
	}

	/**
	 * The normal is built from vertex 0, the first vertex that differs from it, and the next
	 * vertex not parallel to that first edge, so repeated or collinear leading vertices are
	 * skipped.
	 */
	private Vector3d computeNormal() {
		Point3d vertex0 = new Point3d();
		Vector3d cpVector1 = new Vector3d();
		Vector3d cpVector2 = new Vector3d();
		Vector3d normal = new Vector3d();

		vertex0.set(getVertex(0));
		int i = 0;
		for (i = 1; i < getVertexCount(); i++) {
			cpVector1.set(getVertex(i));
			if (!cpVector1.equals(vertex0)) break;
		}
		// If every vertex equals vertex 0, cpVector1 is the last vertex minus vertex 0, i.e. the
		// zero vector.
		cpVector1.sub(vertex0);

		// The do-while advances i before reading, so the second edge always uses a later vertex
		// than the first.
		do {
			i++;
			if (i >= getVertexCount()) {
				Logger.getLogger(getClass()).debug("Failed to compute normal. Degenerate polygon?");
				// On a degenerate polygon cpVector2 keeps its last value, which can be zero or
				// parallel, so the cross product is zero and normalize yields NaN components.
				break;
			}
			cpVector2.set(getVertex(i));
			cpVector2.sub(vertex0);
		} while (VectorUtils.parallel(cpVector1, cpVector2, 0.0));

		normal.cross(cpVector1, cpVector2);
		normal.normalize();
		return normal;
	}

}
