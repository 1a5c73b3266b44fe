/*
 * Finds which parts of projected mesh edges are hidden by other polygons, and chains the visible
 * parts into paths. processEdges sweeps every edge in order of its first vertex under
 * VERTEX_COMPARATOR. It keeps two working lists: the edges crossing the sweep line, and the spans,
 * each a polygon lying between a leading and a trailing edge. When an edge starts, it records
 * which span polygons lie in front of it and which lie behind. Where two edges cross in X/Y, the
 * farther edge is split and its group lists are updated. The results stay in _edgeInfoMap, and a
 * later getPaths call filters and chains them.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.render.mesh.Edge;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.Path;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.ComparablePoint3d;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Tuple3dComparator;
import com.dramero.patchwork.util.VectorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * Holds state between calls, so processEdges must run before any getPaths-style method. Each
 * processEdges call replaces the previous results.
 */
public class EdgeProcessor
{
   /**
    * Takes points of interest from a sorted map, smallest first. Each one is an edge start or a
    * crossing. At each point it retires finished edges, opens spans and looks for crossings for
    * the new edges, builds their segment info, and then splits edges at any crossings found
    * earlier for this location.
    */
   public void processEdges(Collection<PolyMesh3D> projectedMeshes)
   {
      // each mesh has been separately projected, but we don't
      // care about that
      _edgeInfoMap.clear();

      // mapped by vertex location
      SortedMap<ComparablePoint3d,PointOfInterest> pointsOfInterest
         = new TreeMap<ComparablePoint3d,PointOfInterest>();

      // edges crossing the current sweep line
      List<MyEdge> activeEdges = new ArrayList<MyEdge>();

      // Spans open at the current sweep position, each a polygon bounded by a leading and a
      // trailing active edge.
      List<Span> spanPairs = new ArrayList<Span>();

      // first scan:  find edges and sort by first appearance.
      for (PolyMesh3D projectedMesh : projectedMeshes)
      {
         // Each edge is wrapped in a MyEdge so its first and last vertex are fixed by the
         // comparator, not by vertex0/vertex1 order.
         for (Edge edge : projectedMesh.getEdges())
         {
            MyEdge myEdge = new MyEdge(edge, projectedMesh);

            // Edges whose first vertices compare equal share one PointOfInterest and are started
            // together.
            ComparablePoint3d location =
               new ComparablePoint3d(myEdge.getFirstVertex(), VERTEX_COMPARATOR);
            PointOfInterest poi = pointsOfInterest.get(location);
            if (poi == null)
            {
               poi = new PointOfInterest(myEdge);
               pointsOfInterest.put(location, poi);
            }
            else
            {
               poi.addStartingEdge(myEdge);
            }
         }
      }

      // Crossings found during the sweep are added to this same map. The loop therefore runs until
      // both the edge starts and the crossings are used up.
      while (!pointsOfInterest.isEmpty())
      {
         Point3d location = pointsOfInterest.firstKey();
         PointOfInterest poi = pointsOfInterest.remove(location);

         for (Iterator<MyEdge> iter = activeEdges.iterator(); iter.hasNext();)
         {
            MyEdge edge = iter.next();
            // An edge is retired once the sweep reaches the Y of its last vertex. An edge that
            // ends here and one that starts here are therefore never active together, and the
            // retired edge's spans are dropped with it.
            if (edge.getLastVertex().getY() <= poi.getLocation().getY())
            {
               iter.remove();
               retireEdge(edge, spanPairs);
            }
         }

         // Spans and crossings are computed against the edges that are already active, before
         // newEdge joins them. Later starting edges at this same point do see the earlier ones.
         for (MyEdge newEdge : poi.getStartingEdges())
         {
            addSpansForEdge(newEdge, activeEdges, spanPairs);

            addIntersectionsForEdge(newEdge, activeEdges, pointsOfInterest);

            activeEdges.add(newEdge);
         }

         // create edge info only after for spans have been
         // computed.
         for (MyEdge newEdge : poi.getStartingEdges())
         {
            // Runs in a second loop so that each new edge's front/back classification sees the
            // spans opened by its sibling edges at the same vertex.
            EdgeSegmentInfo edgeInfo = initEdgeInfo(newEdge, spanPairs);
            _edgeInfoMap.put(newEdge, edgeInfo);
         }

         // Crossings stored at this location were found when one of their edges started, so both
         // edges already have entries in _edgeInfoMap.
         for (EdgeIntersection intersection : poi.getEdgeIntersections())
         {
            processIntersection(intersection, _edgeInfoMap);
         }
      }
   }

   /**
    * Keeps boundary segments that no polygon covers, either in front or behind. This is the
    * outline against empty background.
    */
   public List<Path> getExternalSilhouettePaths()
   {
      // return external silhouette edges
      EdgeSegmentFilter externalSilhouetteFilter = new EdgeSegmentFilter()
      {
         @Override
         public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1,
            Collection<Polygon3D> frontGroups, Collection<Polygon3D> backGroups)
         {
            return (edge.isPhysicalBoundaryEdge()
               && frontGroups.size() == 0
               && backGroups.size() == 0);
         }
      };
      return getPaths(externalSilhouetteFilter);
   }

   /**
    * Keeps boundary segments with nothing in front, even if polygons lie behind them.
    */
   public List<Path> getInternalSilhouettePaths()
   {
      // return internal silhouette edges
      EdgeSegmentFilter internalSilhouetteFilter = new EdgeSegmentFilter()
      {
         @Override
         public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1,
            Collection<Polygon3D> frontGroups, Collection<Polygon3D> backGroups)
         {
            return (edge.isPhysicalBoundaryEdge()
               && frontGroups.size() == 0);
         }
      };
      return getPaths(internalSilhouetteFilter);
   }

   /**
    * Keeps visible segments whose crease angle is strictly greater than creaseAngle.
    */
   public List<Path> getCreasePaths(final double creaseAngle)
   {
      // return crease edges
      EdgeSegmentFilter creaseFilter = new EdgeSegmentFilter()
      {
         @Override
         public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1,
            Collection<Polygon3D> frontGroups, Collection<Polygon3D> backGroups)
         {
            return (edge.getCreaseAngle() > creaseAngle
               && frontGroups.size() == 0);
         }
      };
      return getPaths(creaseFilter);
   }

   /**
    * Reads the infos left by the last processEdges call. An empty map gives no segments to chain.
    */
   public List<Path> getPaths(EdgeSegmentFilter filter)
   {
      List<Path> result = new ArrayList<Path>();

      processEdgeInfo(_edgeInfoMap, result, filter);

      return result;
   }

   /**
    * Removes every span that uses the edge as its leading or its trailing edge. Edges are matched
    * by identity.
    */
   private void retireEdge(MyEdge edge, List<Span> spans)
   {
      for (Iterator<Span> iter = spans.iterator(); iter.hasNext();)
      {
         Span spanPair = iter.next();
         if (spanPair.getLeadingEdge() == edge
            || spanPair.getTrailingEdge() == edge)
         {
            iter.remove();
         }
      }
   }

   /**
    * Gives each accepted segment two fresh vertices, even where segments share endpoints. It then
    * merges vertices that lie within 0.01 of each other in X and Y, ignoring Z, so that touching
    * segments can be chained into paths.
    */
   private void processEdgeInfo(Map<MyEdge,EdgeSegmentInfo> edgeInfo,
      List<Path> paths, EdgeSegmentFilter filter)
   {
      List<Point3d> vertices = new ArrayList<Point3d>();
      List<Edge> edges = new ArrayList<Edge>();
      for (Map.Entry<MyEdge,EdgeSegmentInfo> entry : edgeInfo.entrySet())
      {
         EdgeSegmentInfo info = entry.getValue();

         List<Point3d> boundaryPoints = info.getBoundaryPoints();
         // Segment i runs from boundary point i to point i+1. The segment's front and back groups
         // are stored at the same index.
         for (int i = 0; i < info.segmentCount(); i++)
         {
            Point3d segVertex0 = boundaryPoints.get(i);
            Point3d segVertex1 = boundaryPoints.get(i + 1);

            // keep only the segments the filter accepts
            if (filter.accept(info.getEdge(),
               info.getBoundaryPointUnprojected(i),
               info.getBoundaryPointUnprojected(i+1),
               info.getFrontGroups(i),
               info.getBackGroups(i)))
            {
               // Appends the projected points, while the filter was given points mapped back to
               // camera space.
               int index0 = vertices.size();
               vertices.add(segVertex0);
               int index1 = vertices.size();
               vertices.add(segVertex1);
               edges.add(new Edge(vertices, index0, index1));
            }
         }
      }

      // Only merged vertices appear in the returned map, from the old index to the index it keeps.
      // An index with no entry stays as it is.
      Map<Integer,Integer> substitutionMap =
         MeshUtils.consolidateVertices(vertices, 0.01, EnumSet.of(GeometricAxis.X, GeometricAxis.Y));

      List<Edge> consolidatedEdges = new ArrayList<Edge>(edges.size());
      for (Edge edge : edges)
      {
         int oldVertex0Index = edge.getVertex0Index();
         int oldVertex1Index = edge.getVertex1Index();
         // A null lookup means the vertex was not merged, so its original index is kept.
         Integer newVertex0Index = substitutionMap.get(oldVertex0Index);
         if (newVertex0Index == null)
            newVertex0Index = oldVertex0Index;
         Integer newVertex1Index = substitutionMap.get(oldVertex1Index);
         if (newVertex1Index == null)
            newVertex1Index = oldVertex1Index;

         // Drops segments whose two ends merged into one vertex. Such a segment is shorter than
         // the merge tolerance in X/Y.
         if (newVertex0Index.intValue() == newVertex1Index.intValue())
            continue;

         // Integer is compared with int here, so the values are unboxed and compared by value.
         // Unchanged edges are reused instead of rebuilt.
         if (newVertex0Index == edge.getVertex0Index()
            && newVertex1Index == edge.getVertex1Index())
         {
            consolidatedEdges.add(edge);
         }
         else
         {
            consolidatedEdges.add(new Edge(vertices, newVertex0Index, newVertex1Index));
         }
      }

      // The chained paths are appended to the caller's list.
      MeshUtils.getPaths(vertices, consolidatedEdges, paths);
   }

   /**
    * Classifies the polygon of each open span as in front of or behind the edge at its first
    * vertex. The result becomes the groups of the edge's only segment until crossings split it.
    */
   private EdgeSegmentInfo initEdgeInfo(MyEdge edge, List<Span> spans)
   {
      Collection<Polygon3D> frontPolys = new ArrayList<Polygon3D>();
      Collection<Polygon3D> backPolys = new ArrayList<Polygon3D>();
      Point3d firstVertex = edge.getFirstVertex();
      double slope = getSlope(edge);
      // Spans lying entirely left or right of this X range cannot cover the edge and are skipped
      // further down.
      Range<Double> edgeRange = edge.getBoundingRange(GeometricAxis.X);

      // cache calculations so that identical edges aren't processed twice.
      Map<Edge,Point3d> crossingPoints = new HashMap<Edge,Point3d>();

      for (Span span : spans)
      {
         MyEdge leadingEdge = span.getLeadingEdge();
         MyEdge trailingEdge = span.getTrailingEdge();

         // Spans of a polygon the edge itself belongs to are not counted against it.
         if (edge.samePolygon(leadingEdge)
            || edge.samePolygon(trailingEdge))
         {
            continue;
         }

         Range<Double> leadingRange = leadingEdge.getBoundingRange(GeometricAxis.X);
         Range<Double> trailingRange = trailingEdge.getBoundingRange(GeometricAxis.X);
         // Skips spans that start past the edge's right end or end before its left end.
         if (leadingRange.getMin() > edgeRange.getMax()
            || trailingRange.getMax() < edgeRange.getMin())
         {
            continue;
         }

         // Uses identity, not location: the span shares the edge's start only when both use the
         // same vertex object.
         boolean connectsToLeading =
            (firstVertex == leadingEdge.getFirstVertex());
         boolean connectsToTrailing =
            (firstVertex == trailingEdge.getFirstVertex());

         if (connectsToLeading || connectsToTrailing)
         {
            // Note that connecting to both does not mean
            // that the span matters.
            boolean insideLeading = !connectsToLeading ||
               (slope > getSlope(leadingEdge));
            boolean insideTrailing = !connectsToTrailing ||
               (slope < getSlope(trailingEdge));

            // Slopes are dX/dY along the sweep. Inside the leading edge means turning further
            // toward +X than it; inside the trailing edge means less than it. For example, slope
            // 0.5 lies between a leading slope of 0.2 and a trailing slope of 0.9. An edge that
            // shares a vertex but falls outside either bound is left unclassified.
            if (insideLeading && insideTrailing)
            {
               // Get the plane normal from the span's polygon.

               Polygon3D spanPoly = span.getPolygon();
               // The plane passes through the shared start vertex in camera space and has the span
               // polygon's normal. The side where the edge's far end lies decides the
               // classification.
               Point3d planePoint = edge.getFirstVertexUnprojected();
               Point3d refPoint = edge.getLastVertexUnprojected();
               double distance =
                  VectorUtils.pointPlaneDistance(refPoint, planePoint, spanPoly.getNormal());
               // A positive distance puts the polygon in the back groups. Zero or negative puts it
               // in front.
               if (distance > 0.0)
                  backPolys.add(spanPoly);
               else
                  frontPolys.add(spanPoly);
               continue;
            }
         }
         else // neither endpoint touches.
         {
            // Compares depths at the Y of the edge's first vertex, along the horizontal line
            // through it.
            Point3d edgeRefPoint = firstVertex;

            Point3d spanStartPoint = crossingPoints.get(leadingEdge);
            if (spanStartPoint == null)
            {
               // Overshoot is allowed, so a point is found even if that Y lies outside the span
               // edge's own extent. Points are cached per edge because one edge can bound several
               // spans.
               spanStartPoint = getYIntersection(leadingEdge, edgeRefPoint.getY(), true);
               crossingPoints.put(leadingEdge, spanStartPoint);
            }

            Point3d spanEndPoint = crossingPoints.get(trailingEdge);
            if (spanEndPoint == null)
            {
               spanEndPoint = getYIntersection(trailingEdge, edgeRefPoint.getY(), true);
               crossingPoints.put(trailingEdge, spanEndPoint);
            }

            if (spanStartPoint == null || spanEndPoint == null)
               continue;

            // A span of zero or inverted width at this Y cannot contain the point.
            if (spanStartPoint.getX() >= spanEndPoint.getX())
               continue;

            // Only a fraction within 0..1, meaning the edge's start lies between the two crossings
            // in X, places it inside the span.
            double spanFraction = MathUtils.rangeFraction(edgeRefPoint.getX(),
               spanStartPoint.getX(), spanEndPoint.getX());

            if (0.0 <= spanFraction && spanFraction <= 1.0)
            {
               Point3d spanCrossPoint =
                  VectorUtils.getLinePoint(spanStartPoint, spanEndPoint, spanFraction, new Point3d());
               double spanZ = spanCrossPoint.getZ();
               double edgeZ = edgeRefPoint.getZ();

               // A larger Z counts as farther, the same rule EdgeIntersection uses for near and
               // far. A farther span is behind, and an equal or nearer one is in front.
               if (spanZ > edgeZ)
                  backPolys.add(span.getPolygon());
               else
                  frontPolys.add(span.getPolygon());
            }
         }
      }
      return new EdgeSegmentInfo(edge, slope, frontPolys, backPolys);
   }

   /**
    * Pairs the new edge with active edges that border the same polygon from the other side.
    * Pairing is by polygon identity, and each match becomes a span.
    */
   private void addSpansForEdge(MyEdge newEdge, List<MyEdge> activeEdges, List<Span> spans)
   {
      Polygon3D leadingPoly = getLeadingPolygon(newEdge);
      Polygon3D trailingPoly =
         getTrailingPolygon(newEdge);

      for (MyEdge edge : activeEdges)
      {
         if (isHorizontal(edge))
            continue;

         // The new edge closes the polygon that the active edge opens, so the active edge leads
         // and the new edge trails.
         if (trailingPoly != null
            && trailingPoly == getLeadingPolygon(edge))
         {
            spans.add(new Span(edge, newEdge, trailingPoly));
         }

         // The new edge opens the polygon that the active edge closes, so the new edge leads.
         if (leadingPoly != null
            && leadingPoly == getTrailingPolygon(edge))
         {
            spans.add(new Span(newEdge, edge, leadingPoly));
         }
      }
   }

   /**
    * A crossing is filed under its near-edge point. Several crossings at a location that compares
    * equal share one PointOfInterest and are processed together.
    */
   private void addIntersectionsForEdge(MyEdge newEdge,
      List<MyEdge> activeEdges,
      Map<ComparablePoint3d,PointOfInterest> pointsOfInterest)
   {
      for (MyEdge activeEdge : activeEdges)
      {
         if (!canIntersect(newEdge, activeEdge))
            continue;

         EdgeIntersection newIntersection = getXYIntersection(newEdge, activeEdge);
         if (newIntersection != null)
         {
            ComparablePoint3d location = new ComparablePoint3d(newIntersection.getNearEdgePoint(),
               VERTEX_COMPARATOR);
            PointOfInterest poi = pointsOfInterest.get(location);
            if (poi == null)
            {
               poi = new PointOfInterest(newIntersection);
               pointsOfInterest.put(location, poi);
            }
            else
            {
               poi.addEdgeIntersection(newIntersection);
            }
         }
      }
   }

   /**
    * Splits both edges at the crossing. The far edge passes behind the near edge, so the near
    * edge's polygons change the far edge's front groups. The near edge's back groups change by the
    * far edge's polygons.
    */
   private void processIntersection(EdgeIntersection intersection,
      Map<MyEdge,EdgeSegmentInfo> edgeInfoMap)
   {
      MyEdge nearEdge = intersection.getNearEdge();
      MyEdge farEdge = intersection.getFarEdge();

      EdgeSegmentInfo nearEdgeInfo = edgeInfoMap.get(nearEdge);
      EdgeSegmentInfo farEdgeInfo = edgeInfoMap.get(farEdge);

      updateEdgeAtBoundary(farEdgeInfo, nearEdgeInfo, intersection.getFarEdgePoint(), true);
      updateEdgeAtBoundary(nearEdgeInfo, farEdgeInfo, intersection.getNearEdgePoint(), false);
   }

   /**
    * Starts a new segment of updateInfo at the given point. It copies the last segment's front or
    * back groups, depending on boundaryInFront, then removes the polygon being left and adds the
    * one being entered. The other side's groups carry over unchanged.
    */
   private void updateEdgeAtBoundary(EdgeSegmentInfo updateInfo, EdgeSegmentInfo boundaryInfo,
      Point3d intersection, boolean boundaryInFront)
   {
      MyEdge boundaryEdge = boundaryInfo.getEdge();

      // Figure out if the leading/trailing polygons are being swapped.
      // If the edge to be adjusted has a lower slope than the boundary, then
      // the active polygon leading into the boundary edge has to change.

      // If the edge is horizontal, it always goes from 0 to 1.
      boolean trailingIntoLeading =
         isHorizontal(boundaryEdge) ? true : (updateInfo.getEdgeSlope() > boundaryInfo.getEdgeSlope());
      // With trailingIntoLeading the edge passes from the boundary's trailing polygon into its
      // leading one. Otherwise it passes the other way.
      Polygon3D fromPoly =
         trailingIntoLeading ? getTrailingPolygon(boundaryEdge) : getLeadingPolygon(boundaryEdge);
      Polygon3D intoPoly =
         trailingIntoLeading ? getLeadingPolygon(boundaryEdge) : getTrailingPolygon(boundaryEdge);

      // The stored collections are unmodifiable views, so a modifiable copy is made. It is a list,
      // so remove drops only one occurrence of a polygon counted more than once.
      Collection<Polygon3D> polys = new ArrayList<Polygon3D>(boundaryInFront ?
         updateInfo.lastSegmentFrontGroups() : updateInfo.lastSegmentBackGroups());

      assert (fromPoly != null || intoPoly != null);

      // Either polygon may be null, for example when the boundary edge borders only one polygon.
      // Only the polygons that exist are exchanged.
      if (fromPoly != null)
      {
         boolean contained = polys.remove(fromPoly);
         if (!contained)
         {
            Logger.getLogger(getClass()).warn("missing poly: " + fromPoly
               + " for edge " + updateInfo.getEdge() + " crossing boundary edge " + boundaryEdge);
         }
      }
      if (intoPoly != null)
      {
         polys.add(intoPoly);
      }

      // The updated side gets the new groups. The other side reuses the last segment's collection.
      if (boundaryInFront)
      {
         updateInfo.addSegment(intersection,
            polys,
            updateInfo.lastSegmentBackGroups());
      }
      else
      {
         updateInfo.addSegment(intersection,
            updateInfo.lastSegmentFrontGroups(),
            polys);
      }
   }

   /**
    * Edges of the same polygon, or edges sharing a vertex object, are not tested. A shared
    * endpoint would otherwise register as a crossing.
    */
   private boolean canIntersect(Edge edge0, Edge edge1)
   {
      if (edge0.equals(edge1))
         return false;

      if (edge0.samePolygon(edge1))
         return false;

      // Compares by reference, so vertices at equal locations stored in different objects do not
      // count as shared.
      if (edge0.getVertex0() == edge1.getVertex0()
         || edge0.getVertex0() == edge1.getVertex1()
         || edge0.getVertex1() == edge1.getVertex0()
         || edge0.getVertex1() == edge1.getVertex1())
         return false;

      return true;
   }

   /**
    * Solves for the parameters t0 and t1 where the two edges meet in X/Y. It returns a crossing
    * only when both lie in 0..1, ends included. Parallel edges make the denominator zero, giving
    * an infinite or NaN t that fails the range test and returns null.
    */
   private EdgeIntersection getXYIntersection(MyEdge edge0, MyEdge edge1)
   {
      // Y overlap is not checked, since both edges are active at the current sweep position.
      if (!edge0.getBoundingRange(GeometricAxis.X)
         .overlaps(edge1.getBoundingRange(GeometricAxis.X)))
      {
         return null;
      }

      double e0x0 = edge0.getVertex0().getX();
      double e0y0 = edge0.getVertex0().getY();
      double e0x1 = edge0.getVertex1().getX();
      double e0y1 = edge0.getVertex1().getY();
      double e1x0 = edge1.getVertex0().getX();
      double e1y0 = edge1.getVertex0().getY();
      double e1x1 = edge1.getVertex1().getX();
      double e1y1 = edge1.getVertex1().getY();

      // For example, edge0 from (0,0) to (2,2) and edge1 from (0,2) to (2,0) give a denominator of
      // -8 and numerators of -4. That makes t0 = t1 = 0.5, the point (1,1).
      double t0 = ((e1x1 - e1x0) * (e0y0 - e1y0) - (e1y1 - e1y0) * (e0x0 - e1x0))
         / ((e1y1 - e1y0) * (e0x1 - e0x0) - (e1x1 - e1x0) * (e0y1 - e0y0));

      double t1 = ((e0x1 - e0x0) * (e0y0 - e1y0) - (e0y1 - e0y0) * (e0x0 - e1x0))
         / ((e1y1 - e1y0) * (e0x1 - e0x0) - (e1x1 - e1x0) * (e0y1 - e0y0));

      // Each point is interpolated on its own edge in 3D, so the two points share X/Y but keep
      // their own depths.
      if ((t0 >= 0.0 && t0 <= 1.0) && (t1 >= 0.0 && t1 <= 1.0))
      {
         Point3d edge0Point = VectorUtils.getLinePoint(edge0.getVertex0(), edge0.getVertex1(), t0, new Point3d());
         Point3d edge1Point = VectorUtils.getLinePoint(edge1.getVertex0(), edge1.getVertex1(), t1, new Point3d());
         return new EdgeIntersection(edge0, edge1, edge0Point, edge1Point);
      }
      else
         return null;
   }

   /**
    * Returns the point where the edge's line reaches yValue. With allowOvershoot the point may lie
    * beyond the edge's endpoints.
    */
   private Point3d getYIntersection(Edge edge0, double yValue, boolean allowOvershoot)
   {
      double e0y0 = edge0.getVertex0().getY();
      double e0y1 = edge0.getVertex1().getY();

      // For example, with y0 = 2, y1 = 6 and yValue = 3, t0 = -((2 - 3) / 4) = 0.25.
      double t0 = -((e0y0 - yValue) / (e0y1 - e0y0));

      if (allowOvershoot || (t0 >= 0.0 && t0 <= 1.0))
      {
         return VectorUtils.getLinePoint(edge0.getVertex0(),
            edge0.getVertex1(), t0, new Point3d());
      }
      else
         return null;
   }

   /**
    * For a sloped edge, returns the polygon stored for the first-to-last direction: poly0To1 when
    * the first vertex is vertex0. A horizontal edge gives the opposite one. The result may be
    * null.
    */
   private Polygon3D getLeadingPolygon(MyEdge edge)
   {
      if (isHorizontal(edge))
      {
         if (edge.getFirstVertex() == edge.getVertex0())
            return edge.getPoly1To0();
         else
            return edge.getPoly0To1();
      }
      else
      {
         if (edge.getFirstVertex() == edge.getVertex0())
            return edge.getPoly0To1();
         else
            return edge.getPoly1To0();
      }

   }

   /**
    * Always returns the polygon that getLeadingPolygon does not, under the same horizontal rule.
    */
   private Polygon3D getTrailingPolygon(MyEdge edge)
   {
      if (isHorizontal(edge))
      {
         if (edge.getFirstVertex() == edge.getVertex0())
            return edge.getPoly0To1();
         else
            return edge.getPoly1To0();
      }
      else
      {
         if (edge.getFirstVertex() == edge.getVertex0())
            return edge.getPoly1To0();
         else
            return edge.getPoly0To1();
      }
   }

   /**
    * Exact equality, so a nearly horizontal edge counts as sloped.
    */
   private boolean isHorizontal(Edge edge)
   {
      return edge.getVertex0().getY() == edge.getVertex1().getY();
   }

   /**
    * dX per unit Y from the first to the last vertex. For example, (0,0) to (2,4) gives 0.5. A
    * horizontal edge divides by zero and yields an infinite or NaN slope.
    */
   private double getSlope(MyEdge edge)
   {
      Point3d firstVertex = edge.getFirstVertex();
      Point3d lastVertex = edge.getLastVertex();
      return (lastVertex.getX() - firstVertex.getX()) / (lastVertex.getY() - firstVertex.getY());
   }

   /**
    * Filled by processEdges and read by getPaths. It maps each edge to its list of split segments
    * with their front and back polygon groups.
    */
   private Map<MyEdge,EdgeSegmentInfo> _edgeInfoMap = new HashMap<MyEdge,EdgeSegmentInfo>();

   /**
    * Decides per segment whether it goes into the paths. The points are in camera space; the
    * groups are the polygons in front of and behind that segment.
    */
   public interface EdgeSegmentFilter
   {
      public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1,
         Collection<Polygon3D> frontGroups, Collection<Polygon3D> backGroups);
   }

   /**
    * Shares the original edge's vertex list and indices, and copies both polygon links. It adds
    * the owning mesh so camera-space positions can be looked up at the same indices.
    */
   private static class MyEdge extends Edge
   {
      private final PolyMesh3D _mesh;
      private final int _firstVertexIndex;
      private final int _lastVertexIndex;

      /**
       * @param edge An edge of <code>mesh</code>.
       * @param mesh The mesh to which the given edge belongs.
       */
      public MyEdge(Edge edge, PolyMesh3D mesh)
      {
         super(edge.getVertices(), edge.getVertex0Index(), edge.getVertex1Index());
         setPoly0To1(edge.getPoly0To1());
         setPoly1To0(edge.getPoly1To0());
         _mesh = mesh;
         // The vertex that sorts lower under VERTEX_COMPARATOR becomes first. When the two compare
         // equal, vertex1 is taken as first.
         _firstVertexIndex = (VERTEX_COMPARATOR.compare(getVertex0(), getVertex1()) < 0)
            ? getVertex0Index() : getVertex1Index();
         _lastVertexIndex = (VERTEX_COMPARATOR.compare(getVertex0(), getVertex1()) < 0)
            ? getVertex1Index() : getVertex0Index();
      }

      public Point3d getFirstVertex()
      {
         return getVertices().get(_firstVertexIndex);
      }

      /**
       * Relies on the mesh's camera-space vertex list having the same indexing as the projected
       * list this edge uses.
       */
      public Point3d getFirstVertexUnprojected()
      {
         return _mesh.getAlternateVertices(CoordinateSystem.CAMERA).get(_firstVertexIndex);

      }

      public Point3d getLastVertex()
      {
         return getVertices().get(_lastVertexIndex);
      }

      public Point3d getLastVertexUnprojected()
      {
         return _mesh.getAlternateVertices(CoordinateSystem.CAMERA).get(_lastVertexIndex);

      }

      public int getFirstVertexIndex()
      {
         return _firstVertexIndex;
      }

      public int getLastVertexIndex()
      {
         return _lastVertexIndex;
      }
   }

   /**
    * One polygon's extent along the sweep line, between its leading and trailing edges. It lives
    * until either edge is retired.
    */
   private static class Span
   {
      public Span(MyEdge leadingEdge, MyEdge trailingEdge, Polygon3D polygon)
      {
         _leadingEdge = leadingEdge;
         _trailingEdge = trailingEdge;
         _polygon = polygon;
      }

      public MyEdge getLeadingEdge()
      {
         return _leadingEdge;
      }

      public MyEdge getTrailingEdge()
      {
         return _trailingEdge;
      }

      public Polygon3D getPolygon()
      {
         return _polygon;
      }

      @Override
      public String toString()
      {
         return getClass().getSimpleName() + "[ leading = " + _leadingEdge
            + ", trailing = " + _trailingEdge + "]";
      }

      private final MyEdge _leadingEdge;
      private final MyEdge _trailingEdge;
      private final Polygon3D _polygon;
   }

   /**
    * Gathers the edge starts and the crossings at one sweep location. Each constructor stores one
    * item, so getLocation always has an element to read.
    */
   private static class PointOfInterest implements Comparable<PointOfInterest>
   {
      PointOfInterest(EdgeIntersection edgeIntersection)
      {
         _edgeIntersections.add(edgeIntersection);
      }

      PointOfInterest(MyEdge startingEdge)
      {
         _startingEdges.add(startingEdge);
      }

      public void addEdgeIntersection(EdgeIntersection edgeIntersection)
      {
         _edgeIntersections.add(edgeIntersection);
      }

      public void addStartingEdge(MyEdge edge)
      {
         _startingEdges.add(edge);
      }

      public List<EdgeIntersection> getEdgeIntersections()
      {
         return _edgeIntersections;
      }

      public List<MyEdge> getStartingEdges()
      {
         return _startingEdges;
      }

      /**
       * Edge starts take precedence. A crossing's location is its point on the near edge.
       */
      public Point3d getLocation()
      {
         if (!_startingEdges.isEmpty())
            return _startingEdges.get(0).getFirstVertex();
         else
            return _edgeIntersections.get(0).getNearEdgePoint();
      }

      @Override
      public String toString()
      {
         return getClass().getSimpleName() + "[Starting Edges = " + _startingEdges
            + ", Intersections = " + _edgeIntersections + "]";
      }

      @Override
      public int compareTo(PointOfInterest other)
      {
         return VERTEX_COMPARATOR.compare(getLocation(), other.getLocation());
      }

      private final List<EdgeIntersection> _edgeIntersections = new ArrayList<EdgeIntersection>();
      private final List<MyEdge> _startingEdges = new ArrayList<MyEdge>();
   }

   /**
    * Stores a crossing of two edges with the nearer edge, the one with the smaller Z at the
    * crossing, first.
    */
   private static class EdgeIntersection implements Comparable<EdgeIntersection>
   {
      EdgeIntersection(MyEdge edge0, MyEdge edge1,
         Point3d edge0Point, Point3d edge1Point)
      {
         // Equal depths make edge0 the near edge.
         if (edge0Point.getZ() <= edge1Point.getZ())
         {
            _nearEdge = edge0;
            _farEdge = edge1;
            _nearEdgePoint = edge0Point;
            _farEdgePoint = edge1Point;
         }
         else
         {
            _nearEdge = edge1;
            _farEdge = edge0;
            _nearEdgePoint = edge1Point;
            _farEdgePoint = edge0Point;
         }
      }

      public MyEdge getNearEdge()
      {
         return _nearEdge;
      }

      public MyEdge getFarEdge()
      {
         return _farEdge;
      }

      public Point3d getNearEdgePoint()
      {
         return _nearEdgePoint;
      }

      public Point3d getFarEdgePoint()
      {
         return _farEdgePoint;
      }

      @Override
      public int compareTo(EdgeIntersection other)
      {
         return VERTEX_COMPARATOR.compare(getNearEdgePoint(), other.getNearEdgePoint());
      }

      private final MyEdge _nearEdge;
      private final MyEdge _farEdge;
      private final Point3d _nearEdgePoint;
      private final Point3d _farEdgePoint;
   }

   /**
    * Holds an edge's boundary points from its first to its last vertex, with one front and one
    * back polygon group per segment between consecutive points. The number of points is always the
    * number of segments plus one.
    */
   private static class EdgeSegmentInfo
   {
      private EdgeSegmentInfo(MyEdge edge, double slope,
         Collection<Polygon3D> frontPolys, Collection<Polygon3D> backPolys)
      {
         assert(frontPolys != null);
         assert(backPolys != null);
         assert(!(frontPolys instanceof Set<?>));
         assert(!(backPolys instanceof Set<?>));
         _edge = edge;
         _boundaryPoints.add(edge.getFirstVertex());
         _boundaryPoints.add(edge.getLastVertex());
         _frontPolysBySegment.add(Collections.unmodifiableCollection(frontPolys));
         _backPolysBySegment.add(Collections.unmodifiableCollection(backPolys));
         _slope = slope;
      }

      public MyEdge getEdge()
      {
         return _edge;
      }

      public double getEdgeSlope()
      {
         return _slope;
      }

      /**
       * A new info has two points and so one segment. Each addSegment adds one more.
       */
      public int segmentCount()
      {
         return _boundaryPoints.size() - 1;
      }

      public List<Point3d> getBoundaryPoints()
      {
         return _boundaryPoints;
      }

      /**
       * Finds how far the projected point lies along the projected edge, measured by 3D length. It
       * then takes the same fraction between the camera-space endpoints. For example, with
       * projected ends (0,0,0) and (3,4,0), point (1.5,2,0) gives 2.5/5 = 0.5, the camera-space
       * midpoint.
       */
      public Point3d getBoundaryPointUnprojected(int k)
      {
         Point3d projected = _boundaryPoints.get(k);
         Vector3d v = new Vector3d(projected);
         v.sub(_edge.getFirstVertex());
         double length = v.length();
         v.set(_edge.getLastVertex());
         v.sub(_edge.getFirstVertex());
         double totalLength = v.length();
         // A zero-length edge maps every point to its first vertex instead of dividing by zero.
         double fraction = totalLength == 0.0 ? 0.0 : length / totalLength;
         return VectorUtils.getLinePoint(_edge.getFirstVertexUnprojected(),
            _edge.getLastVertexUnprojected(), fraction, new Point3d());
      }

      public Collection<Polygon3D> getFrontGroups(int k)
      {
         return _frontPolysBySegment.get(k);
      }

      public Collection<Polygon3D> getBackGroups(int k)
      {
         return _backPolysBySegment.get(k);
      }

      public Collection<Polygon3D> lastSegmentFrontGroups()
      {
         return _frontPolysBySegment.get(_frontPolysBySegment.size()-1);
      }

      public Collection<Polygon3D> lastSegmentBackGroups()
      {
         return _backPolysBySegment.get(_backPolysBySegment.size()-1);
      }

      /**
       * Points are inserted just before the edge's last vertex. They therefore keep the order in
       * which they arrive, which is the sweep order. For example, [A,B] becomes [A,P,B] and then
       * [A,P,Q,B], with groups g0, g1, g2 for A→P, P→Q and Q→B.
       */
      public void addSegment(Point3d startPoint,
         Collection<Polygon3D> frontPolys, Collection<Polygon3D> backPolys)
      {
         assert(frontPolys != null);
         assert(backPolys != null);
         assert(!(frontPolys instanceof Set<?>));
         assert(!(backPolys instanceof Set<?>));
         _boundaryPoints.add(_boundaryPoints.size()-1, startPoint);
         _frontPolysBySegment.add(Collections.unmodifiableCollection(frontPolys));
         _backPolysBySegment.add(Collections.unmodifiableCollection(backPolys));
      }

      @Override
      public String toString()
      {
         return getClass().getSimpleName() + "[ edge = " + _edge
            + ", points = " + _boundaryPoints + ", front groups = " + _frontPolysBySegment
            + ", back counts = " + _backPolysBySegment + "]";
      }

      private final MyEdge _edge;
      private final List<Point3d> _boundaryPoints = new ArrayList<Point3d>();
      private final List<Collection<Polygon3D>> _frontPolysBySegment = new ArrayList<Collection<Polygon3D>>();
      private final List<Collection<Polygon3D>> _backPolysBySegment = new ArrayList<Collection<Polygon3D>>();
      private final double _slope;
   }

   /**
    * The axes are given in priority order Y, X, Z. This defines the sweep direction and which end
    * of an edge is first.
    */
   private static final Tuple3dComparator VERTEX_COMPARATOR =
      new Tuple3dComparator(GeometricAxis.Y, GeometricAxis.X, GeometricAxis.Z);
}
