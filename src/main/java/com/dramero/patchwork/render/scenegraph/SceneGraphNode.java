package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.PolyMesh3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;

/*
 * TODO: Should add invalidate methods to clear caches appropriately
 * and call from private setter functions after initialization. Initialization
 * occurs only in constructors.
 */

/**
 * Encapsulates an object in the scene graph and relevant global transformations.
  *
 */
public class SceneGraphNode {
  /*
   * Constructors
   */

  /**
   * Constructor for non-leaf nodes with identity transformation.  Node will have no meshes or cameras.
   *
   * @param name node name
   * @param children child nodes
   */
  public SceneGraphNode(final String name, final List<SceneGraphNode> children) {
    // Identity comes from a fresh Transform3D; the six-argument constructor also sets identity
    // only when given null.
    this(name, new Transform3D(), new ArrayList<PolyMesh3D>(), new ArrayList<Camera>(), new ArrayList<PointLight>(), children);
  }

  /**
   * Constructor for non-leaf nodes.  Node will have no meshes or cameras.
   *
   * @param name node name
   * @param localTransform3D local (i.e. local to node's parent) transformation
   * @param children child nodes
   */
  public SceneGraphNode(final String name, final Transform3D localTransform3D, final List<SceneGraphNode> children) {
    this(name, localTransform3D, new ArrayList<PolyMesh3D>(), new ArrayList<Camera>(), new ArrayList<PointLight>(), children);
  }

  /**
   * Leaf node constructor for a camera.  Node will have no mesh and no children.
   *
   * @param name node name
   * @param localTransform3D local (i.e. local to node's parent) transformation
   * @param camera associated camera
   */
  public SceneGraphNode(final String name, final Transform3D localTransform3D, final Camera camera) {
    // The camera list is a singleton and cannot be added to, though initChildren still makes this
    // node the camera's parent.
    this(name, localTransform3D, new ArrayList<PolyMesh3D>(), Collections.singletonList(camera), new ArrayList<PointLight>(), new ArrayList<SceneGraphNode>());
  }

  /**
   * Leaf node constructor for a mesh.  Node will have no camera and no children.
   *
   * @param name node name
   * @param localTransform3D local (i.e. local to node's parent) transformation
   * @param mesh associated mesh
   */
  public SceneGraphNode(final String name, final Transform3D localTransform3D, final PolyMesh3D mesh) {
    // The mesh list is a mutable copy, so splitNoncontiguousMeshes on this node can clear and
    // refill it.
    this(name, localTransform3D, new ArrayList<PolyMesh3D>(Collections.singletonList(mesh)), new ArrayList<Camera>(), new ArrayList<PointLight>(), new ArrayList<SceneGraphNode>());
  }

  /**
   * General node constructor.
   *
   * TODO: Should move constructors to builder pattern, if I need to construct these things uniformly in the app. 
   */
  public SceneGraphNode(final String name, final AnimatableTransform localTransform, final List<PolyMesh3D> meshes, final List<Camera> cameras, final List<PointLight> lights, final List<SceneGraphNode> children) {
    // Animated form: localTransform3D stays null and getLocalTransform asks componentTransform for
    // its current value each time.
    this.name = name;
    componentTransform = localTransform;
    localTransform3D = null;
    this.meshes = meshes;
    this.cameras = cameras;
    this.lights = lights;
    this.children = children;
    // Per-camera cache keyed by camera id, filled lazily by getMeshesInCameraCoords.
    meshesInCameraCoords = new HashMap<>();
    // Children and cameras get their parent set here, so the lists must hold no nulls.
    initChildren();
  }

  public SceneGraphNode(final String name, final Transform3D localTransform3D, final List<PolyMesh3D> meshes, final List<Camera> cameras, final List<PointLight> lights, final List<SceneGraphNode> children) {
    this.name = name;
    // A null transform becomes identity, so getLocalTransform never returns null for a static
    // node.
    if (localTransform3D == null) {
      this.localTransform3D = new Transform3D();
      this.localTransform3D.setIdentity();
    } else {
      this.localTransform3D = localTransform3D;
    }
    componentTransform = null;
    this.meshes = meshes;
    this.cameras = cameras;
    this.lights = lights;
    this.children = children;
    meshesInCameraCoords = new HashMap<>();
    initChildren();
  }

  /*
   * Getters and Setters
   */
  public String getName() {return name;}

  public SceneGraphNode getParent() {return parent;}

  public Transform3D getLocalTransform() {
    // The animated transform takes priority; the static field is null whenever this one is set.
    if (componentTransform != null) return componentTransform.getTransform3D();
    return localTransform3D;
  }

  /**
   * Transform from this node's local coordinates to global coordinates.
   */
  public Transform3D getCumulativeTransform() {
    // The result is cached on first call until clearCachedPose, and not recomputed when the node
    // is reparented later.
    final Transform3D localTransform3D = this.getLocalTransform();
    if (cumulativeTransform == null) {
      if (parent != null) {
        // Copies the parent's global transform before multiplying, so the parent's cached
        // transform is never altered; result is parent times local.
        cumulativeTransform = new Transform3D(parent.getCumulativeTransform());
        cumulativeTransform.mul(localTransform3D);
      } else {
        // N.B.: Very dangerous to return reference to original local transform here,
        // since it can be modified invisibly when element is added to scene graph.
        cumulativeTransform = localTransform3D;
      }
    }
    return cumulativeTransform;
  }

  public AnimatableTransform getAnimatableTransform() {
    return componentTransform;
  }

  public List<PolyMesh3D> getMeshes() {return meshes;}

  /**
   * Convenience wrapper of getMeshesInGlobalCoords to get a particular mesh.
   */
  public PolyMesh3D getMeshInGlobalCoords(final String meshID) {return getMeshesInGlobalCoords().get(meshID);}

  /**
   * Returns location of node origin in global coordinates.
   */
  public Point3d getOriginInGlobalCoords() {
    // Origin in local space; mapping it through the cumulative transform gives the node's global
    // position.
    final Point3d origin = new Point3d(0, 0, 0);
    this.getCumulativeTransform().transform(origin);
    return origin;
  }

  public boolean containsMesh(final String meshID) {
    // Meshes with a null identifier never match, since equals is called on meshID.
    assert meshID != null : "Null meshID not allowed.";
    for (final PolyMesh3D mesh : this.getMeshes()) {
      if (meshID.equals(mesh.getIdentifier())) return true;
    }
    return false;
  }

  /**
   * Returns this node's meshes transformed into global coordinates.
   */
  public Map<String, PolyMesh3D> getMeshesInGlobalCoords() {
    // Built once from the cumulative transform at first call; keyed by mesh identifier, so
    // duplicate identifiers keep only the last mesh.
    if (meshesInGlobalCoords == null) {
      meshesInGlobalCoords = new HashMap<>();
      for (final PolyMesh3D mesh : this.getMeshes()) {
        meshesInGlobalCoords.put(mesh.getIdentifier(), MeshUtils.getTransformedMesh(mesh, this.getCumulativeTransform()));
      }
    }
    return meshesInGlobalCoords;
  }

  /**
   * Get meshes in the coordinate system defined by a particular camera.
   *
   * @param camera camera
   * @return map from mesh identifier to transformed mesh
   */
  public Map<String, PolyMesh3D> getMeshesInCameraCoords(final Camera camera) {
    final String cameraID = camera.getId();
    // Keyed by camera id, so two cameras sharing an id share one cached result.
    if (!meshesInCameraCoords.containsKey(cameraID)) {
      meshesInCameraCoords.put(cameraID, camera.toCameraCoords(this.getMeshesInGlobalCoords()));
    }
    return meshesInCameraCoords.get(cameraID);
  }

  /**
   * Get meshes of this node and all its descendants whose identifiers match the specified regex.
   */
  public Set<PolyMesh3D> getDescendantMeshesMatching(final String regex) {
    final Set<PolyMesh3D> result = new HashSet<>();
    // Compiled once for the whole walk; matches() requires the whole identifier to match, not a
    // substring.
    final Pattern pattern = Pattern.compile(regex);
    // Visits this node and then each subtree in order, depth first.
    this.accept(new SceneGraphVisitor() {
      @Override
      public void visit(final SceneGraphNode node) {
        for (final PolyMesh3D mesh : node.getMeshes()) {
          if (pattern.matcher(mesh.getIdentifier()).matches()) {
            result.add(mesh);
          }
        }
      }
    });
    return result;
  }

  public List<Camera> getCameras() {return cameras;}

  public List<PointLight> getLights() {return lights;}

  public List<SceneGraphNode> getChildren() {return children;}

  /**
   * Add child node.  Should probably be called only during scene construction phase.
   */
  public void addChild(final SceneGraphNode child) {
    // Does not clear the child's cached transforms, so adding after they were computed leaves
    // stale global values.
    children.add(child);
    child.setParent(this);
  }

  /**
   * Split any multi-segment meshes in this node.
   */
  public void splitNoncontiguousMeshes() {
    // The copy is needed because splitMeshes writes into this.meshes, which must be emptied first.
    final List<PolyMesh3D> meshesCopy = new ArrayList<>(this.meshes);
    this.meshes.clear();
    MeshUtils.splitMeshes(meshesCopy, MeshUtils.ACCEPT_ANY_EDGE, ";", meshes);
    // Both mesh caches hold the old meshes and are dropped so they rebuild from the split result.
    this.meshesInGlobalCoords = null;
    this.meshesInCameraCoords.clear();
  }

  /**
   * Drops the cached transform and meshes, so they are rebuilt for a new animation frame.
   */
  public void clearCachedPose() {
    cumulativeTransform = null;
    meshesInGlobalCoords = null;
    meshesInCameraCoords.clear();
  }

  /*
   * Public methods
   */
  public void accept(final SceneGraphVisitor visitor) {
    // Pre-order: a node is visited before any of its children.
    visitor.visit(this);
    for (final SceneGraphNode child : this.getChildren()) {
      child.accept(visitor);
    }
  }

  /**
   * With accumulateTransform true the clone root carries its global transform, so it can stand
   * alone as a new root.
   */
  public SceneGraphNode cloneSubtree(final boolean accumulateTransform) {
    final List<PolyMesh3D> clonedMeshes = new ArrayList<>();
    for (final PolyMesh3D mesh : meshes) {
      clonedMeshes.add(new PolyMesh3D(mesh));
    }

    final List<Camera> clonedCameras = new ArrayList<>();
    for (final Camera camera : cameras) {
      // Cloned cameras keep only their id.
      clonedCameras.add(new Camera(camera.getId()));
    }

    final List<PointLight> clonedLights = new ArrayList<>();
    for (final PointLight light : lights) {
      clonedLights.add(new PointLight(light.getId(), light.getColor(), light.getPosition()));
    }

    final List<SceneGraphNode> clonedChildren = new ArrayList<>();
    for (final SceneGraphNode child : children) {
      // Original node may have a parent that we don't want in the clone, so just
      // let the accumulated transform do its thing.
      clonedChildren.add(child.cloneSubtree(false));
    }

    // The cumulative transform is shared, not copied, and an animated transform becomes a static
    // snapshot.
    final Transform3D transform = accumulateTransform ? this.getCumulativeTransform() : new Transform3D(this.getLocalTransform());
    return new SceneGraphNode(name, transform, clonedMeshes, clonedCameras, clonedLights, clonedChildren);
  }

  /*
   * Overrides
   */
  @Override
  public String toString() {return this.getClass().getSimpleName() + " [name=" + name + "]";}

  /*
   * Private methods
   */
  private void initChildren() {
    // Parent links are set only here and in addChild; lights get no parent.
    for (final SceneGraphNode child : children) {
      child.setParent(this);
    }
    for (final Camera camera : cameras) {
      camera.setParent(this);
    }
  }

  private void setParent(final SceneGraphNode parent) {this.parent = parent;}

  /*
   * Members
   */
  /** Node name */
  private final String name;
  /**
   * Transform in local node coordinates; can be null if componentTransform is
   * non-null instead.
   */
  private final Transform3D localTransform3D;
  /** Animated transform, should be null if static localTransform3D is non-null */
  private final AnimatableTransform componentTransform;
  private final List<PolyMesh3D> meshes;
  private final List<Camera> cameras;
  private final List<PointLight> lights;
  private final List<SceneGraphNode> children;

  /** Parent, if any */
  private SceneGraphNode parent;
  /** Cached value of getCumulativeTransform */
  private Transform3D cumulativeTransform;
  /** Cached value of getMeshesInGlobalCoords */
  private Map<String, PolyMesh3D> meshesInGlobalCoords;
  /** Cached value of getMeshesInCameraCoords */
  private final Map<String, Map<String, PolyMesh3D>> meshesInCameraCoords;
}
