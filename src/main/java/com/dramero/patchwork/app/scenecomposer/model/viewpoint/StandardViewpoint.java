/*
 * Ties a viewpoint to a camera and a frame mesh in the scene graph by their IDs, or holds a camera
 * and viewport set by hand. The camera and viewport fields are lazy caches: null means they are
 * rebuilt from the enclosing Scene's graph on the next getter call, and updateFromSceneGraph
 * clears both. getCamera adds the stored offset to the base camera, and a linked viewport is the
 * offset camera's projected bounds of the frame mesh. The Transcoder saves whatever is cached, so
 * a loaded viewpoint keeps its saved camera and viewport until they are cleared.
 */
package com.dramero.patchwork.app.scenecomposer.model.viewpoint;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;

import java.util.Map;

import javax.vecmath.Vector3d;

public class StandardViewpoint extends AbstractViewpoint {	
	private String cameraID;
	private String frameMeshID;
	private Camera camera;
	private Rectangle4d viewport;
	private final Vector3d cameraOffset;
	
	public static String getFrameMeshPrefix(String cameraID) {
		// Frame mesh IDs are the camera ID, a semicolon, FRAME_PREFIX, then a suffix; for cameraID
		// "CAMhall" the prefix is "CAMhall;FRAME".
		return cameraID + ";" + FRAME_PREFIX;
	}
	
	public static String getFrameMeshPattern(String cameraID) {
		// Regex for that prefix followed by any suffix that contains no further semicolon.
		return getFrameMeshPrefix(cameraID)+"[^;]*";
	}
	
	/**
	 * Example: cameraID "CAMhall" and frameMeshID "CAMhall;FRAME_door" give cameraName "hall" and
	 * meshRest "door", so the result is "door". Both branches return a string equal to meshRest.
	 * frameMeshID must be at least as long as the prefix, or substring throws.
	 */
	public static String toLocationID(String cameraID, String frameMeshID) {
		String cameraName = cameraID;
		if (cameraName.startsWith(CAMERA_PREFIX)) {
			cameraName = cameraName.substring(CAMERA_PREFIX.length());
		}
		String meshRest = frameMeshID.substring(getFrameMeshPrefix(cameraID).length());
		if (meshRest.startsWith("_")) {
			meshRest = meshRest.substring(1);
		}
		if (cameraName.equals(meshRest)) {
			return cameraName;
		} else {
			return meshRest;
		}
	}
	
	public StandardViewpoint(String id) {
		this(id, null, null);
	}
	
	public StandardViewpoint(String id, String cameraID, String frameMeshID) {
		super(id);
		this.cameraID = cameraID;
		this.frameMeshID = frameMeshID;
		this.cameraOffset = new Vector3d();
	}

	public String getCameraID() {
		return cameraID;
	}

	public void setCameraID(String cameraID) {
		this.cameraID = cameraID;
		updateFromSceneGraph();
		fireModified(getPath());
	}
	
	public void setCameraLocation(Vector3d location) {
		// The camera set here stays cached until updateFromSceneGraph or an ID setter clears it;
		// after that it is replaced by one from the scene graph.
		assert cameraID==null || frameMeshID==null:"Can't set manual camera: linked to COLLADA";
		Transform3D camTransform = new Transform3D();
		camTransform.setTranslation(location);
		this.camera = new Camera(getID(), camTransform);
		fireModified();
	}

	public String getFrameMeshID() {
		return frameMeshID;
	}

	public void setFrameMeshID(String frameMeshID) {
		this.frameMeshID = frameMeshID;
		updateFromSceneGraph();
		fireModified(getPath());
	}
	
	public void setViewport(Rectangle4d viewport) {
		assert cameraID==null || frameMeshID==null:"Can't set manual viewport: linked to COLLADA";
		this.viewport = viewport;
		fireModified();
	}

	/**
	 * Returns the field itself, so changing it directly skips the viewport reset and the event in
	 * setCameraOffset.
	 */
	public Vector3d getCameraOffset() {
		return cameraOffset;
	}

	public void setCameraOffset(Vector3d cameraOffset) {
		// Copies into the final vector, so references already returned by getCameraOffset see the
		// new value.
		this.cameraOffset.set(cameraOffset);
		// A linked viewport is the frame mesh projected through the offset camera, so it must be
		// recomputed; a manual viewport is kept.
		if (cameraID != null && frameMeshID != null) {
			this.viewport = null;
		}
		fireModified();
	}

	public void updateFromSceneGraph() {
		this.camera = null;
		this.viewport = null;
		fireModified();
	}
	
	@Override
	public Camera getCamera() {
		// With a zero offset, the cached base camera itself is returned instead of a new offset
		// camera.
		if (cameraOffset.length()>0) {
			return getBaseCamera().createOffsetCamera(getID(), cameraOffset, true);
		} else {
			return getBaseCamera();
		}
	}

	@Override
	public Rectangle4d getViewport() {
		if (viewport == null) {
			SceneGraph sceneGraph = getAncestorByType(Scene.class).getSceneGraph();
			if (sceneGraph != null && cameraID != null && frameMeshID != null) {
				PolyMesh3D frameMesh = sceneGraph.getMeshInCameraCoords(frameMeshID, cameraID);
				if (frameMesh != null) {
					// The cached value persists until updateFromSceneGraph, an ID setter or
					// setCameraOffset clears it.
					viewport = getCamera().getProjectedBounds(frameMesh);
				}
			}
			if (viewport == null) {
				// This fallback is also cached, so a missing graph, ID or mesh is not retried
				// until the cache is cleared.
				viewport = PatchworkComposerApp.BLENDER_VIEWPORT;
			}
		}
		return viewport;
	}
	
	public Camera getBaseCamera() {
		if (camera == null) {
			SceneGraph sceneGraph = getAncestorByType(Scene.class).getSceneGraph();
			if (sceneGraph!=null && cameraID != null) {
				camera = sceneGraph.getCamera(cameraID);
			}
			if (camera == null) {
				camera = new Camera(getID());
			}
		}
		return camera;
	}

	public static class Transcoder extends ProjectComponent.Transcoder<StandardViewpoint> {
		private static final String ELEMENT_NAME = "StandardViewpoint";
		private static final String ATTR_CAMERA_ID = "cameraId";
		private static final String ATTR_CAMERA = "camera";
		private static final String ATTR_FRAME_ID = "frameId";
		private static final String ATTR_VIEWPORT = "viewport";
		private static final String ATTR_CAMERA_OFFSET = "cameraOffset";
		
		public Transcoder() {
			super(ELEMENT_NAME, StandardViewpoint.class);
		}

		@Override
		protected StandardViewpoint decode(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren) {
			StandardViewpoint result = new StandardViewpoint(id,
					attributes.get(ATTR_CAMERA_ID), attributes.get(ATTR_FRAME_ID));
			String cameraStr = attributes.get(ATTR_CAMERA);
			if (cameraStr != null) {
				Transform3D camTransform = VectorUtils.decodeTransform3D(cameraStr);
				// A restored camera means getBaseCamera does not look up cameraID until the cache
				// is cleared.
				result.camera = new Camera(id, camTransform);
			}
			String portStr = attributes.get(ATTR_VIEWPORT);
			if (portStr != null) {
				result.viewport = new Rectangle4d(portStr);
			}
			if (attributes.containsKey(ATTR_CAMERA_OFFSET)) {
				result.cameraOffset.set(VectorUtils.decodeVector3d(attributes.get(
						ATTR_CAMERA_OFFSET)));
			}
			return result;
		}

		@Override
		protected void getAttributes(StandardViewpoint object,
				Map<String, String> destination) {
			super.getAttributes(object, destination);
			destination.put(ATTR_CAMERA_ID, object.cameraID);
			destination.put(ATTR_FRAME_ID, object.frameMeshID);
			if (object.camera!=null) {
				destination.put(ATTR_CAMERA, VectorUtils.toString(object.camera.getCumulativeTransform()));
			}
			if (object.viewport!=null) {
				destination.put(ATTR_VIEWPORT, object.viewport.encode());
			}
			// The offset is always written, unlike the camera and viewport, which are written only
			// when cached.
			destination.put(ATTR_CAMERA_OFFSET, VectorUtils.toString(object.cameraOffset));
		}
	}

	public static final String FRAME_PREFIX = "FRAME";
	public static final String CAMERA_PREFIX = "CAM";
}
