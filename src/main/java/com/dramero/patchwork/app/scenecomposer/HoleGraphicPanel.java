/*
 * Edits a HoleGraphic's mask graphic, show card and blank-fill states through two tree-chooser
 * buttons and a state list. Each user change is written straight to the target and then reported
 * with fireTargetModified. targetSet reloads every control from the current target, or clears the
 * choosers when there is none. targetSet uses the controls that getMainArea creates, so
 * getMainArea must have run before it.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class HoleGraphicPanel extends LocationLayerGraphicPanel<HoleGraphic>
{

	private TreeChooserButton maskGraphicButton;
	private TreeChooserButton showCardButton;
	private ProjectComponentList<SceneLayerState> stateList;
	
	@Override
	protected JComponent getMainArea()
	{
		// The cast in the callback matches the type passed to setEnabledType just below.
		maskGraphicButton = new TreeChooserButton() {
		@Override
		protected void selectionChanged(ProjectComponent selection) {
			getTarget().setMaskGraphic((LocationLayerGraphic) selection);
			fireTargetModified();
		}};
		maskGraphicButton.setEnabledType(LocationLayerGraphic.class);
		
		showCardButton = new TreeChooserButton() {
		@Override
		protected void selectionChanged(ProjectComponent selection) {
			getTarget().setShowCard((Card) selection);
			fireTargetModified();
		}};
		showCardButton.setEnabledType(Card.class);
		
		// Single-interval selection lets the user pick one contiguous run of states as the
		// blank-fill set.
		stateList = new ProjectComponentList<SceneLayerState>("Blank Fill States",
				SceneLayerState.class, ListSelectionModel.SINGLE_INTERVAL_SELECTION, false) {
		@Override
		protected void selectionChanged(List<SceneLayerState> selected) {
			HoleGraphic target = getTarget();
			if (target == null)
				return;
			// Clearing and then re-adding makes the target's set equal the current selection
			// exactly: selecting two states leaves exactly those two, and an empty selection
			// leaves none.
			target.clearBlankFillStates();
			for (SceneLayerState state : selected)
				target.addBlankFillState(state);
			fireTargetModified();					
		}};
		
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		
		rows.add(new LabeledRow("Mask Graphic:", maskGraphicButton, true));
		rows.add(new LabeledRow("Show Card:", showCardButton, true));
		
		JPanel result = new JPanel(new BorderLayout(0, 10));
		result.add(new LabeledRowPanel(rows), BorderLayout.NORTH);
		result.add(stateList, BorderLayout.CENTER);
		
		return result;
	}

	@Override
	protected void targetSet()
	{
		super.targetSet();
		HoleGraphic target = getTarget();
		// Emptied first so that a target without a scene layer, or no target at all, shows an
		// empty list rather than the previous target's states.
		stateList.clear();
		if (target != null) {
			// Mask choices are limited to the subtree of the enclosing Card, and the tree opens at
			// the hole's direct parent.
			maskGraphicButton.setChoiceRoot(target.getAncestorByType(Card.class));
			maskGraphicButton.setExpandRoot(target.getParentComponent());
			maskGraphicButton.setSelected(target.getMaskGraphic());
			// Element 0 of the path is the top of the target's hierarchy, so cards from anywhere
			// under it can be chosen.
			showCardButton.setChoiceRoot(target.getPath().get(0));
			showCardButton.setExpandRoot(target.getPath().get(0));
			showCardButton.setSelected(target.getShowCard());

			List<SceneLayerState> states = new ArrayList<SceneLayerState>();
			// The selectable states come from the scene layer of the enclosing location layer.
			SceneLocationLayer locationLayer = target.getAncestorByType(SceneLocationLayer.class);
			SceneLayer sceneLayer = locationLayer.getSceneLayer();
			if (sceneLayer != null) {
				states.addAll(sceneLayer.getStates());
				// The full list of states is passed together with the target's current blank-fill
				// states.
				stateList.setContents(states, target.getBlankFillStates());
			}
		} else {
			maskGraphicButton.setChoiceRoot(null);
			maskGraphicButton.setExpandRoot(null);
			maskGraphicButton.setSelected(null);
			showCardButton.setChoiceRoot(null);
			showCardButton.setExpandRoot(null);
			showCardButton.setSelected(null);
		}
	}

}
