/*
 * Edits a LinkedGraphic by letting the user pick a LocationLayerGraphic from the project tree and
 * toggle the remote-camera and pre-scale flags. getMainArea builds the controls and gives them
 * handlers that write each change into the current target and then call fireTargetModified.
 * targetSet works the other way, loading the target's values into the controls, or clearing them
 * when the target is null. The link rows sit above the margins and common settings panels that
 * come from LocationLayerGraphicPanel.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LinkedGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LinkedGraphicPanel extends LocationLayerGraphicPanel<LinkedGraphic> {
	protected JComponent getMainArea() {
		graphicButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setGraphic((LocationLayerGraphic) selection);
				fireTargetModified();
			}
		};
		// The chooser accepts only LocationLayerGraphic, and the cast in selectionChanged relies
		// on this.
		graphicButton.setEnabledTypes(LocationLayerGraphic.class);
		
		remoteCameraCheckBox = new JCheckBox();
		remoteCameraListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedGraphic target = getTarget();
				// A click with no target loaded is ignored rather than written anywhere.
				if (target != null) {
					target.setUseRemoteCamera(remoteCameraCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		prescaleCheckBox = new JCheckBox();
		prescaleListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LinkedGraphic target = getTarget();
				if (target != null) {
					target.setPrescaleGraphic(prescaleCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Graphic:", graphicButton, true));
		rows.add(new LabeledRow("Use Remote Camera:", remoteCameraCheckBox, true));
		rows.add(new LabeledRow("Pre-Scale Source:", prescaleCheckBox, true));
		
		JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
		result.add(new LabeledRowPanel("Link", rows));
		result.add(getMarginsPanel());
		result.add(getCommonSettingsPanel());
		return result;
	}
	
	protected void targetSet() {
		super.targetSet();
		LinkedGraphic target = getTarget();
		// Each listener is removed before it is added back below, so it stays registered exactly
		// once however many times targetSet runs.
		remoteCameraCheckBox.removeActionListener(remoteCameraListener);
		prescaleCheckBox.removeActionListener(prescaleListener);
		if (target != null) {
			// The chooser's tree is rooted at the first element of the target's path and opens
			// expanded at the target's parent.
			graphicButton.setChoiceRoot(target.getPath().get(0));
			graphicButton.setExpandRoot(target.getParentComponent());
			graphicButton.setSelected(target.getGraphic());
			remoteCameraCheckBox.setSelected(target.getUseRemoteCamera());
			prescaleCheckBox.setSelected(target.isPrescaleGraphic());
		} else { // null target
			graphicButton.setChoiceRoot(null);
			graphicButton.setExpandRoot(null);
			graphicButton.setSelected(null);
			remoteCameraCheckBox.setSelected(false);
			prescaleCheckBox.setSelected(false);
		}
		remoteCameraCheckBox.addActionListener(remoteCameraListener);
		prescaleCheckBox.addActionListener(prescaleListener);
	}
	
	private TreeChooserButton graphicButton;
	private JCheckBox remoteCameraCheckBox;
	private ActionListener remoteCameraListener;
	private JCheckBox prescaleCheckBox;
	private ActionListener prescaleListener;
}
