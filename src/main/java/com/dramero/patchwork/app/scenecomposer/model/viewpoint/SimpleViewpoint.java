/*
 * Holds a camera and a viewport as plain mutable fields, with no change events and no
 * project-component identity.
 */
package com.dramero.patchwork.app.scenecomposer.model.viewpoint;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Rectangle4d;

public class SimpleViewpoint implements Viewpoint {
	/**
	 * One shared instance, so calling its setters changes it for every user of this constant.
	 */
	public static final SimpleViewpoint DEFAULT_VIEWPOINT=new SimpleViewpoint(
		new Camera("DEFAULT"), PatchworkComposerApp.CANONICAL_RECT);

	private Camera camera;
	private Rectangle4d viewport;
	
	public SimpleViewpoint() {
		// Defaults to a camera named CAM and the BLENDER_VIEWPORT constant.
		this(new Camera("CAM"), PatchworkComposerApp.BLENDER_VIEWPORT);
	}
	
	public SimpleViewpoint(Camera camera, Rectangle4d viewport) {
		this.camera = camera;
		this.viewport = viewport;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}
	
	public void setViewport(Rectangle4d viewport) {
		this.viewport = viewport;
	}
	
	@Override
	public Camera getCamera() {
		return camera;
	}

	@Override
	public Rectangle4d getViewport() {
		return viewport;
	}
	
	@Override
	public double getClipDistance() {
		return 1;
	}
}
