/*
 * Swing action that moves the grid viewer's game state history one step forward, and stays enabled
 * only while the history reports it can.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.icon.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class RedoAction extends AbstractAction {
	public static final Icon ICON = IconLoader.loadIcon("openiconlibrary/edit-redo-5.png");
	
	private final GridViewerPanel gridViewer;
	
	public RedoAction(GridViewerPanel gridViewer) {
		super("Step Forward", ICON);
		this.gridViewer = gridViewer;
		// Re-checks enabling on every history change; the call below sets the initial state before
		// any change arrives.
		gridViewer.getGameStateHistory().addListener(new GameStateHistoryListener() {
			@Override
			public void stateChanged(GameStateHistory source) {
				updateEnabling();
			}
		});
		updateEnabling();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		gridViewer.getGameStateHistory().stepForward();		
	}
	
	private void updateEnabling() {
		setEnabled(gridViewer.getGameStateHistory().canStepForward());
	}
}
