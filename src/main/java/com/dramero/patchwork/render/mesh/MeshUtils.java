package com.dramero.patchwork.render.mesh;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.VectorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class MeshUtils {

	/**
	 * A Filter<Edge> which accepts any edge.
	 */
	public static Filter<Edge> ACCEPT_ANY_EDGE = new Filter<Edge>() {
		@Override
		public boolean accept(Edge value) {
			return true;
		}
	};

	/**
	 * Returns a copy of the supplied mesh with its vertices transformed by the supplied transform.
	 */
	public static PolyMesh3D getTransformedMesh(PolyMesh3D inputMesh, Transform3D transform) {
		//instantiate the output mesh
		List<Point3d> outputVertices = new ArrayList<Point3d>(inputMesh.getVertices().size());
		for (Point3d inputVertex : inputMesh.getVertices()) {
			Point3d outputVertex = new Point3d(inputVertex);
			transform.transform(outputVertex);
			outputVertices.add(outputVertex);
		}
		PolyMesh3D outputMesh =
			new PolyMesh3D(
				inputMesh.getIdentifier(),
				outputVertices,
				CollectionUtils.copyList(inputMesh.getColors()),
				CollectionUtils.copyList(inputMesh.getTextureCoordinates()),
				CollectionUtils.copyList(inputMesh.getMaterials()));
		outputMesh.setAliases(inputMesh.getAliases());

		//add the polygons
		for (Polygon3D inputPolygon : inputMesh.getPolygons()) {
			Vector3d outputNormal = new Vector3d(inputPolygon.getNormal());
			transform.transform(outputNormal);
			outputNormal.normalize();
			outputMesh.addPolygonIndexed(
				CollectionUtils.copyList(inputPolygon.getVertexIndices()),
				CollectionUtils.copyList(inputPolygon.getVertexColorIndices()),
				CollectionUtils.copyList(inputPolygon.getTextureCoordIndices()),
				outputNormal,
				inputPolygon.getMaterialIndex());
		}

		//return
		return outputMesh;
	}

	/**
	 * Returns a copy of the supplied collection of meshes with all its vertices transformed by the supplied transform.
	 */
	public static List<PolyMesh3D> getTransformedMeshes(Collection<PolyMesh3D> inputMeshes, Transform3D transform) {
		List<PolyMesh3D> result = new ArrayList<PolyMesh3D>(inputMeshes.size());
		for (PolyMesh3D inputMesh : inputMeshes) {
			result.add(getTransformedMesh(inputMesh, transform));
		}
		return result;
	}

	/**
	 * Searches the supplied edges for separate paths, adding them to the result list.
	 *
	 * @param vertices The vertices shared by supplied edges
	 * @param edges The edges to scan for paths
	 * @param result The list to use to store the resulting paths
	 *
	 * @return The supplied 'result' list
	 */
	public static List<Path> getPaths(List<Point3d> vertices, Collection<Edge> edges, List<Path> result) {
		// Each edge is filed under both of its end vertices, so either end can find it while a
		// path grows in either direction.
		MultiHashMap<Integer, Edge> edgesByVertIndex = new MultiHashMap<Integer, Edge>();
		{
			for (Edge edge : edges) {
				edgesByVertIndex.putLast(edge.getVertex0Index(), edge);
				edgesByVertIndex.putLast(edge.getVertex1Index(), edge);
			}
		}

		while (!edgesByVertIndex.isEmpty()) {
			// Any remaining vertex seeds a new path; removeFirst takes one edge there, and the two
			// removes below clear it from both ends so no later path reuses it.
			int index = edgesByVertIndex.keySet().iterator().next();
			Edge edge = edgesByVertIndex.removeFirst(index);
			edgesByVertIndex.remove(edge.getVertex0Index(), edge);
			edgesByVertIndex.remove(edge.getVertex1Index(), edge);

			Path path = new Path(vertices);
			path.append(edge, true);

			boolean extended;
			// Grows the path at both ends until neither end vertex has an unused edge; a vertex
			// with three or more edges ends one path and the leftover edges start later ones.
			do {
				extended = false;

				//try to prepend
				{
					Edge startEdge = edgesByVertIndex.getFirst(path.getFirstVertexIndex());
					if (startEdge != null) {
						edgesByVertIndex.remove(startEdge.getVertex0Index(), startEdge);
						edgesByVertIndex.remove(startEdge.getVertex1Index(), startEdge);
						path.prepend(startEdge, true);
						extended = true;
					}
				}

				//try to append
				{
					Edge endEdge = edgesByVertIndex.getFirst(path.getLastVertexIndex());
					if (endEdge != null) {
						edgesByVertIndex.remove(endEdge.getVertex0Index(), endEdge);
						edgesByVertIndex.remove(endEdge.getVertex1Index(), endEdge);
						path.append(endEdge, true);
						extended = true;
					}
				}
			} while (extended);

			// A closed path may begin partway along a straight run; shrinkLoop merges the first
			// and last segments when they are parallel.
			path.shrinkLoop();

			result.add(path);
		}
		return result;
	}

	/**
	 * Finds duplicate vertices in the supplied list without modifying it.<p/>
	 *
	 * Vertices are bucketed by the floor of their x coordinate; a vertex is only compared against earlier,
	 * unsubstituted vertices in the same bucket.
	 *
	 * @param vertices The list of vertices in which to look for duplicates
	 * @param weldThreshold The maximum distance between vertices which are to be considered duplicates
	 * @param axes The set of axes which must match within the threshold in order to be considered duplicates
	 *
	 * @return A map from the index of each duplicate vertex to the index of the vertex which substitutes for it
	 */
	public static Map<Integer, Integer> consolidateVertices(List<Point3d> vertices, double weldThreshold, Set<GeometricAxis> axes) {
		//make a structure to contain the resulting substitutions
		MultiHashMap<Double, Integer> verticesByXValue = new MultiHashMap<Double, Integer>();
		HashMap<Integer, Integer> substitutionMap = new HashMap<Integer, Integer>();

		for (int i = 0; i < vertices.size(); i++) {
			//get the vertex
			Point3d vertex = vertices.get(i);

			//look for a vertex which can substitute for this one
			double xFloor = Math.floor(vertex.x);
			boolean matchFound = false;
			// Only vertices kept as substitutes are in a bucket, so a duplicate always maps to a
			// kept vertex and never to another duplicate. Two points within the threshold but
			// either side of an integer x, e.g. 0.999 and 1.001, land in different buckets and are
			// never welded.
			for (Integer possibleMatchIndex : verticesByXValue.getAll(xFloor)) {
				Point3d possibleMatch = vertices.get(possibleMatchIndex);
				if (VectorUtils.epsilonEquals(possibleMatch, vertex, weldThreshold, axes)) {
					// No break, so if several kept vertices match, the last one checked wins.
					substitutionMap.put(i, possibleMatchIndex);
					matchFound = true;
				}
			}
			if (!matchFound) {
				verticesByXValue.putLast(xFloor, i);
			}
		}
		//return
		return substitutionMap;
	}

	/**
	 * Splits a mesh into multiple submeshes, such that none of the edges in any of the submeshes match the exclusion
	 * filter condition.
	 *
	 * @param mesh The mesh to split
	 * @param internalEdgeFilter A {@link Filter} which accepts all of the edges which are to be considered a part of
	 * the submesh while rejecting the edges which are to cause meshes to be divided
	 * @param idSeparator An optional {@link String} that will be placed between the mesh's ID and the submesh group
	 * index, e.g. ['-'] to make the second submesh "MyMesh-1"; the first submesh keeps the mesh's ID
	 * @param result The collection to use to store the submeshes found
	 *
	 * @return The supplied result list
	 */
	public static List<PolyMesh3D> splitMesh(
		PolyMesh3D mesh,
		Filter<Edge> internalEdgeFilter,
		String idSeparator,
		List<PolyMesh3D> result)
	{
		//input validation
		if (idSeparator == null) {
			// A null separator becomes "", so the second submesh of "MyMesh" is named "MyMesh1".
			idSeparator = "";
		}

		//calculate the groups
		Collection<Set<Polygon3D>> polyGroups = new ArrayList<Set<Polygon3D>>();
		groupPolygons(mesh, internalEdgeFilter, polyGroups);

		//generate the submeshes from the polygon groups
		int submeshIndex = 0;
		for (Set<Polygon3D> polyGroup : polyGroups) {
			String submeshId =
				(submeshIndex == 0)
				? mesh.getIdentifier()
				: mesh.getIdentifier() + idSeparator + submeshIndex;
			// Submeshes share the parent's vertex, color, texture and material lists, so polygon
			// indices stay valid without remapping; changing one of these lists changes them for
			// every submesh and the parent.
			PolyMesh3D submesh =
				new PolyMesh3D(
					submeshId,
					mesh.getVertices(),
					mesh.getColors(),
					mesh.getTextureCoordinates(),
					mesh.getMaterials());
			for (Polygon3D submeshPolygon : polyGroup) {
				Polygon3D newPoly =
					submesh.addPolygonIndexed(
						submeshPolygon.getVertexIndices(),
						submeshPolygon.getVertexColorIndices(),
						submeshPolygon.getTextureCoordIndices(),
						submeshPolygon.getNormal(),
						submeshPolygon.getMaterialIndex());
				newPoly.setGroupIdentifier(submeshPolygon.getGroupIdentifier());
			}
			// Alternate vertices are handed to every submesh as they are, without per-group
			// filtering.
			submesh.setAlternateVertices(mesh.getAlternateVertices());
			result.add(submesh);
			submeshIndex++;
		}
		return result;
	}

	/**
	 * Splits a collection of meshes into multiple submeshes, such that none of the edges in any of the submeshes match
	 * the exclusion filter condition.
	 *
	 * @param meshes The collection of meshes to split
	 * @param internalEdgeFilter A {@link Filter} which accepts all of the edges which are to be considered a part of
	 * the submesh while rejecting the edges which are to cause meshes to be divided
	 * @param idSeparator An optional {@link String} that will be placed between each mesh's ID and the submesh group
	 * index, e.g. ['-'] to make the second submesh "MyMesh-1"; the first submesh keeps the mesh's ID
	 * @param result The collection to use to store the submeshes found
	 *
	 * @return The supplied result collection
	 */
	public static Collection<PolyMesh3D> splitMeshes(
		Collection<PolyMesh3D> meshes,
		Filter<Edge> internalEdgeFilter,
		String idSeparator,
		Collection<PolyMesh3D> result)
	{
		//create the resulting mesh set
		for (PolyMesh3D polyMesh3D : meshes) {
			// Each mesh is split into a fresh list, so the caller's result collection gets only
			// the submeshes and never a cleared or reused list.
			result.addAll(splitMesh(polyMesh3D, internalEdgeFilter, idSeparator, new ArrayList<PolyMesh3D>()));
		}

		//return
		return result;
	}

	/**
	 * Marks all connected groups of internal polygons with a group identifier (defaulting to an incrementing base-10
	 * number).
	 *
	 * @param mesh The mesh containing polygon groups to mark
	 * @param internalEdgeFilter A filter which should accept the edges shared by polygons which should be considered
	 * part of a group
	 * @param idPrefix An optional {@link String} to be prepended to the beginning of each assigned group identifier
	 */
	public static void markPolygonGroups(PolyMesh3D mesh, Filter<Edge> internalEdgeFilter, String idPrefix) {
		Collection<Set<Polygon3D>> polyGroups = new ArrayList<Set<Polygon3D>>();
		groupPolygons(mesh, internalEdgeFilter, polyGroups);
		int idNum = 0;
		for (Set<Polygon3D> polyGroup : polyGroups) {
			// Numbers run from 0 in the order groupPolygons returns groups, so with prefix "g" the
			// groups become "g0", "g1" and so on.
			String id = Integer.toString(idNum++);
			for (Polygon3D polygon : polyGroup) {
				polygon.setGroupIdentifier(idPrefix == null ? id : idPrefix + id);
			}
		}
	}

	/**
	 * Returns a collection of sets of connected polygons.
	 *
	 * @param mesh The mesh containing the polygons to be grouped
	 * @param internalEdgeFilter A filter which should accept edges connecting polygons within a group and reject those
	 * which separate groups
	 * @param result The collection to which found groups should be added
	 *
	 * @return The supplied 'result' collection
	 */
	public static Collection<Set<Polygon3D>> groupPolygons(
		PolyMesh3D mesh,
		Filter<Edge> internalEdgeFilter,
		Collection<Set<Polygon3D>> result)
	{
		//validate the arguments
		assert mesh != null;
		assert internalEdgeFilter != null;

		//build a map of polygon adjacency
		Map<Polygon3D, Set<Polygon3D>> adjacencyMap = new HashMap<Polygon3D, Set<Polygon3D>>();
		for (Polygon3D polygon : mesh.getPolygons()) {
			adjacencyMap.put(polygon, new HashSet<Polygon3D>());
		}
		for (Edge edge : mesh.getEdges()) {
			if (internalEdgeFilter.accept(edge)) {
				Polygon3D poly0 = edge.getPoly0To1();
				Polygon3D poly1 = edge.getPoly1To0();
				// Edges with a polygon on only one side join nothing, so a border edge never links
				// two groups.
				if (poly0 == null || poly1 == null) {
					continue;
				}
				adjacencyMap.get(poly0).add(poly1);
				adjacencyMap.get(poly1).add(poly0);
			}
		}

		//extract the subgroups
		class PolygonAssembler {
			/**
			 * Removing each polygon from the map as it is visited marks it done, so shared
			 * neighbours and cycles are not visited twice. Recursion depth grows with group size,
			 * so one very large connected group can overflow the stack.
			 */
			void assemble(
				Polygon3D startPolygon,
				Set<Polygon3D> polygons,
				Map<Polygon3D, Set<Polygon3D>> adjacencyMap)
			{
				polygons.add(startPolygon);
				Set<Polygon3D> adjacentPolys = adjacencyMap.remove(startPolygon);
				if (adjacentPolys != null) {
					for (Polygon3D adjacentPoly : adjacentPolys) {
						assemble(adjacentPoly, polygons, adjacencyMap);
					}
				}
			}
		}
		PolygonAssembler assembler = new PolygonAssembler();
		// Every polygon has a map entry, so an isolated polygon still comes out as a group of one.
		while (!adjacencyMap.isEmpty()) {
			Set<Polygon3D> polygons = new HashSet<Polygon3D>();
			Polygon3D polygon = adjacencyMap.keySet().iterator().next();
			assembler.assemble(polygon, polygons, adjacencyMap);
			result.add(polygons);
		}
		return result;
	}

	/**
	 * Creates a {@link BoundingBox3D} which bounds all of the meshes in a {@link Collection}
	 *
	 * @param meshes A {@link Collection} containing the meshes that the bounding box should hold
	 *
	 * @return A {@link BoundingBox3D} which bounds all of the passed meshes
	 */
	public static BoundingBox3D getCombinedBounds(Collection<PolyMesh3D> meshes) {
		// The first mesh's own box is kept and then grown by combine, so the first mesh's bounding
		// box object is changed in place unless getBoundingBox returns a copy. An empty collection
		// returns null.
		BoundingBox3D combinedBounds = null;
		for (PolyMesh3D polyMesh3D : meshes) {
			BoundingBox3D meshBounds = polyMesh3D.getBoundingBox();
			if (combinedBounds == null) {
				combinedBounds = meshBounds;
			}
			else {
				combinedBounds.combine(meshBounds);
			}
		}
		return combinedBounds;
	}

	/**
	 * Draws a set of vertices with a number label on a 2D canvas.
	 */
	public static void drawNumberedVertices(Graphics2D graphics, List<Point3d> vertices, Color color) {
		int index = 0;
		for (Point3d vertex : vertices) {
			drawVertex(graphics, vertex, color, 3, "" + index);
			index++;
		}
	}

	/**
	 * Draws a set of vertices with a number label on a 2D canvas.
	 *
	 * @param graphics The canvas
	 * @param mesh The mesh whose vertices are being drawn
	 * @param color The color to draw them
	 * @param indices The vertex indices of the vertices to draw
	 */
	public static void drawNumberedVertices(Graphics2D graphics, PolyMesh3D mesh, Color color, Integer... indices) {
		List<Integer> indicesList = (indices == null) ? null : Arrays.asList(indices);
		int index = 0;
		for (Point3d vertex : mesh.getVertices()) {
			// Unused vertices are always skipped; a null index list draws every used vertex.
			if (mesh.isVertexUsed(index) && (indicesList == null || indicesList.contains(index))) {
				drawVertex(graphics, vertex, color, 3, "" + index);
			}
			index++;
		}
	}

	/**
	 * Draws a set of vertices with a number label on a 2D canvas.
	 *
	 * @param graphics The canvas
	 * @param mesh The mesh whose vertices are being drawn
	 * @param color The color to draw them
	 */
	public static void drawNumberedVertices(Graphics2D graphics, PolyMesh3D mesh, Color color) {
		drawNumberedVertices(graphics, mesh, color, (Integer[]) null);
	}

	/**
	 * Draws a labeled vertex at its x/y position on a 2D canvas.
	 */
	public static void drawVertex(Graphics2D graphics, Point3d vertex, Color color, int size, String label) {
		// Only x and y are drawn; both are cut toward zero to whole pixels and z is ignored.
		ImageUtils.drawVertex(graphics, new Point((int) vertex.getX(), (int) vertex.getY()), color, size, label);
	}

	private MeshUtils() {}
}
