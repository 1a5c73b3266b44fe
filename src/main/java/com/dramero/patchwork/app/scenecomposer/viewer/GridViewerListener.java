/*
 * Receives a grid viewer panel's selection, mouse-over and content changes, with the previous card
 * viewer where one changed.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

public interface GridViewerListener {

	public void selectionChanged(GridViewerPanel viewerPanel, CardViewer oldSelected);

	public void mouseOverChanged(GridViewerPanel gridViewerPanel, CardViewer oldMouseOver);

	public void gridContentsChanged(GridViewerPanel gridViewerPanel);

}
