/*
 * Swing action that passes each invocation straight to the grid viewer's saveGame, holding no
 * state of its own.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SaveGameAction extends AbstractAction {
	private final GridViewerPanel gridViewer;
	
	public SaveGameAction(GridViewerPanel gridViewer) {
		super("Save Game...");
		this.gridViewer = gridViewer;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		gridViewer.saveGame();
	}
}
