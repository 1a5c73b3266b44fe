/*
 * Base for viewpoints that are project components: every subclass shares one eye icon and a fixed
 * clip distance of 1, and getCameraPosition reads the global position of getCamera.
 */
package com.dramero.patchwork.app.scenecomposer.model.viewpoint;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;

import javax.swing.Icon;
import javax.vecmath.Point3d;

public abstract class AbstractViewpoint extends ProjectComponent implements Viewpoint {
	public static final Icon ICON = IconLoader.loadIcon("silk/eye.png");
	
	public AbstractViewpoint(String id) {
		super(id);
	}

	public Point3d getCameraPosition() {
		return getCamera().getGlobalPosition();
	}
	
	@Override
	public double getClipDistance() {
		return 1;
	}
	
	@Override
	public Icon getIcon() {
		return ICON;
	}
}
