/*
 * Callbacks for changes in a component tree, each given a root-first path; additions and removals
 * also carry the child's tree index.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import java.util.List;

public interface ProjectComponentListener
{
	
	public void modified(List<ProjectComponent> modifiedPath);
	
	public void childComponentAdded(List<ProjectComponent> parentPath, ProjectComponent child, int index);
	
	public void childComponentRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index);
	
}
