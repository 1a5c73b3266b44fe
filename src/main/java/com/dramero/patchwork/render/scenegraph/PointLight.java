package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.RenderQuality;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.WritableDeepImage;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.render.scanconverter.ScanConverter;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * A light at a position with a color that shades vertices by the cosine rule and can build a depth
 * map from its own position to decide whether points are shadowed. The shadow fields stay null
 * until initShadowMap has run on a non-empty mesh collection.
 */
public class PointLight {
  private static final Logger LOGGER = Logger.getLogger(PointLight.class);
  private static final Logger SHADOW_MAP_LOGGER = Logger.getLogger(PointLight.class.getCanonicalName() + "|shadowMap");

  private final Point3d position;
  private final String id;
  private final Color color;
  private final float[] colorComponents;
  private Camera shadowCam;
  private WritableDeepImage shadowMap;
  private Rectangle4d shadowViewport;
  private Dimension shadowImageSize;

  public PointLight(String id, Color color) {
    // the light projects equally in all directions
    this(id, color, new Point3d(0, 0, 0));
  }

  public PointLight(String id, Color color, Point3d position) {
    this.id = id;
    this.color = color;
    this.position = position;
    // The RGB components are cached once so lightVertex need not unpack the Color on every call.
    this.colorComponents = color.getColorComponents(null);
  }

  public String getId() {
    return id;
  }

  public Color getColor() {
    return color;
  }

  public Point3d getPosition() {
    return position;
  }

  /**
   * Returns black for a null diffuse color. The normal is used as given, so it should be unit
   * length for the dot product to be a cosine.
   */
  public Color3f lightVertex(Point3d vertex, Vector3d normal, Color3f vertexDiffuseColor) {
    if (vertexDiffuseColor == null) {
      return new Color3f(0, 0, 0);
    }

    float[] resultComponents = new float[3];

    float[] diffuseComponents = new float[3];
    vertexDiffuseColor.get(diffuseComponents);

    //generate a vector from the vertex to the light source
    Vector3d lightVector = new Vector3d();
    lightVector.set(getPosition());
    lightVector.sub(vertex);
    lightVector.normalize();

    //the dot product of the light vector and the normal yields the cosine of the angle to the light source
    double diffuseAngle = normal.dot(lightVector);

    //now lighten the input color using the angle
    for (int i = 0; i < 3; i++) {
      // Faces turned away from the light get zero. Otherwise each channel is diffuse times 2 times
      // light times cosine, so a white light on 0.5 gray at cosine 1 gives 1.0, and results can
      // exceed 1.
      float resultComponent =
          diffuseAngle < 0 ? 0 : (float) (diffuseComponents[i] * multiplier * colorComponents[i] *
              diffuseAngle);
      resultComponents[i] = resultComponent;
    }

    Color3f result = new Color3f(resultComponents);

    return result;
  }

  public List<Color3f> lightPolygon(Polygon3D polygon, Color3f diffuseColor,
                                    CoordinateSystem coordinateSystem) {
    List<Color3f> vertexColors = new ArrayList<Color3f>(polygon.getVertexCount());
    // Every vertex shares the polygon's one face normal, so differences between vertices come only
    // from the direction to the light.
    int n = polygon.getVertexCount();
    for (int i = 0; i < n; i += 1) {
      Point3d vertex = polygon.getVertex(i, coordinateSystem);
      Vector3d normal = polygon.getNormal();
      Color3f litColor = lightVertex(vertex, normal, diffuseColor);
      vertexColors.add(litColor);
    }
    return vertexColors;
  }

  public boolean isFacing(Polygon3D polygon, CoordinateSystem coordinateSystem) {
    Vector3d normal = polygon.getNormal();

    //generate a vector from the vertex to the light source
    Vector3d lightVector = new Vector3d();
    lightVector.set(getPosition());
    // Only the first vertex is tested, which is enough for a flat polygon unless the light lies
    // close to its plane.
    lightVector.sub(polygon.getVertex(0, coordinateSystem));
    lightVector.normalize();

    //the dot product of the light vector and the normal yields the cosine of the angle to the light source
    double diffuseAngle = normal.dot(lightVector);
    // A polygon exactly edge-on to the light counts as not facing it.
    return diffuseAngle > 0;
  }

  /**
   * @param point the point in global coordinates
   * @param bias the distance threshold for determining whether the point is shadowed or not
   * @param sampleRadius defines for oversampling around the pixel corresponding to the point
   * @return 0 if the point is shadowed, 1 if it is not shadowed (may be a fraction if oversampling)
   */
  public float getShadowFactor(Point3d point, double bias, int sampleRadius) {
    // With no shadow map built, every point is treated as lit.
    if (shadowCam == null) {
      return 1;
    }

    Point3d transformedPoint = shadowCam.globalToCamera(point);
    Point3d projectedPoint = shadowCam.cameraToProjected(transformedPoint);
    Point3d displayPoint = shadowCam.projectedToDisplay(projectedPoint, shadowViewport, shadowImageSize, new Point3d());
    int x = (int) Math.round(displayPoint.x);
    int y = (int) Math.round(displayPoint.y);

    // The depth compared is the projected z, which must be on the same scale the scan converter
    // wrote into the shadow map.
    return getShadowFactor(x, y, projectedPoint.z, bias, sampleRadius);
  }

  public float getShadowFactor(Point3d point) {
    return getShadowFactor(point, defaultShadowBias, defaultSampleRadius);
  }

  public void setDefaultShadowBias(double defaultShadowBias) {
    this.defaultShadowBias = defaultShadowBias;
  }

  public void setDefaultSampleRadius(int defaultSampleRadius) {
    this.defaultSampleRadius = defaultSampleRadius;
  }

  /**
   * The light aims at the center of all casters' combined bounds, or at the origin when there are
   * no bounds, and the viewport is fitted to the casters.
   */
  public void initShadowMap(Collection<PolyMesh3D> shadowCastingMeshes, Dimension imageSize) {
    BoundingBox3D combinedBounds = MeshUtils.getCombinedBounds(shadowCastingMeshes);
    Point3d lookAt = combinedBounds == null ? new Point3d(0, 0, 0) : combinedBounds.getCenterPoint();
    Vector3d direction = new Vector3d(lookAt);
    direction.sub(this.position);
    initShadowMap(shadowCastingMeshes, direction, null, imageSize);
  }

  /**
   * @param imageSize the output shadow map size
   */
  public void initShadowMap(Collection<PolyMesh3D> shadowCastingMeshes, Vector3d direction, Rectangle4d viewport, Dimension imageSize) {
    // An empty collection leaves any earlier shadow map unchanged.
    if (shadowCastingMeshes.isEmpty()) {
      return;
    }
    // The order is translate to the light, then turn about Y, then tilt about X. Tilting first
    // would turn about the wrong axis.
    Transform3D cumulativeTransform = new Transform3D();
    cumulativeTransform.setIdentity();

    //translate
    Transform3D translation = new Transform3D();
    translation.setTranslation(new Vector3d(this.position));
    cumulativeTransform.mul(translation);

    //turn x and -z components of direction into y rotation
    double angleAboutY = getAngle(-direction.z, direction.x);
    Transform3D rotationAboutY = new Transform3D();
    rotationAboutY.setRotation(new AxisAngle4d(0, 1, 0, angleAboutY));
    cumulativeTransform.mul(rotationAboutY);

    //rotate about x direction to tilt up or down
    //get magnitude of direction in the x-z plane, and turn that component of the direction into
    //negative x rotation
    Vector3d xzVector = new Vector3d(direction);
    VectorUtils.setComponent(xzVector, GeometricAxis.Y, 0);
    // The tilt uses the horizontal length of the direction against its y. A vertical direction has
    // zero horizontal length, which getAngle handles.
    double angleAboutX = getAngle(xzVector.length(), direction.y);
    Transform3D rotationAboutX = new Transform3D();
    rotationAboutX.setRotation(new AxisAngle4d(1, 0, 0, -angleAboutX));
    cumulativeTransform.mul(rotationAboutX);

    shadowCam = new Camera("SHADOW");
    shadowCam.setCumulativeTransform(cumulativeTransform);

    this.shadowImageSize = imageSize;
    Collection<PolyMesh3D> meshesInCameraCoords = shadowCam.toCameraCoords(shadowCastingMeshes);
    // A given viewport is used as is. Otherwise the viewport is fitted to the projected casters.
    this.shadowViewport = viewport == null ? shadowCam.getProjectedBounds(meshesInCameraCoords) : viewport;
    Collection<PolyMesh3D> preparedMeshes = shadowCam.prepareForScanConversion(meshesInCameraCoords, shadowViewport, shadowImageSize, RenderQuality.FASTEST);

    // The map is allocated at the requested image size, and shadow lookups round into this pixel
    // grid.
    shadowMap = new WritableDeepImage(imageSize.width, imageSize.height);
    ScanConverter.getDefaultInstance().scanConvert(preparedMeshes, null, shadowMap);

    if (SHADOW_MAP_LOGGER.isDebugEnabled()) {
      try {
        RenderResourceIO.getInstance().writeTemporaryImage(shadowMap.createDepthImage(), getId() + "_SHADOWMAP");
      } catch (FileNotFoundException e) {
        LOGGER.warn("Failed to write debug image.", e);
      } catch (IOException e) {
        LOGGER.warn("Failed to write debug image.", e);
      }
    }
  }

  /**
   * Utility method to compute the rotation of a vector in the parallel perpendicular plane
   * Handles the case in which the parallel component is zero
   *
   * @param parallel component of vector parallel to axis of rotation
   * @param perpendicular component of vector perpendicular to axis of rotation
   * @return angle of rotation from negative z axis in radians
   */
  private double getAngle(double parallel, double perpendicular) {
    double theta;
    if (parallel == 0) {
      theta = perpendicular > 0 ? (Math.PI * 3) / 2 : (Math.PI) / 2;
    } else if (parallel < 0) {
      theta = Math.PI - Math.atan(perpendicular / parallel);
    } else {
      theta = perpendicular > 0 ? 2 * Math.PI - Math.atan(perpendicular / parallel) : -Math.atan(perpendicular / parallel);
    }
    return theta;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [id=" + id + ", position=" + position + "]";
  }

  private float getShadowFactor(int x, int y, double depth, double bias, int sampleRadius) {
    // The samples form a square of (2r+1)² pixels, so r = 1 averages 9 lookups. The result is the
    // fraction of those lookups that are lit.
    if (sampleRadius != 0) {
      float sum = 0;
      for (int xSample = x - sampleRadius; xSample <= x + sampleRadius; xSample++) {
        for (int ySample = y - sampleRadius; ySample <= y + sampleRadius; ySample++) {
          sum += getShadowFactor(xSample, ySample, depth, bias);
        }
      }
      //average all the sample values and return the result
      float sampleCount = (float) Math.pow(2 * sampleRadius + 1, 2);
      return sum / sampleCount;
    } else {
      //no oversampling (fastest)
      return getShadowFactor(x, y, depth, bias);
    }
  }

  private float getShadowFactor(int x, int y, double depth, double bias) {
    double mapDepth = shadowMap.getDepth(x, y);
    // A point counts as shadowed only when it lies more than bias behind the stored depth. The
    // bias keeps a surface from shadowing itself through rounding error.
    return depth - bias > mapDepth ? 0 : 1;
  }

  private double defaultShadowBias = 0;
  private int defaultSampleRadius = 0;
  private float multiplier = 2f;
}
