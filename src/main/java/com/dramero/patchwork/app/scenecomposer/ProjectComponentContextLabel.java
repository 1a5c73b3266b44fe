/*
 * Shows a project component and a fixed number of its ancestors as icon-and-name labels, with the
 * component rightmost and each ancestor to its left.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Simple panel for displaying some of the context of the contained {@link ProjectComponent}. */
public class ProjectComponentContextLabel<T extends ProjectComponent> extends TargetablePanel<T> {
	
	public ProjectComponentContextLabel(int generations) {
		super(new BorderLayout(8, 0));
		JPanel panel = this;
		JPanel containerPanel = null;
		for(int i = 0; i < generations; i++) {
			// Each further label sits in a new panel placed WEST of the previous one, so with 3
			// generations the order is grandparent, parent, target.
			if(containerPanel != null) {
				panel = new JPanel(new BorderLayout(8, 0));
				panel.setOpaque(false);
				containerPanel.add(panel, BorderLayout.WEST);
			}
			JLabel label = new JLabel();
			label.setOpaque(false);
			labels.add(label);
			panel.add(label, BorderLayout.CENTER);
			containerPanel = panel;
		}
	}
	
	@Override
	protected void targetSet() {
		for(JLabel label : labels) {
			label.setIcon(null);
			label.setText("<html><i>(none)</i></html>");
		}
		ProjectComponent target = getTarget();
		// Labels past the root keep "(none)" from the reset above.
		for(int i = 0; i < labels.size() && target != null; i++, target = target.getParentComponent()) {
			labels.get(i).setIcon(target.getIcon());
			labels.get(i).setText(target.getDisplayName(true));
		}
	}
	
	private final List<JLabel> labels = new ArrayList<>();
	
}
