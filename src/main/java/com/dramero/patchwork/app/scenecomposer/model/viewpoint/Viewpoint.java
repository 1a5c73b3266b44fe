/*
 * Supplies the camera, viewport rectangle and clip distance that make up one view of a scene.
 */
package com.dramero.patchwork.app.scenecomposer.model.viewpoint;

import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Rectangle4d;

public interface Viewpoint {
	public Camera getCamera();
	public Rectangle4d getViewport();
	public double getClipDistance();
}
