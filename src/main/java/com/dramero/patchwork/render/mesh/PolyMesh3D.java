/*
 * Holds a polygon mesh as shared lists of vertices, colors, texture coordinates and materials,
 * with polygons that point into those lists by index. Polygons added through addPolygon or
 * addPolygonIndexed mark the vertices they use in a bit set, and only those vertices feed the
 * cached bounding box. Edges are built lazily from each polygon's vertex order and cached until a
 * polygon change invalidates them. Welding, overlap removal and plane clipping rewrite polygon
 * index lists in place and leave the vertex list's length and order alone, so existing indices
 * stay valid.
 */
package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.VectorUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class PolyMesh3D {

    /**
     * Name associated with per-vertex projected coordinates
     */
    public static final String PROJECTED_VERTICES = "projectedVertices";

    /**
     * Name associated with per-vertex camera-relative coordinates
     */
    public static final String CAMERA_COORDS = "cameraCoords";
    /**
     * Name associated with per-vertex global-space coordinates
     */
    public static final String GLOBAL_COORDS = "globalCoords";

    public static final String ID_SEPARATOR = ";";

    private String _identifier;
    private final List<Point3d> _vertices;
    /**
     * Bit i is set once a polygon added through addPolygonIndexed references vertex i, and cleared
     * when that vertex is welded away or clipped out; the vertex itself stays in _vertices so that
     * no index shifts.
     */
    private final BitSet _vertexUsageMap;
    /**
     * One vertex list per coordinate system, meant to run parallel to _vertices index for index
     * (the single-system setter asserts equal sizes).
     */
    private final Map<CoordinateSystem, List<Point3d>> _alternateVertices;
    private final List<Color3f> _colors;
    private final List<Polygon3D> _polygons;
    private final List<Point3d> _textureCoordinates;
    private final List<PolyMaterial> _materials;

    private final Map<String, String> _aliasByNamespaceID;

    /**
     * A null value here means the edge cache is stale; updateEdges then rebuilds both this list
     * and _edgesByVertex, which files each edge under both of its endpoint indices.
     */
    private Collection<Edge> _allEdges;
    private MultiHashMap<Integer, Edge> _edgesByVertex;

    /**
     * Lazily computed from used vertices only; null forces getBoundingBox to recompute it.
     */
    private BoundingBox3D _boundingBox;

    public PolyMesh3D(String identifier, List<Point3d> vertices) {
        this(identifier, vertices, null, null, null);
    }

    public PolyMesh3D(String identifier, List<Point3d> vertices, List<Color3f> colors) {
        this(identifier, vertices, colors, null, null);
    }

    /**
     * Each given list is copied into a new ArrayList, so the caller's lists are not changed by
     * later edits. Null optional lists stay null, and addPolygon appends to them, so it needs them
     * non-null whenever it is given colors, texture coordinates or a material.
     */
    public PolyMesh3D(
        String identifier,
        List<Point3d> vertices,
        List<Color3f> colors,
        List<Point3d> textureCoordinates,
        List<PolyMaterial> materials
    ) {
        _identifier = identifier;
        _vertices = new ArrayList<Point3d>(vertices);
        // Starts with every bit clear, so no vertex counts as used or affects the bounding box
        // until a polygon references it.
        _vertexUsageMap = new BitSet(_vertices.size());
        _alternateVertices = new EnumMap<CoordinateSystem, List<Point3d>>(CoordinateSystem.class);
        _colors = (colors == null) ? null : new ArrayList<Color3f>(colors);
        _textureCoordinates = (textureCoordinates == null) ? null : new ArrayList<Point3d>(textureCoordinates);
        _materials = (materials == null) ? null : new ArrayList<PolyMaterial>(materials);
        _polygons = new ArrayList<Polygon3D>();
        _aliasByNamespaceID = new HashMap<String, String>();
    }

    /**
     * Copy constructor creating a deep copy of the vertex, color, texture coordinate, material,
     * and polygon lists, but shallow copies of contained objects.
     *
     * @param id identifier for the new mesh
     * @param source Mesh to copy
     */
    public PolyMesh3D(String id, PolyMesh3D source) {
        // Polygons are rebuilt through addPolygonIndexed rather than copied, so they belong to
        // this mesh and their indices refill the usage bits; vertices no polygon references stay
        // marked unused. The point objects in the vertex list are shared with the source, because
        // the ArrayList copy constructor copies only references.
        _identifier = id;
        _vertices = new ArrayList<Point3d>(source.getVertices());
        _vertexUsageMap = new BitSet(_vertices.size());
        _alternateVertices = new EnumMap<CoordinateSystem, List<Point3d>>(CoordinateSystem.class);
        _colors = CollectionUtils.copyList(source.getColors());
        _textureCoordinates = CollectionUtils.copyList(source.getTextureCoordinates());
        _materials = CollectionUtils.copyList(source.getMaterials());
        _polygons = new ArrayList<Polygon3D>();
        _aliasByNamespaceID = new HashMap<String, String>();
        setAliases(source.getAliases());
        // The map is copied, but the vertex lists inside it are the same list objects the source
        // holds.
        setAlternateVertices(source.getAlternateVertices());
        for (Polygon3D sourcePolygon : source.getPolygons()) {
            addPolygonIndexed(
                CollectionUtils.copyList(sourcePolygon.getVertexIndices()),
                CollectionUtils.copyList(sourcePolygon.getVertexColorIndices()),
                CollectionUtils.copyList(sourcePolygon.getTextureCoordIndices()),
                new Vector3d(sourcePolygon.getNormal()),
                sourcePolygon.getMaterialIndex()
            );
        }
    }

    /**
     * Copy constructor creating a deep copy.
     *
     * @param source Mesh to copy
     */
    public PolyMesh3D(PolyMesh3D source) {
        this(source.getIdentifier(), source);
    }

    public String getIdentifier() {
        return _identifier;
    }

    public String getAlias(String namespaceID) {
        return _aliasByNamespaceID.get(namespaceID);
    }

    public void setAlias(String namespaceID, String alias) {
        _aliasByNamespaceID.put(namespaceID, alias);
    }

    /**
     * Read-only view: callers can't change it, but they see later changes made through setAlias.
     */
    public Map<String, String> getAliases() {
        return Collections.unmodifiableMap(_aliasByNamespaceID);
    }

    public void setAliases(Map<String, String> aliasByNamespaceID) {
        _aliasByNamespaceID.clear();
        _aliasByNamespaceID.putAll(aliasByNamespaceID);
    }

    /**
     * Returns the live list, so adding or removing through it shifts the indices that polygons and
     * edges rely on.
     */
    public List<Point3d> getVertices() {
        return _vertices;
    }

    public BitSet getVertexUsageMap() {
        return _vertexUsageMap;
    }

    public boolean isVertexUsed(int index) {
        return _vertexUsageMap.get(index);
    }

    public void setAlternateVertices(CoordinateSystem coordinateSystem, List<Point3d> vertices) {
        assert coordinateSystem != null;
        // These checks run only when assertions are enabled; the list is stored as given, not
        // copied.
        assert vertices.size() == _vertices.size();
        _alternateVertices.put(coordinateSystem, vertices);
    }

    public void setAlternateVertices(Map<CoordinateSystem, List<Point3d>> alternativeVertices) {
        _alternateVertices.clear();
        _alternateVertices.putAll(alternativeVertices);
    }

    public List<Point3d> getAlternateVertices(CoordinateSystem coordinateSystem) {
        return _alternateVertices.get(coordinateSystem);
    }

    public Map<CoordinateSystem, List<Point3d>> getAlternateVertices() {
        return Collections.unmodifiableMap(_alternateVertices);
    }

    public List<Color3f> getColors() {
        return _colors;
    }

    public List<Point3d> getTextureCoordinates() {
        return _textureCoordinates;
    }

    public List<PolyMaterial> getMaterials() {
        return _materials;
    }

    public List<Polygon3D> getPolygons() {
        return _polygons;
    }

    /**
     * Stamps the same group on every polygon present now; polygons added later keep whatever group
     * they get.
     */
    public void setPolygonGroupdentifier(String identifier) {
        for (Polygon3D poly : _polygons) {
            poly.setGroupIdentifier(identifier);
        }
    }

    /**
     * Polygons with no group are skipped, so a mesh where no polygon has a group yields an empty
     * set.
     */
    public Set<String> getPolygonGroupIdentifiers() {
        Set<String> result = new HashSet<String>();
        for (Polygon3D polygon : _polygons) {
            String groupId = polygon.getGroupIdentifier();
            if (groupId != null) {
                result.add(groupId);
            }
        }
        return result;
    }

    /**
     * The new polygon's index is its position in _polygons. The given indices must already be
     * valid positions in the vertex, color and texture coordinate lists.
     */
    public Polygon3D addPolygonIndexed(
        List<Integer> indices,
        List<Integer> vertexColorIndices,
        List<Integer> textureCoordIndices,
        Vector3d normal,
        int materialIndex
    ) {
        Polygon3D poly = new Polygon3D(
            this,
            _polygons.size(),
            indices,
            vertexColorIndices,
            textureCoordIndices,
            normal,
            materialIndex
        );
        _polygons.add(poly);
        // New polygon edges change the edge graph, so the cache must be rebuilt on the next query.
        invalidateEdges();
        for (Integer index : indices) {
            _vertexUsageMap.set(index);
        }
        return poly;
    }

    /**
     * Appends every given vertex, color and texture coordinate as a new entry even when an equal
     * one exists. For example, a triangle added to a mesh with 4 vertices gets indices 4, 5 and 6,
     * and shares no vertex with other polygons until consolidateVertices welds them.
     */
    public Polygon3D addPolygon(
        List<Point3d> vertices,
        List<Color3f> vertexColors,
        List<Point3d> textureCoords, Vector3d normal, PolyMaterial material
    ) {

        List<Integer> indices = new ArrayList<Integer>();
        for (Point3d vertex : vertices) {
            indices.add(_vertices.size());
            _vertices.add(vertex);
        }

        List<Integer> vertexColorIndices = null;
        if (vertexColors != null) {
            vertexColorIndices = new ArrayList<Integer>();
            for (Color3f color : vertexColors) {
                vertexColorIndices.add(_colors.size());
                _colors.add(color);
            }
        }

        List<Integer> textureCoordIndices = null;
        if (textureCoords != null) {
            textureCoordIndices = new ArrayList<Integer>();
            for (Point3d coord : textureCoords) {
                textureCoordIndices.add(_textureCoordinates.size());
                _textureCoordinates.add(coord);
            }
        }

        // A null material leaves the index at -1.
        int materialIndex = -1;
        if (material != null) {
            materialIndex = _materials.size();
            _materials.add(material);
        }

        return addPolygonIndexed(indices, vertexColorIndices, textureCoordIndices, normal, materialIndex);
    }

    public Collection<Edge> getEdges() {
        updateEdges();
        return _allEdges;
    }

    /**
     * Looks only at edges filed under vertex0Index and matches either orientation, so getEdge(3,
     * 7) and getEdge(7, 3) return the same edge, or null when no polygon joins the two vertices.
     */
    public Edge getEdge(int vertex0Index, int vertex1Index) {
        updateEdges();
        for (Edge edge : _edgesByVertex.getAll(vertex0Index)) {
            if ((edge.getVertex0Index() == vertex0Index) && (edge.getVertex1Index() == vertex1Index)) {
                return edge;
            }
            else if ((edge.getVertex0Index() == vertex1Index) && (edge.getVertex1Index() == vertex0Index)) {
                return edge;
            }
        }
        return null;
    }

    public List<Path> getPaths(Filter<Edge> edgeFilter) {
        Collection<Edge> edges = CollectionUtils.filter(getEdges(), edgeFilter, new ArrayList<Edge>());
        // Only edges that pass the filter are handed to MeshUtils to be linked into paths over
        // this mesh's vertex positions.
        return MeshUtils.getPaths(_vertices, edges, new ArrayList<Path>());
    }

    /**
     * MeshUtils reports a replacement index for each vertex it merges, comparing on all three
     * axes. Every polygon reference to a merged index is rewritten in the list that
     * getVertexIndices returns. The merged vertices stay in the list but lose their usage bit, so
     * they no longer count toward the bounding box.
     */
    public void consolidateVertices(double weldThreshold) {
        Map<Integer, Integer> substitutionMap = MeshUtils.consolidateVertices(
            _vertices, weldThreshold, EnumSet.allOf(GeometricAxis.class)
        );
        for (Polygon3D polygon : _polygons) {
            List<Integer> vertIndices = polygon.getVertexIndices();
            for (int i = 0; i < vertIndices.size(); i++) {
                int vertexIndex = vertIndices.get(i);
                Integer substitution = substitutionMap.get(vertexIndex);
                if (substitution != null) {
                    vertIndices.set(i, substitution);
                }
            }
        }
        
        for (Integer index : substitutionMap.keySet()) {
            _vertexUsageMap.clear(index);
        }
        
        invalidateEdges();
    }

    /**
     * Finds, at each vertex i, an outgoing edge of one polygon that a chain of shorter collinear
     * edges overlaps in the opposite direction, and inserts the chain's inner vertices into the
     * polygon that owns the long edge. Example: edge 0→3 of length 3 along x, with vertices 1 and
     * 2 at x=1 and x=2 joined by edges 3→2, 2→1 and 1→0 of a neighbouring polygon, gives chain [0,
     * 1, 2, 3]; vertices 1 and 2 are inserted after 0 at fractions 1/3 and 2/3. Edge maps are not
     * rebuilt until every vertex has been visited, so later vertices are searched against the
     * edges as they were at the start.
     */
    public void eliminateOverlappingEdges() {
        getEdges(); // Make sure edges and _edgesByVertex are filled in
        boolean edgesChanged = false;
        for (int i = 0; i < _vertices.size(); i++) {
            List<Edge> edgesAtVertex = _edgesByVertex.getAll(i);
            Map<Edge, Edge> parallelEdgeMap = new HashMap<Edge, Edge>();

            for (Edge edge: edgesAtVertex) {
                if (edge.getVertex0Index() == i) {
                    // Looks for an edge ending at i that runs opposite to this outgoing edge. Only
                    // a shorter one is recorded, because a shorter edge can lie inside the long
                    // one and start a chain along it.
                    Edge parallelEdge = findParallelEdge(i, edge, false, false);
                    if ((parallelEdge != null) && (edge.getLength() > parallelEdge.getLength())) {
                        parallelEdgeMap.put(edge, parallelEdge);
                    }
                }
            }

            Edge longestEdge = null;
            Edge parallelEdge = null;
            for (Map.Entry<Edge, Edge> entry : parallelEdgeMap.entrySet()) {
                longestEdge = entry.getKey();
                parallelEdge = entry.getValue();

                List<Integer> chainIndices = new ArrayList<Integer>();
                // The chain starts at i, steps to the far end of the shorter edge, and then
                // follows edges that continue in the same direction toward the long edge's other
                // end.
                chainIndices.add(parallelEdge.getVertex1Index());
                chainIndices.add(parallelEdge.getVertex0Index());
                Edge currentEdge = parallelEdge;
                Edge nextEdge = null;
                while (true) {
                    // Each step searches edges ending at the current chain end that run parallel
                    // to the last chain edge. If none is found, or the chain runs past without
                    // reaching the long edge's end, no change is made for this pair.
                    int chainEnd = chainIndices.get(chainIndices.size() - 1);
                    if (chainEnd != longestEdge.getVertex1Index()) {
                        nextEdge = findParallelEdge(chainEnd, currentEdge, false, true);
                        if (nextEdge != null) {
                            chainIndices.add(nextEdge.getVertex0Index());
                        }
                        currentEdge = nextEdge;
                        if (nextEdge != null) {
                            continue;
                        }
                    }
                    if (chainEnd == longestEdge.getVertex1Index()) {
                        edgesChanged = true;

                        assert chainIndices.size() > 2: "double edge?";
                        Polygon3D polygon = longestEdge.getPoly0To1();
                        // This break leaves only the chain loop; the remaining recorded pairs at
                        // this vertex are still tried.
                        if (longestEdge.getPoly1To0() != null) {
                            // Edges shared by two polygons are not handled
                            break;
                        }

                        List<Integer> newVertexIndices = new ArrayList<Integer>(polygon.getVertexIndices());
                        List<Integer> newVertexColorIndices =
                                (polygon.hasVertexColors() ? new ArrayList<Integer>(polygon.getVertexColorIndices()) : null);
                        List<Integer> newTextureCoordIndices =
                                (polygon.hasTextureCoords() ? new ArrayList<Integer>(polygon.getTextureCoordIndices()) : null);

                        int startPolyIndex = newVertexIndices.indexOf(longestEdge.getVertex0Index());
                        int endPolyIndex = newVertexIndices.indexOf(longestEdge.getVertex1Index());

                        // The chain vertices go in right after the long edge's start; when that
                        // start is the polygon's last vertex, they are appended at the end, which
                        // still places them on the closing edge.
                        int insertionPolyIndex = startPolyIndex + 1;
                        assert newVertexIndices.get(insertionPolyIndex % newVertexIndices.size()) == longestEdge.getVertex1Index();

                        Vector3d chainVector = new Vector3d();
                        for (int j = 1; j < (chainIndices.size() - 1); j++) {
                            int chainVertexIndex = chainIndices.get(j);
                            chainVector.sub(_vertices.get(chainVertexIndex), longestEdge.getVertex0());
                            // The fraction is distance from the long edge's start over its length,
                            // so it runs from 0 to 1 along the edge and weights the interpolated
                            // color and texture coordinates.
                            double chainFraction = chainVector.length() / longestEdge.getLength();

                            newVertexIndices.add(insertionPolyIndex, chainVertexIndex);

                            if (newVertexColorIndices != null) {
                                Color3f clipColor = new Color3f();
                                // The colors are read from the polygon before its lists are
                                // replaced, so startPolyIndex and endPolyIndex still refer to the
                                // old vertex order.
                                clipColor.interpolate(
                                    polygon.getVertexColor(startPolyIndex),
                                    polygon.getVertexColor(endPolyIndex),
                                    (float)chainFraction
                                );
                                newVertexColorIndices.add(insertionPolyIndex, _colors.size());
                                _colors.add(clipColor);
                            }

                            if (newTextureCoordIndices != null) {
                                Point3d clipTextureCoords = new Point3d();
                                clipTextureCoords.interpolate(
                                    polygon.getTextureCoords(startPolyIndex),
                                    polygon.getTextureCoords(endPolyIndex),
                                    chainFraction
                                );
                                newTextureCoordIndices.add(insertionPolyIndex, _textureCoordinates.size());
                                _textureCoordinates.add(clipTextureCoords);
                            }

                            insertionPolyIndex++;
                        }

                        polygon.setVertexIndices(newVertexIndices);
                        polygon.setVertexColorIndices(newVertexColorIndices);
                        polygon.setTextureCoordIndices(newTextureCoordIndices);
                    }
                    break;
                }
            }
        }
        if (edgesChanged) {
            invalidateEdges();
        }
    }

    /**
     * Returns 1 when all eight box corners are at distance 0 or more from the plane (corners on
     * the plane count as inside), -1 when all are below it, and 0 when the box straddles the
     * plane.
     */
    public int compareBoundsToPlane(Plane plane) {
        boolean inside = false;
        boolean outside = false;
        for (Point3d corner : getBoundingBox().getAllCornerPoints()) {
            if (plane.pointDistance(corner) >= 0) {
                inside = true;
            }
            else {
                outside = true;
            }
        }
        if (inside && outside) {
            return 0;
        }
        else if (inside) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns false only when the mesh lies wholly on the kept side and nothing changes. A box
     * wholly outside drops every polygon; a straddling box clips each polygon and removes those
     * left with no vertex. The bounding box is reset because clipping can shrink the used region.
     */
    public boolean clipToPlane(Plane plane) {
        int compare = compareBoundsToPlane(plane);

        if (compare == 1) {
            return false;
        }

        if (compare == -1) {
            _polygons.clear();
            _boundingBox = null;
        }
        else {
            Iterator<Polygon3D> iter = _polygons.iterator();
            while (iter.hasNext()) {
                Polygon3D polygon = iter.next();
                if (!clipToPlane(plane, polygon)) {
                    iter.remove();
                }
            }
            _boundingBox = null;
        }
        invalidateEdges();
        return true;
    }

    public BoundingBox3D getBoundingBox() {
        if (_boundingBox == null) {
            _boundingBox = computeBoundingBox();
        }
        return _boundingBox;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(\"" + _identifier + "\") ";
    }

    /**
     * Starts from inverted infinite corners, so the first used vertex sets both corners on every
     * axis.
     */
    private BoundingBox3D computeBoundingBox() {
        Point3d minCorner = new Point3d(
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
        );
        Point3d maxCorner = new Point3d(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        );

        for (int i = 0; i < _vertices.size(); i++) {
            if (_vertexUsageMap.get(i)) {
                Point3d vertex = _vertices.get(i);
                for (GeometricAxis axis : GeometricAxis.values()) {
                    double value = VectorUtils.getComponent(vertex, axis);
                    if (value < VectorUtils.getComponent(minCorner, axis)) {
                        VectorUtils.setComponent(minCorner, axis, value);
                    }
                    if (value > VectorUtils.getComponent(maxCorner, axis)) {
                        VectorUtils.setComponent(maxCorner, axis, value);
                    }
                }
            }
        }

        return new BoundingBox3D(minCorner, maxCorner);
    }

    /**
     * Clips one polygon against the plane, keeping the side where pointDistance is 0 or more, and
     * returns false when no vertex survives so that the caller drops the polygon. Walking each
     * edge i→iNext keeps the inside vertices and adds a new vertex wherever an edge crosses the
     * plane. Example: a quad 0,1,2,3 with vertices 2 and 3 outside becomes 0, 1, X(1–2), X(3–0),
     * still in winding order.
     */
    private boolean clipToPlane(Plane plane, Polygon3D polygon) {

        int oldVertexCount = polygon.getVertexCount();

        BitSet remainingVertices = new BitSet(oldVertexCount);
        for (int i = 0; i < oldVertexCount; i++) {
            boolean inside = (plane.pointDistance(polygon.getVertex(i)) >= 0);
            remainingVertices.set(i, inside);
            if (!inside) {
                // A vertex outside the plane loses its usage bit here, even though another polygon
                // may still reference it.
                _vertexUsageMap.clear(polygon.getVertexIndices().get(i));
            }
        }

        if (remainingVertices.isEmpty()) {
            return false;
        }

        // A polygon wholly inside keeps its lists unchanged, and no vertices are added.
        if (remainingVertices.cardinality() == oldVertexCount) {
            return true;
        }

        List<Integer> newVertexIndices = new ArrayList<Integer>();
        List<Integer> newVertexColorIndices = (polygon.hasVertexColors() ? new ArrayList<Integer>() : null);
        List<Integer> newTextureCoordIndices = (polygon.hasTextureCoords() ? new ArrayList<Integer>() : null);

        for (int i = 0; i < oldVertexCount; i++) {
            int iNext = (i + 1) % oldVertexCount;
            boolean keepThis = remainingVertices.get(i);
            boolean keepNext = remainingVertices.get(iNext);

            if (keepThis) {
                newVertexIndices.add(polygon.getVertexIndices().get(i));
                if (newVertexColorIndices != null) {
                    newVertexColorIndices.add(polygon.getVertexColorIndices().get(i));
                }
                if (newTextureCoordIndices != null) {
                    newTextureCoordIndices.add(polygon.getTextureCoordIndices().get(i));
                }
            }

            if (keepThis ^ keepNext) {
                Point3d v0 = polygon.getVertex(i);
                Point3d v1 = polygon.getVertex(iNext);
                // t is the crossing point's parameter on the segment from v0 to v1; the same t
                // interpolates the position, color and texture coordinates so that they stay
                // consistent.
                double t = plane.parametricLineIntersection(v0, v1);

                Point3d clipVertex = new Point3d();
                clipVertex.interpolate(v0, v1, t);
                newVertexIndices.add(_vertices.size());
                _vertices.add(clipVertex);

                if (newVertexColorIndices != null) {
                    Color3f clipColor = new Color3f();
                    clipColor.interpolate(polygon.getVertexColor(i), polygon.getVertexColor(iNext), (float)t);
                    newVertexColorIndices.add(_colors.size());
                    _colors.add(clipColor);
                }

                if (newTextureCoordIndices != null) {
                    Point3d clipTextureCoords = new Point3d();
                    clipTextureCoords.interpolate(polygon.getTextureCoords(i), polygon.getTextureCoords(iNext), t);
                    newTextureCoordIndices.add(_textureCoordinates.size());
                    _textureCoordinates.add(clipTextureCoords);
                }
            }
        }

        polygon.setVertexIndices(newVertexIndices);
        polygon.setVertexColorIndices(newVertexColorIndices);
        polygon.setTextureCoordIndices(newTextureCoordIndices);
        return true;
    }

    /**
     * Scans the edges at vertexIndex, other than the given edge, whose incoming or outgoing role
     * there matches the outgoing flag. It compares unit edge vectors and accepts a dot product
     * within 1e-3 of +1 for sameDirection, or of -1 otherwise. It returns the first match in
     * _edgesByVertex order, or null.
     */
    private Edge findParallelEdge(int vertexIndex, Edge edge, boolean outgoing, boolean sameDirection) {
        Vector3d directionVector = edge.getEdgeVector(new Vector3d());
        directionVector.normalize();
        Vector3d edgeVector = new Vector3d();
        for (Edge otherEdge : _edgesByVertex.getAll(vertexIndex)) {
            boolean otherEdgeIsOutgoing = (otherEdge.getVertex0Index() == vertexIndex);
            if ((otherEdge != edge) && (otherEdgeIsOutgoing == outgoing)) {
                otherEdge.getEdgeVector(edgeVector);
                edgeVector.normalize();
                if (MathUtils.epsilonEquals(edgeVector.dot(directionVector), (sameDirection ? 1.0 : -1.0), 1.0e-3)) {
                    return otherEdge;
                }
            }
        }
        return null;
    }

    /**
     * Only the list is cleared; _edgesByVertex stays stale until updateEdges sees the null and
     * rebuilds both.
     */
    private void invalidateEdges() {
        _allEdges = null;
    }

    /**
     * Each polygon adds one edge per consecutive index pair plus the closing pair from its last
     * index to its first, so triangle [4, 5, 6] yields (4,5), (5,6) and (6,4).
     */
    private void updateEdges() {
        if (_allEdges == null) {
            _allEdges = new ArrayList<Edge>();
            _edgesByVertex = new MultiHashMap<Integer, Edge>();

            for (Polygon3D polygon : _polygons) {
                List<Integer> indices = polygon.getVertexIndices();
                for (int i = 1; i < indices.size(); i++) {
                    int vertex0Index = indices.get(i - 1);
                    int vertex1Index = indices.get(i);
                    addEdge(polygon, vertex0Index, vertex1Index);
                }
                addEdge(polygon, indices.get(indices.size() - 1), indices.get(0));
            }
        }
    }

    private void addEdge(Polygon3D polygon, int vertex0Index, int vertex1Index) {

        // By now _allEdges is non-null, so the updateEdges call inside getEdge returns at once
        // instead of recursing.
        Edge edge = getEdge(vertex0Index, vertex1Index);
        if (edge == null) {
            edge = new Edge(_vertices, vertex0Index, vertex1Index);
            _edgesByVertex.putLast(vertex0Index, edge);
            _edgesByVertex.putLast(vertex1Index, edge);
            _allEdges.add(edge);
        }

        // An edge walked in its stored direction records the polygon as poly0To1, and one walked
        // in reverse records it as poly1To0. A later polygon walking the same direction replaces
        // the earlier one.
        if (edge.getVertex0Index() == vertex0Index) {
            edge.setPoly0To1(polygon);
        }
        if (edge.getVertex1Index() == vertex0Index) {
            edge.setPoly1To0(polygon);
        }
    }
}
