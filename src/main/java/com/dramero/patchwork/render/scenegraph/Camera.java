/*
 * Maps geometry between four spaces. Global scene space comes first. Camera space is global space
 * under the inverse of the camera's cumulative transform, with the camera looking down −Z.
 * Projected space divides x and y by depth and keeps depth in z. Display space places projected x
 * and y within a viewport rectangle and scales them to an image size. The cumulative transform is
 * the one set on the camera if any, else the parent node's, else a new default Transform3D, so a
 * camera given only a parent follows that node. prepareForScanConversion chains the main steps:
 * meshes already in camera space are clipped to the frustum, then projected to display space,
 * keeping only polygons that face the camera. The getProjectedBounds methods negate Y, as the
 * frustum planes and projectedToDisplay do.
 */
package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.RenderQuality;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.Plane;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * Defines a camera with coordinate transform functions and a FOV, used to map
 * scene meshes and lights into camera space and onto display space.
 */
public class Camera
  {
    /**
     * Camera-space view direction (−Z); getGlobalViewVector carries it into global space.
     */
    public static Vector3d DEFAULT_LOOK_VECTOR = new Vector3d(0, 0, -1);
    public static Vector3d DEFAULT_UP_VECTOR = new Vector3d(0, 1, 0);
    
    // Immutable
    private final String id;
    /**
     * Logger for the class, used to report meshes removed by clipping and pipeline progress.
     */
    private final Logger logger;

    // Mutated internally
    private SceneGraphNode parent;
    /**
     * Null means "no own transform": getCumulativeTransform then falls back to the parent's
     * transform or a new default.
     */
    private Transform3D cumulativeTransform;

    /**
     * π/4, so the projection scale 1/tan(FOV) is 1 (up to rounding) and projected x equals x
     * divided by depth.
     */
    public static final double FOV = Math.PI / 4;

    /**
     * With no transform of its own, the camera's placement comes from its parent once setParent is
     * called, or from a default transform until then.
     */
    public Camera(String id)
      {
        this(id, null);
      }

    public Camera(String id, Transform3D transform)
      {
        this.id = id;
        this.cumulativeTransform = transform;
        this.logger = Logger.getLogger(this.getClass());
      }

    public String getId()
      {
        return id;
      }

    /**
     * The camera-space origin mapped through the cumulative transform, which is the camera's
     * position in global space.
     */
    public Point3d getGlobalPosition()
      {
        Point3d result = new Point3d();
        getCumulativeTransform().transform(result);
        return result;
      }

    public double getGlobalScale()
      {
        return getCumulativeTransform().getScale();
      }

    /**
     * Normalizing keeps the result unit length even when the cumulative transform scales.
     */
    public Vector3d getGlobalViewVector()
      {
        Vector3d result = new Vector3d(DEFAULT_LOOK_VECTOR);
        getCumulativeTransform().transform(result);
        result.normalize();
        return result;
      }

    public double getFOV()
      {
        return FOV;
      }

    /**
     * Requires a parent. The search is delegated to the parent node, so it covers that node's
     * descendants.
     */
    public Set<PolyMesh3D> getDescendantMeshesMatching(String regex)
      {
        return parent.getDescendantMeshesMatching(regex);
      }

    /**
     * The inverse is computed once and reused for every mesh. The result is a new map with the
     * same keys.
     */
    public Map<String, PolyMesh3D> toCameraCoords(Map<String, PolyMesh3D> meshesInGlobalCoords)
      {
        Transform3D inverseCamera = getInverseTransform();
        
        Map<String, PolyMesh3D> result = new HashMap<>();
        
        for (Map.Entry<String, PolyMesh3D> entry : meshesInGlobalCoords.entrySet())
          result.put(entry.getKey(),
            MeshUtils.getTransformedMesh(entry.getValue(), inverseCamera));
        
        return result;
      }
    
    public PolyMesh3D toCameraCoords(PolyMesh3D mesh)
      {
        Transform3D inverseCamera = getInverseTransform();
        return MeshUtils.getTransformedMesh(mesh, inverseCamera);
      }
    
    public Collection<PolyMesh3D> toCameraCoords(Collection<PolyMesh3D> meshesInGlobalCoords)
      {
        Transform3D inverseCamera = getInverseTransform();
        
        Collection<PolyMesh3D> result = new ArrayList<>();
        
        for (PolyMesh3D mesh : meshesInGlobalCoords)
          result.add(MeshUtils.getTransformedMesh(mesh, inverseCamera));
        
        return result;
      }

    /**
     * Inverse of toCameraCoords: applies the forward cumulative transform.
     */
    public Point3d fromCameraCoords(Point3d point)
      {
        Point3d result = new Point3d(point);
        getCumulativeTransform().transform(result);
        return result;
      }

    public Vector3d fromCameraCoords(Vector3d vector)
      {
        Vector3d result = new Vector3d(vector);
        getCumulativeTransform().transform(result);
        return result;
      }

    /**
     * Only each light's position is mapped. Id and colour are carried into a new PointLight under
     * the same key.
     */
    public Map<String, PointLight> getLightsInCameraCoords(Map<String, PointLight> lightsInGlobalCoords)
      {
        Transform3D inverseCamera = getInverseTransform(); 
        Map<String, PointLight> result = new HashMap<>();
        for (Map.Entry<String, PointLight> entry : lightsInGlobalCoords.entrySet())
          {
            PointLight light = entry.getValue();
            Point3d position = new Point3d(light.getPosition());
            inverseCamera.transform(position);
            result.put(entry.getKey(), new PointLight(light.getId(), light.getColor(), position));
          }
        return result;
      }

    /**
     * Expects meshes in camera space. The planes are built so that the kept region projects inside
     * the viewport plus a margin. Meshes wholly outside any plane are dropped and logged, so the
     * result can be shorter than the input.
     */
    public List<PolyMesh3D> frustrumClipMeshes(Rectangle4d viewport,
        Collection<PolyMesh3D> meshes, RenderQuality quality)
      {
        // Unit depth pairs with the projection scale of 1: a side plane through the origin with
        // normal (z, 0, left) bounds points whose projected x equals left.
        final double z = 1;
        // 5% of the viewport width is added on all four sides, Y included. Example: width 2 and
        // xMin −1 give margin 0.1 and left −1.1.
        double fudgeMargin = Math.abs(viewport.getWidth()) * 0.05;
        double left = viewport.getXMin() - fudgeMargin;
        double right = viewport.getXMax() + fudgeMargin;
        // Y is inverted here, so "top" comes from yMin and "bottom" from yMax.
        double top = viewport.getYMin() - fudgeMargin;
        double bottom = viewport.getYMax() + fudgeMargin;

        List<PolyMesh3D> result = new ArrayList<>(meshes.size());

        for (PolyMesh3D mesh : meshes)
          {
            // Clip plane is normal to viewing direction and
            // placed at near viewing plane.
            List<Plane> sidePlanes = new ArrayList<>();
            // Near plane at depth 1. Its normal points to z < −1, the side away from the camera.
            sidePlanes.add(new Plane(new Point3d(0, 0, -1), new Vector3d(0, 0, -1)));

            // Now add the side planes.
            sidePlanes.add(new Plane(new Point3d(0, 0, 0), new Vector3d(z, 0, left)));
            // Each side-plane normal points inward. For the left plane, n·p = x + left·z; with z <
            // 0 this is positive when x/−z > left. The right, bottom and top planes follow the
            // same pattern, the vertical ones using −y.
            sidePlanes.add(new Plane(new Point3d(0, 0, 0), new Vector3d(-z, 0, -right)));
            sidePlanes.add(new Plane(new Point3d(0, 0, 0), new Vector3d(0, z, -bottom)));
            sidePlanes.add(new Plane(new Point3d(0, 0, 0), new Vector3d(0, -z, top)));

            PolyMesh3D clippedMesh = mesh;
            for (Plane plane : sidePlanes)
              {
                // The exact path (fast = false) is used, so polygons are cut rather than only
                // tested against bounds.
                clippedMesh = clipMeshToPlane(clippedMesh, plane, false);
                // Stop at the first plane that removes everything, since later planes cannot bring
                // it back.
                if (clippedMesh == null)
                  break;
              }

            if (clippedMesh == null)
              logger.debug("Clipping eliminates mesh: " + mesh.getIdentifier());
            else
              result.add(clippedMesh);
          }

        return result;
      }

    /**
     * Projects meshes which are in camera space onto the display, using the
     * viewable area and the size of the image.
     * @param meshes meshes in camera coordinates
     * @param polyFilter selects the polygons to keep
     * @param viewport viewable area in projected coordinates
     * @param imageSize size of the display image
     * @return the projected meshes
     */
    public List<PolyMesh3D> projectMeshes(Collection<PolyMesh3D> meshes,
        Filter<Polygon3D> polyFilter,
        Rectangle4d viewport,
        Dimension imageSize)
      {

        List<PolyMesh3D> result = new ArrayList<>(meshes.size());

        for (PolyMesh3D mesh : meshes)
          {
            // Collect the projected vertices
            List<Point3d> projectedVertices = new ArrayList<>(mesh.getVertices().size());
            // projectedToDisplay reads the source X and Y before writing, so the same point can
            // serve as source and result. Z keeps the camera depth from cameraToProjected.
            for (Point3d vertex : mesh.getVertices())
              {
                Point3d projectedVertex = cameraToProjected(vertex);
                projectedToDisplay(projectedVertex, viewport, imageSize, projectedVertex);
                projectedVertices.add(projectedVertex);
              }

            // Create the projected mesh
            PolyMesh3D projectedMesh = new PolyMesh3D(mesh.getIdentifier(),
                projectedVertices,
                mesh.getColors(),
                mesh.getTextureCoordinates(),
                mesh.getMaterials());
            
            // Alternate vertex sets of the input carry over before the camera-space set is added
            // below.
            projectedMesh.setAlternateVertices(mesh.getAlternateVertices());

            // Add indexed polygons to the projected mesh
            for (Polygon3D polygon : mesh.getPolygons())
              if (polyFilter.accept(polygon))
                projectedMesh.addPolygonIndexed(
                    new ArrayList<>(polygon.getVertexIndices()),
                    polygon.getVertexColorIndices(),
                    polygon.getTextureCoordIndices(),
                    new Vector3d(polygon.getNormal()),
                    polygon.getMaterialIndex());

            // Keeps the pre-projection positions reachable under CAMERA, since the main vertices
            // are now in display space.
            projectedMesh.setAlternateVertices(CoordinateSystem.CAMERA, mesh.getVertices());

            result.add(projectedMesh);
          }

        return result;
      }

    public Point3d globalToCamera(Point3d point)
      {
        Transform3D inverseCamera = getInverseTransform();
        Point3d result = new Point3d(point);
        inverseCamera.transform(result);
        return result;
      }

    /**
     * Example: (2, 1, −4) has depth 4, so f = 1/4 and the result is (0.5, 0.25, 4).
     */
    public Point3d cameraToProjected(Point3d point)
      {
        double fovScale = 1d / Math.tan(getFOV());
        double z = -point.getZ();
        Point3d result = new Point3d();

        // Points on or behind the camera plane return the origin (0, 0, 0) rather than dividing by
        // zero or a negative depth.
        if (z <= 0)
          return result;

        double f = fovScale / z;
        result.setX(point.getX() * f);
        result.setY(point.getY() * f);
        result.setZ(z);

        return result;
      }

    /**
     * Y is negated before being measured against the viewport's Y range, matching the inverted Y
     * of the frustum planes and bounds. Only X and Y of result are written; its Z stays as it was.
     */
    public Point3d projectedToDisplay(Point3d source, Rectangle4d viewPort,
        Dimension viewportDisplaySize, Point3d result)
      {
        double xFraction = MathUtils.rangeFraction(source.getX(), viewPort.getX(),
            viewPort.getX() + viewPort.getWidth());
        double yFraction = MathUtils.rangeFraction(-source.getY(), viewPort.getY(),
            viewPort.getY() + viewPort.getHeight());

        result.setX(MathUtils.interpolate(xFraction, 0.0, viewportDisplaySize.getWidth()));
        result.setY(MathUtils.interpolate(yFraction, 0.0, viewportDisplaySize.getHeight()));
        return result;
      }

    public Point3d globalToDisplay(Point3d point, Rectangle4d viewPort,
        Dimension viewportDisplaySize)
      {
        // One point is reused through all three steps. The returned Z is the camera depth, or 0
        // for points behind the camera.
        Point3d result = globalToCamera(point);
        result = cameraToProjected(result);
        return projectedToDisplay(result, viewPort, viewportDisplaySize, result);
      }

    public Point3d cameraToDisplay(Point3d point, Rectangle4d viewPort,
        Dimension viewportDisplaySize)
      {
        Point3d result = cameraToProjected(point);
        return projectedToDisplay(result, viewPort, viewportDisplaySize, result);
      }

    public List<PolyMesh3D> prepareForScanConversion(Collection<PolyMesh3D> meshes,
        Rectangle4d viewport,
        Dimension imageSize,
        RenderQuality quality)
      {
        // Clip meshes to viewing frustum
        logger.debug("Clipping meshes...");
        // Clipping comes first so the near plane cuts away geometry at or behind the camera before
        // cameraToProjected would collapse it to the origin.
        List<PolyMesh3D> clippedMeshes = frustrumClipMeshes(viewport, meshes, quality);

        // Compute projected viewspace coordinates and keep only front-facing polygons
        logger.debug("Projecting meshes...");
        
        Filter<Polygon3D> facingFilter = new Filter<Polygon3D>()
          {
            @Override
            public boolean accept(Polygon3D item)
              {
                // Evaluated on camera-space polygons, where the camera sits at the origin.
                return isFacing(item);
              }
          };
        
        return projectMeshes(clippedMeshes, facingFilter, viewport, imageSize);
      }

    public Rectangle4d getProjectedBounds(Iterable<Point3d> points)
      {
        // An empty input leaves the infinities in place: the rectangle starts at +∞ with width and
        // height of −∞.
        double xMin = Double.POSITIVE_INFINITY; // Note: inverted Y scale
        double yMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        
        for (Point3d point : points)
          {
            Point3d projectedPoint = cameraToProjected(point);
            xMin = Math.min(xMin, projectedPoint.getX());
            xMax = Math.max(xMax, projectedPoint.getX());
            yMin = Math.min(yMin, -projectedPoint.getY());
            yMax = Math.max(yMax, -projectedPoint.getY());
          }
        
        return new Rectangle4d(xMin, yMin, xMax - xMin, yMax- yMin);
      }
    
    public Rectangle4d getProjectedBounds(PolyMesh3D mesh)
      {
        // A null mesh gives null bounds, which the collection overload relies on when seeding.
        if(mesh == null)
          return null;
        
        double xMin = Double.POSITIVE_INFINITY; // Note: inverted Y scale
        double yMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        
        List<Point3d> vertices = mesh.getVertices();
        for (int i = 0; i < vertices.size(); i++)
          {
            // Vertices left behind by projectMeshes' polygon filter or by clipping would otherwise
            // widen the bounds.
            if(!mesh.isVertexUsed(i)) // Skip vertices not referenced by any polygon 
              continue;
            
            Point3d projectedVertex = cameraToProjected(vertices.get(i));
            xMin = Math.min(xMin, projectedVertex.getX());
            xMax = Math.max(xMax, projectedVertex.getX());
            yMin = Math.min(yMin, -projectedVertex.getY());
            yMax = Math.max(yMax, -projectedVertex.getY());
          }
        
        return new Rectangle4d(xMin, yMin, xMax - xMin, yMax- yMin);
      }
    
    public Rectangle4d getProjectedBounds(Collection<PolyMesh3D> meshes)
      {
        // An empty collection returns null. The first mesh's bounds seed the result and the rest
        // are combined into it.
        Rectangle4d combinedBounds = null;
        
        for (PolyMesh3D mesh : meshes)
          {
            Rectangle4d bounds = getProjectedBounds(mesh);
            
            if(combinedBounds == null)
              combinedBounds = bounds;
            else
              combinedBounds = combinedBounds.combine(bounds);
          }
        
        return combinedBounds;
      }
    
    public Rectangle4d getProjectedBounds(BoundingBox3D bounds)
      {
        if(bounds == null)
          return null;
        
        double xMin = Double.POSITIVE_INFINITY; // Note: inverted Y scale
        double yMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        
        // Every corner is projected. Corners at or behind the camera map to the origin and so pull
        // the rectangle toward (0, 0).
        List<Point3d> vertices = bounds.getAllCornerPoints();
        for (Point3d vertex : vertices)
          {
            Point3d projectedVertex = cameraToProjected(vertex);
            xMin = Math.min(xMin, projectedVertex.getX());
            xMax = Math.max(xMax, projectedVertex.getX());
            yMin = Math.min(yMin, -projectedVertex.getY());
            yMax = Math.max(yMax, -projectedVertex.getY());
          }
        
        return new Rectangle4d(xMin, yMin, xMax - xMin, yMax- yMin);
      }

    public Camera createOffsetCamera(String id, Vector3d offset, boolean local)
      {
        // A local offset is applied in camera space, otherwise in global space.
        Transform3D offsetTransform = new Transform3D();
        offsetTransform.setTranslation(offset);

        Transform3D totalTransform = new Transform3D();
        // With the offset on the right it acts first, in the camera's own axes. On the left it
        // translates the already placed camera along global axes.
        if (local)
          totalTransform.mul(getCumulativeTransform(), offsetTransform);
        else
          totalTransform.mul(offsetTransform, getCumulativeTransform());

        // The new camera has no parent, so it keeps this combined transform and does not follow
        // later moves of this camera's node.
        return new Camera(id, totalTransform);
      }

    /**
     * Returns the stored or parent object itself, not a copy, so callers must not change it in
     * place.
     */
    public Transform3D getCumulativeTransform()
      {
        if (cumulativeTransform != null)
          return cumulativeTransform;
        if (parent != null)
          return parent.getCumulativeTransform();
        else
          return new Transform3D();
      }

    public Transform3D getInverseTransform()
      {
        // Copied before inverting, because invert works in place and would otherwise corrupt the
        // camera's own or its parent's transform.
        Transform3D inverseCamera = new Transform3D(getCumulativeTransform());
        inverseCamera.invert();
        return inverseCamera;
      }

    public SceneGraphNode getParent()
      {
        return parent;
      }

    @Override
    public String toString()
      {
        return getClass().getSimpleName() + " [id=" + id + "]";
      }

    /**
     * Package-private: placement in the scene graph is set by code in this package, not by users
     * of the camera.
     */
    void setParent(SceneGraphNode parent)
      {
        this.parent = parent;
      }

    void setCumulativeTransform(Transform3D cumulativeTransform)
      {
        this.cumulativeTransform = cumulativeTransform;
      }

    private PolyMesh3D clipMeshToPlane(PolyMesh3D mesh, Plane plane, boolean fast)
      {
        // Fast mode only compares the mesh bounds with the plane: a result of −1 drops the mesh,
        // and any other result returns it unclipped.
        if (fast)
          {
            int compare = mesh.compareBoundsToPlane(plane);
            return (compare == -1) ? null : mesh;
          }
        else
          {
            PolyMesh3D clippedMesh = new PolyMesh3D(mesh);
            boolean altered = clippedMesh.clipToPlane(plane);
            // A mesh with no polygons left is reported as null, which frustrumClipMeshes treats as
            // eliminated.
            if (clippedMesh.getPolygons().isEmpty())
              return null;
            // Clean-up runs only when clipping changed the mesh. It merges vertices within 0.001
            // and removes overlapping edges left by the cuts.
            if (altered)
              {
                clippedMesh.consolidateVertices(0.001);
                clippedMesh.eliminateOverlappingEdges();
              }
            return clippedMesh;
          }
      }

    private boolean isFacing(Polygon3D polygon)
      {
        Vector3d normal = polygon.getNormal();
        // In camera space the eye is the origin, so vertex 0 is the vector from eye to polygon.
        // Example: vertex (0, 0, −5) with normal (0, 0, 1) gives −5, so the polygon faces the
        // camera. Edge-on polygons (dot 0) are rejected.
        Vector3d ref = new Vector3d(polygon.getVertex(0));
        return normal.dot(ref) < 0;
      }
  }
