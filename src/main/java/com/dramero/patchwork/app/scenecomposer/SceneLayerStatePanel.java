/*
 * Edits a SceneLayerState by letting the user pick a SoundSequence from the project tree; the
 * choice is stored on the state and announced with fireTargetModified. targetSet loads the state's
 * current sequence into the chooser, and leaves the chooser untouched when there is no target.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Properties panel for scene layer states.
 */
@SuppressWarnings("serial")
public class SceneLayerStatePanel extends ProjectComponentPanel<SceneLayerState> {
	
	private TreeChooserButton soundSequenceButton;
	
	public SceneLayerStatePanel() {
	}

	@Override
	protected JComponent getMainArea() {

		soundSequenceButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setSoundSequence((SoundSequence)selection);
				fireTargetModified();
			}
		};
		// Only SoundSequence nodes in the tree can be selected.
		soundSequenceButton.setEnabledType(SoundSequence.class);
		
		List<LabeledRow> contentsRows = new ArrayList<LabeledRow>();
		contentsRows.add(new LabeledRow("Audio Sequence:", soundSequenceButton, true));

		return new LabeledRowPanel(contentsRows);
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		SceneLayerState target = getTarget();
		if (target != null) {
			// Sequences may come from anywhere in the enclosing project, while the tree opens at
			// the state's parent so nearby items are visible first.
			soundSequenceButton.setChoiceRoot(target.getAncestorByType(PatchworkProject.class));
			soundSequenceButton.setExpandRoot(target.getParentComponent());
			soundSequenceButton.setSelected(target.getSoundSequence());
		}
	}
}
