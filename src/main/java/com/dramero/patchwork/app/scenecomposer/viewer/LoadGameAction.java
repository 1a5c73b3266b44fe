/*
 * Swing action labelled "Load Game..." that hands its action event straight to the grid viewer
 * panel's loadGame method.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LoadGameAction extends AbstractAction {

	private final GridViewerPanel gridViewer;
	
	public LoadGameAction(GridViewerPanel gridViewer) {
		super("Load Game...");
		this.gridViewer = gridViewer;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		gridViewer.loadGame();
	}

}
