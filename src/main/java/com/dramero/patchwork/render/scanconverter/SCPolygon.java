/*
 * Scan-converts one Polygon3D row by row. The constructor lights every vertex, builds an SCEdge
 * for each side that crosses a row boundary, and files each edge under its first row. A caller
 * calls toYStart, then toYNext once per row up to getYEnd. Each row step refreshes the span bounds
 * and the span vertex, and toXNext then advances that vertex one pixel at a time. Rows must be
 * visited in order, because once an edge is active it is only stepped, never repositioned.
 */
package com.dramero.patchwork.render.scanconverter;

import com.dramero.patchwork.render.mesh.PolyMaterial;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.render.scenegraph.PointLight;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.GeometricAxis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;

public class SCPolygon {

	public SCPolygon(Polygon3D polygon,
			Map<InterpolatedTuple3f, PointLight> lights,
			Set<InterpolatedTuple3f> interpolationKeys,
			Set<SCFeature> features) {
		_polygon3D = polygon;

		// Mid grey is used as the diffuse color when the polygon has no material.
		Color3f polyColor = new Color3f(0.5f, 0.5f, 0.5f);
		// With SHADOWS, each light's colors stay under that light's key instead of being summed
		// into the emissive color.
		boolean separateColors = features.contains(SCFeature.SHADOWS);
		Map<InterpolatedTuple3f, List<Color3f>> lightColors = getLightColors(polygon, lights, polyColor, separateColors);
		for (int i = 1; i < polygon.getVertexCount(); i++)
			addEdge(polygon, i - 1, i, lightColors, interpolationKeys);
		// This closing edge runs from the last vertex back to vertex 0, so an n-vertex polygon
		// yields up to n edges.
		addEdge(polygon, polygon.getVertexCount() - 1, 0, lightColors, interpolationKeys);
	}

	public Polygon3D getPolygon3D() {
		return _polygon3D;
	}

	public int getYStart() {
		return _startRow;
	}

	public void toYStart() {
		_currentRow = getYStart();
		updateEdges(_currentRow);
	}

	public void toYNext() {
		updateEdges(++_currentRow);
	}

	public void toXNext() {
		_spanVertex.addDelta(_spanDelta);
	}

	public int getYEnd() {
		return _endRow;
	}

	public int getSpanXStart() {
		return _spanXStart;
	}

	public int getSpanXEnd() {
		return _spanXEnd;
	}

	public SCVertex getSpanStartVertex() {
		return getLeadingEdge().getRowEntryVertex();
	}

	public SCVertex getSpanEndVertex() {
		return getTrailingEdge().getRowEntryVertex();
	}

	public SCVertex getSpanCurrentVertex() {
		return _spanVertex;
	}

	private SCEdge getLeadingEdge() {
		return _activeEdges.get(0);
	}

	private SCEdge getTrailingEdge() {
		return _activeEdges.get(_activeEdges.size() - 1);
	}

	private void addEdge(Polygon3D polygon, int fromIndex, int toIndex,
			Map<InterpolatedTuple3f, List<Color3f>> lightColors,
			Set<InterpolatedTuple3f> keys) {

		Point3d vertex0 = polygon.getVertex(fromIndex);
		Point3d vertex1 = polygon.getVertex(toIndex);
		// Edges that stay within one scanline are skipped
		if (Math.floor(vertex0.y) != Math.floor(vertex1.y)) {
			Map<InterpolatedTuple3f, Tuple3f> values0 = valuesForVertex(polygon, fromIndex, lightColors, keys);
			Map<InterpolatedTuple3f, Tuple3f> values1 = valuesForVertex(polygon, toIndex, lightColors, keys);
			SCEdge edge = new SCEdge(vertex0, values0, vertex1, values1);
			_startRow = Math.min(_startRow, edge.getYStart());
			_endRow = Math.max(_endRow, edge.getYEnd());
			// Edges are filed by their first row so that updateEdges can activate them when
			// scanning reaches that row.
			_edgesByStartRow.putLast(edge.getYStart(), edge);
		}
	}

	private void updateEdges(int newRow) {

		// Active edges are stepped or dropped before new ones join, because a newly added edge is
		// placed by toYStart and must not also get a toYNext on that row.
		for (Iterator<SCEdge> iter = _activeEdges.iterator(); iter.hasNext();) {
			SCEdge scEdge = iter.next();
			if (scEdge.getYEnd() < newRow)
				iter.remove();
			else
				scEdge.toYNext();
		}
		for (SCEdge scEdge : _edgesByStartRow.getAll(newRow)) {
			scEdge.toYStart();
			_activeEdges.add(scEdge);
		}
		// After sorting, the first edge is the leftmost and the last is the rightmost, and the
		// span runs between just these two.
		Collections.sort(_activeEdges, ROW_CROSSING_COMPARATOR);

		if (!_activeEdges.isEmpty()) {
			// This is the per-pixel step from the leading edge's entry vertex to the trailing
			// edge's, which toXNext adds once per pixel.
			_spanDelta.setStepDelta(getLeadingEdge().getRowEntryVertex(),
					getTrailingEdge().getRowEntryVertex(),
					GeometricAxis.X);
			_spanVertex.set(getLeadingEdge().getRowEntryVertex());

			// Span pixels round inward: entry x 3.2 to 10.0 gives pixels 4 through 9, and 3.2 to
			// 10.4 gives 4 through 10.
			_spanXStart = (int) Math.ceil(getLeadingEdge().getRowEntryVertex().displayCoords().x);
			double xEnd = getTrailingEdge().getRowEntryVertex().displayCoords().x;
			double xEndFloor = Math.floor(xEnd);
			_spanXEnd = (xEnd == xEndFloor) ? (int) xEndFloor - 1 : (int) xEndFloor;
		}
		else {
			// With no active edges the span is left empty.
			_spanXEnd = _spanXStart - 1;
		}
	}

	private Map<InterpolatedTuple3f, List<Color3f>> getLightColors(Polygon3D polygon,
			Map<InterpolatedTuple3f, PointLight> lights,
			Color3f defaultDiffuseColor,
			boolean separate) {
		Color3f diffuseColor = defaultDiffuseColor;
		PolyMaterial material = polygon.getMaterial();
		if (material != null) diffuseColor = new Color3f(material.getDiffuseColor());

		Map<InterpolatedTuple3f, List<Color3f>> result = new EnumMap<InterpolatedTuple3f, List<Color3f>>(InterpolatedTuple3f.class);
		List<Color3f> emissiveColors = null;
		// Emissive colors start from the vertex colors, with black for any vertex lacking one.
		// With SHADOWS but no vertex colors, every entry is black.
		if (separate || polygon.hasVertexColors()) {
			emissiveColors = new ArrayList<Color3f>(polygon.getVertexCount());
			for (int i = 0, n = polygon.getVertexCount(); i < n; i++) {
				Color3f vertexColor = polygon.getVertexColor(i);
				emissiveColors.add(vertexColor == null ? new Color3f(0f,0f,0f) : new Color3f(vertexColor));
			}
		}

		for (Map.Entry<InterpolatedTuple3f, PointLight> entry : lights.entrySet()) {
			List<Color3f> litColors = entry.getValue().lightPolygon(polygon, diffuseColor, CoordinateSystem.CAMERA);
			if (separate)
				result.put(entry.getKey(), litColors);
			else {
				// Without separate colors, all light contributions are summed into the emissive color
				if (emissiveColors == null) emissiveColors = new ArrayList<Color3f>(polygon.getVertexCount());
				// Example of summing: vertex color (0.1,0,0) plus lights (0.2,0.2,0.2) and
				// (0.3,0.1,0) gives (0.6,0.3,0.2). With no emissive list yet, the first light's
				// color objects are stored as they are, and later lights are added into them in
				// place.
				for (int i = 0, n = polygon.getVertexCount(); i < n; i++)
					if (i >= emissiveColors.size())
						emissiveColors.add(litColors.get(i));
					else {
						Color3f emissiveColor = emissiveColors.get(i);
						emissiveColor.add(litColors.get(i));
					}
			}
		}

		// EMISSIVE_COLOR is absent when there are no vertex colors, no SHADOWS and no lights.
		if (emissiveColors != null) result.put(InterpolatedTuple3f.EMISSIVE_COLOR, emissiveColors);
		return result;
	}

	private Map<InterpolatedTuple3f, Tuple3f> valuesForVertex(Polygon3D polygon, int vertexIndex,
			Map<InterpolatedTuple3f, List<Color3f>> lightColors,
			Set<InterpolatedTuple3f> keys) {
		Map<InterpolatedTuple3f, Tuple3f> result = new EnumMap<InterpolatedTuple3f, Tuple3f>(InterpolatedTuple3f.class);
		// Only requested keys that have data are put in the map. SURFACE_NORMAL falls to the
		// default branch and is never set.
		for (InterpolatedTuple3f key : keys) {
			switch (key) {
			case CAMERA_COORDS: {
				Point3d point = polygon.getVertex(vertexIndex, CoordinateSystem.CAMERA);
				if (point != null) result.put(key, new Point3f(point));
				break;
			}
			case EMISSIVE_COLOR:
			case LIGHT0_COLOR:
			case LIGHT1_COLOR:
			case LIGHT2_COLOR:
			case LIGHT3_COLOR: {
				List<Color3f> colors = lightColors.get(key);
				if (colors != null) result.put(key, colors.get(vertexIndex));
				break;
			}
			case INVERSE_TEXTURE_COORDS: {
				if (polygon.hasTextureCoords())
					result.put(key, new Point3f(polygon.getTextureCoords(vertexIndex)));
				break;
			}
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * These start at the extremes so the first edge replaces them. With no edges, the start stays
	 * above the end and the row range is empty.
	 */
	private int _startRow = Integer.MAX_VALUE;

	private int _endRow = Integer.MIN_VALUE;

	private final MultiHashMap<Integer, SCEdge> _edgesByStartRow = new MultiHashMap<Integer, SCEdge>();

	private final List<SCEdge> _activeEdges = new ArrayList<SCEdge>();

	private int _currentRow = -1;

	private final SCVertex _spanVertex = new SCVertex();

	private final SCVertex _spanDelta = new SCVertex();

	private int _spanXStart = 0;

	private int _spanXEnd = 0;

	private final Polygon3D _polygon3D;

	// Orders edges by their current x crossing, then by their end x
	private static Comparator<SCEdge> ROW_CROSSING_COMPARATOR = new Comparator<SCEdge>() {

		@Override
		public int compare(SCEdge e0, SCEdge e1) {
			// Ties on current x go to the smaller end x. For example, two edges both crossing at x
			// 4, ending at x 2 and 8: the edge ending at 2 sorts first and leads.
			if (e0.getXCurrent() == e1.getXCurrent())
				if (e0.getXEnd() == e1.getXEnd())
					return 0;
				else
					return (e0.getXEnd() < e1.getXEnd()) ? -1 : 1;
			else
				return (e0.getXCurrent() < e1.getXCurrent()) ? -1 : 1;
		}
	};
}
