/*
 * Places a viewpoint partway between two scene locations, which are held as references and
 * resolved each time they are read. getCamera and getViewport recompute from the resolved
 * locations on every call, weighted by interpFraction. When a location, camera or viewport is
 * missing they fall back to a fresh camera or the BLENDER_VIEWPORT constant. Setters fire a
 * modification event on the component's path, and the nested Transcoder writes the references and
 * fraction as attributes and rebuilds them on load.
 */
package com.dramero.patchwork.app.scenecomposer.model.viewpoint;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;

import java.util.Map;

import javax.vecmath.Vector3d;

public class InterpolatedViewpoint extends AbstractViewpoint {
	private Reference<SceneLocation> fromLocation;
	private Reference<SceneLocation> toLocation;
	/**
	 * Weight used for both the camera offset and the viewport interpolation; it starts at 0.5, and
	 * setInterpFraction applies no range check.
	 */
	private double interpFraction;
	
	public InterpolatedViewpoint(String id) {
		super(id);
		fromLocation = new Reference<SceneLocation>();
		toLocation = new Reference<SceneLocation>();
		interpFraction = 0.5;
	}
	
	public void setFromLocation(SceneLocation from) {
		// Replaces the reference instead of changing it, so the new target is resolved on the next
		// getter call.
		this.fromLocation = new Reference<SceneLocation>(this, from);
		fireModified(getPath());
	}
	
	public void setToLocation(SceneLocation to) {
		this.toLocation = new Reference<SceneLocation>(this, to);
		fireModified(getPath());
	}
	
	public SceneLocation getFromLocation() {
		return fromLocation.resolve();
	}
	
	public SceneLocation getToLocation() {
		return toLocation.resolve();
	}
	
	public double getInterpFraction() {
		return interpFraction;
	}

	public void setInterpFraction(double fraction) {
		interpFraction = fraction;
		fireModified(getPath());
	}

	@Override
	public Camera getCamera() {
		SceneLocation from = getFromLocation();
		SceneLocation to = getToLocation();
		if (from == null || to == null) return new Camera(getID());
		Camera fromCamera = from.getCamera();
		Camera toCamera = to.getCamera();
		if (fromCamera == null || toCamera == null) return new Camera(getID());
		// toCamera is used here only for its global position; the returned camera is created from
		// fromCamera, offset by this vector, under this viewpoint's ID.
		Vector3d interpDelta = VectorUtils.scaledDelataVector(
			fromCamera.getGlobalPosition(), toCamera.getGlobalPosition(), interpFraction);
		Camera result = fromCamera.createOffsetCamera(
				getID(), interpDelta, false);
		
		return result;
	}

	@Override
	public Rectangle4d getViewport() {
		SceneLocation from = getFromLocation();
		SceneLocation to = getToLocation();
		if (from == null || to == null) return PatchworkComposerApp.BLENDER_VIEWPORT;
		Rectangle4d fromPort = from.getViewport(false);
		Rectangle4d toPort = to.getViewport(false);
		if (fromPort == null || toPort == null) return PatchworkComposerApp.BLENDER_VIEWPORT;
		return fromPort.interpolate(toPort, interpFraction);
	}

	public static class Transcoder extends ProjectComponent.Transcoder<InterpolatedViewpoint> {
		private static final String ELEMENT_NAME = "InterpViewpoint";
		private static final String ATTR_FROM = "fromLocation";
		private static final String ATTR_TO = "toLocation";
		private static final String ATTR_FRACTION = "interpFraction";

		public Transcoder() {
			super(ELEMENT_NAME, InterpolatedViewpoint.class);
		}

		@Override
		protected InterpolatedViewpoint decode(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren) {
			InterpolatedViewpoint result = new InterpolatedViewpoint(id);
			// Sets the fields directly, so no modification events fire while loading; the
			// references are built from the stored encoded strings, not from SceneLocation
			// objects.
			result.fromLocation = new Reference<SceneLocation>(
					result, attributes.get(ATTR_FROM));
			result.toLocation = new Reference<SceneLocation>(
					result, attributes.get(ATTR_TO));
			result.interpFraction = Double.valueOf(attributes.get(ATTR_FRACTION));
			return result;
		}

		@Override
		protected void getAttributes(InterpolatedViewpoint object,
				Map<String, String> destination) {
			super.getAttributes(object, destination);
			destination.put(ATTR_FROM, object.fromLocation.encode());
			destination.put(ATTR_TO, object.toLocation.encode());
			destination.put(ATTR_FRACTION, Double.toString(
					object.getInterpFraction()));
		}
	}
}
