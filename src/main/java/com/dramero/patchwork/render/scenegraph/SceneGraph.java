package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;

/**
 * A tree of nodes reached from one root, where every query walks the whole tree with a visitor.
 * Results keyed by id are rebuilt on each call, and when two nodes share an id, the last one
 * visited wins.
 */
public class SceneGraph {
  private SceneGraphNode rootNode;

  public SceneGraph(SceneGraphNode root) {
    this.rootNode = root;
  }

  public SceneGraphNode getRoot() {
    return rootNode;
  }

  /**
   * @return an empty set if no nodes exist with the given name
   */
  public Set<SceneGraphNode> getNodes(final String name) {
    final Set<SceneGraphNode> result = new HashSet<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        // A null name matches only nodes whose name is also null.
        if (name == null ? node.getName() == null : name.equals(node.getName())) {
          result.add(node);
        }
      }
    };
    accept(visitor);
    return result;
  }

  /**
   * @return an empty set if no nodes match the given pattern
   */
  public Set<SceneGraphNode> getNodes(final Pattern namePattern) {
    final Set<SceneGraphNode> result = new HashSet<SceneGraphNode>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        // Nodes without a name never match, whatever the pattern.
        if (node.getName() != null && namePattern.matcher(node.getName()).matches()) {
          result.add(node);
        }
      }
    };
    accept(visitor);
    return result;
  }

  public void accept(SceneGraphVisitor visitor) {
    // A graph with a null root behaves as empty, so every query returns an empty result.
    if (rootNode != null) {
      rootNode.accept(visitor);
    }
  }

  //MESH-RELATED METHODS
  public Set<String> getMeshIDs() {
    // Every mesh is converted to global coordinates here just to collect the ids.
    return Collections.unmodifiableSet(getMeshesInGlobalCoords().keySet());
  }

  /**
   * @param cameraID the id of the camera to use to convert meshes to camera coords
   * @return a mapping of string IDs to meshes, all in camera coordinates
   */
  public Map<String, PolyMesh3D> getMeshesInCameraCoords(String cameraID) {
    final Map<String, PolyMesh3D> result = new HashMap<>();
    // An unknown id gives a null camera, which is passed on to each node as is.
    final Camera camera = getCamera(cameraID);
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        result.putAll(node.getMeshesInCameraCoords(camera));
      }
    };
    accept(visitor);
    return result;
  }

  /**
   * @param meshID the id of the mesh to get the coordinates for
   * @param cameraID the coordinate system to use
   * @return the mesh in the specified coordinate system, or null if invalid
   */
  public PolyMesh3D getMeshInCameraCoords(String meshID, String cameraID) {
    Map<String, PolyMesh3D> meshMap = getMeshesInCameraCoords(cameraID);
    // getMeshesInCameraCoords never returns null, so this branch is not reached. An unknown mesh
    // id comes back as null from the map lookup instead.
    if (meshMap == null) {
      return null;
    } else {
      return meshMap.get(meshID);
    }
  }

  //CAMERA-RELATED METHODS
  public Map<String, Camera> getCameras() {
    final Map<String, Camera> result = new HashMap<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        for (Camera camera : node.getCameras()) {
          result.put(camera.getId(), camera);
        }
      }
    };
    accept(visitor);
    return result;
  }

  /**
   * @return true if the given camera exists in the scene graph, false otherwise
   */
  public boolean cameraExists(String cameraID) {
    return getCameras().containsKey(cameraID);
  }

  /**
   * @return null if no camera with that ID exists
   */
  public Camera getCamera(String cameraID) {
    Camera result = getCameras().get(cameraID);
    return result;
  }

  /**
   * @return a mapping of all the meshes found in the scene graph, all in global coordinates
   */
  public Map<String, PolyMesh3D> getMeshesInGlobalCoords() {
    final Map<String, PolyMesh3D> meshesInGlobalCoords = new HashMap<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        meshesInGlobalCoords.putAll(node.getMeshesInGlobalCoords());
      }
    };
    accept(visitor);
    return meshesInGlobalCoords;
  }

  /**
   * @return a set of all the nodes which have animation channels activated
   */
  public Set<SceneGraphNode> getAnimatedNodes() {
    final Set<SceneGraphNode> result = new HashSet<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        AnimatableTransform animatableTransform = node.getAnimatableTransform();
        if (animatableTransform != null) {
          // A node is counted once, as soon as any channel has an animator.
          for (AnimatableTransform.Channel channel : AnimatableTransform.Channel.values()) {
            if (animatableTransform.getAnimator(channel) != null) {
              result.add(node);
              return;
            }
          }
        }
      }
    };
    accept(visitor);
    return result;
  }

  /**
   * @param meshID may be null - result should be null in this case
   * @return the mesh as in global coordinates or null if no matching mesh exists
   */
  public PolyMesh3D getMeshInGlobalCoords(String meshID) {
    if (meshID == null) {
      return null;
    }

    return getMeshesInGlobalCoords().get(meshID);
  }

  /**
   * @param meshID the id of the mesh to get the origin for
   * @return the global coordinates of the mesh, or null if no mesh exists with that ID
   */
  public Point3d getMeshOriginInGlobalCoords(final String meshID) {
    if (meshID == null) {
      return null;
    }

    final List<Point3d> resultList = new ArrayList<Point3d>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        if (node.containsMesh(meshID)) {
          resultList.add(node.getOriginInGlobalCoords());
        }
      }
    };
    accept(visitor);
    // When several nodes hold the same mesh id, the origin of the first node visited is returned.
    return CollectionUtils.first(resultList);
  }

  public Map<String, PointLight> getLightsInGlobalCoords() {
    final Map<String, PointLight> result = new HashMap<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        for (PointLight light : node.getLights()) {
          // The position is copied so that transforming it leaves the node's own light unchanged.
          // The light built here carries only id, color and position, not shadow or tuning
          // settings.
          Point3d position = new Point3d(light.getPosition());
          node.getCumulativeTransform().transform(position);
          result.put(light.getId(), new PointLight(light.getId(), light.getColor(), position));
        }
      }
    };
    accept(visitor);
    return result;
  }

  /**
   * Creates a new mapping of lights, converted to camera coordinates using the given camera
   */
  public Map<String, PointLight> getLightsInCameraCoords(String cameraID) {
    Map<String, Camera> cameras = getCameras();
    if (!cameras.containsKey(cameraID)) {
      return Collections.emptyMap();
    } else {
      return cameras.get(cameraID).getLightsInCameraCoords(getLightsInGlobalCoords());
    }
  }

  //ANIMATION-RELATED METHODS
  /**
   * @return a set of all the keyframes of all the animators of nodes in this scene graph
   */
  public NavigableSet<Double> getKeyframes() {
    // A sorted set, so first() and last() give the earliest and latest keyframe, and duplicates
    // across nodes merge.
    final NavigableSet<Double> result = new TreeSet<>();
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        AnimatableTransform transform = node.getAnimatableTransform();
        if (transform == null) {
          return;
        }
        result.addAll(transform.getKeyframes());
      }
    };
    accept(visitor);
    return result;
  }

  public void setAnimationFrame(final double frame) {
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        // What the node cached belongs to the previous pose, its static children included.
        node.clearCachedPose();
        AnimatableTransform transform = node.getAnimatableTransform();
        if (transform == null) {
          return;
        }
        transform.setAnimationFrame(frame);
      }
    };
    accept(visitor);
  }

  public void setAnimationFraction(double fraction) {
    NavigableSet<Double> keyframes = getKeyframes();
    // With no keyframes nothing is animated, so nothing changes.
    if (keyframes.size() == 0) {
      return;
    }

    if (keyframes.size() == 1) {
      setAnimationFrame(keyframes.first());
    } else {
      // The fraction maps linearly from first to last keyframe. With keyframes 10 and 30, a
      // fraction of 0.5 gives frame 20.
      setAnimationFrame(MathUtils.interpolate(fraction, keyframes.first(), keyframes.last()));
    }
  }

  /**
   * Clean all the meshes in the scene graph, connecting vertexes together and removing any
   * duplicate edges.
   */
  public void cleanMeshes(final double vertexWeldThreshold) {
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        for (PolyMesh3D mesh : node.getMeshes()) {
          // Vertices are welded first so that edges which become duplicates through the weld are
          // then removed.
          mesh.consolidateVertices(vertexWeldThreshold);
          mesh.eliminateOverlappingEdges();
        }
      }
    };
    accept(visitor);
  }

  public void splitNoncontiguousMeshes() {
    SceneGraphVisitor visitor = new SceneGraphVisitor() {
      @Override
      public void visit(SceneGraphNode node) {
        node.splitNoncontiguousMeshes();
      }
    };
    accept(visitor);
  }
}
