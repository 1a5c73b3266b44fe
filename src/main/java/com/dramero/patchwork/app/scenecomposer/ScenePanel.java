/*
 * Edits a Scene: its COLLADA input filename, its ambient sound, and two actions that re-read the
 * scene graph from file or auto-load images. Each edit writes into the target and fires a
 * modification. targetSet reloads the controls while the filename combo's listener is detached.
 * updateEnabling keeps "Update from File" disabled until the scene has an input filename.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor panel for a Scene object.
 */
@SuppressWarnings("serial")
public class ScenePanel extends ProjectComponentPanel<Scene> {
	private ColladaFileComboBox filenameCombo;
	private ActionListener filenameComboListener;
	private TreeChooserButton ambientSoundButton;
	private JButton autoLoadButton;
	private JButton updateButton;

	public ScenePanel() {
		// Starts with no target, so the panel opens in its empty state.
		this.setTarget(null);
	}

	@Override
	protected JComponent getMainArea() {
		filenameCombo = new ColladaFileComboBox();
		filenameComboListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Scene target = getTarget();
				if (target != null) {
					// The selected item may be null. updateEnabling runs before the change is
					// fired, so the update button already reflects the new filename.
					target.setInputFilename((String) filenameCombo.getSelectedItem());
					updateEnabling();
					fireTargetModified();
				}
			}
		};

		ambientSoundButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setAmbientSound((SoundClip) selection);
				fireTargetModified();
			}
		};
		ambientSoundButton.setEnabledType(SoundClip.class);

		autoLoadButton = new JButton("Auto-load Images");
		autoLoadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getTarget() != null) {
					getTarget().autoLoadImages();
					fireTargetModified();
				}
			}
		});

		updateButton = new JButton("Update from File");
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getTarget() != null) {
					// Re-reads the scene graph from the input file into the model, then signals
					// one change.
					getTarget().updateFromSceneGraph();
					fireTargetModified();
				}
			}
		});

		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
		rows.add(new LabeledRowPanel.LabeledRow("COLLADA file:", filenameCombo, true));
		rows.add(new LabeledRowPanel.LabeledRow("AmbientSound:", ambientSoundButton, true));

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(updateButton);
		buttonPanel.add(autoLoadButton);

		JPanel result = new JPanel(new BorderLayout());
		result.add(new LabeledRowPanel(rows), BorderLayout.CENTER);
		result.add(buttonPanel, BorderLayout.SOUTH);
		return result;
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		Scene target = getTarget();

		// Detached while targetSet selects the target's filename, so that selection does not write
		// back into the target or fire a modification. It is re-added below even when the target
		// is null.
		filenameCombo.removeActionListener(filenameComboListener);
		if (target != null) {
			filenameCombo.setColladaParentDir(target.getIODirectory(IOFileType.COLLADA));
			filenameCombo.setSelectedItem(target.getInputFilename());

			ambientSoundButton.setChoiceRoot(target.getAncestorByType(PatchworkProject.class));
			ambientSoundButton.setExpandRoot(target.getAncestorByType(Scene.class));
			ambientSoundButton.setSelected(target.getAmbientSound());
		}
		filenameCombo.addActionListener(filenameComboListener);
		updateEnabling();
	}

	private void updateEnabling() {
		// No target, or no filename, leaves the button disabled; a scene with a set filename
		// enables it.
		Scene target = getTarget();
		updateButton.setEnabled(target != null && target.getInputFilename() != null);
	}

}
