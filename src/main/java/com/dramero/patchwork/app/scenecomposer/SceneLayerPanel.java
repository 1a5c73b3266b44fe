/*
 * Edits a SceneLayer through Swing controls: each control's listener writes its value into the
 * target and then calls fireTargetModified. targetSet copies the target's values into the
 * controls. While it does so, the checkbox and combo action listeners are detached, so loading
 * values does not write them back into the target. targetSet uses the fields that getMainArea
 * creates, so getMainArea has to run first. Whether the reference point, offset, combo and update
 * button are enabled depends on the background flag and the reference mesh ID, and it is
 * recomputed after each change to either.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.table.StateTransitionTable;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Properties panel for scene layers.
 */
@SuppressWarnings("serial")
public class SceneLayerPanel extends ProjectComponentPanel<SceneLayer> {
	
	private JCheckBox backgroundCheckbox;
	/**
	 * Kept in a field so targetSet can detach and reattach this exact instance around loading the
	 * checkbox.
	 */
	private ActionListener backgroundListener;
	private Tuple3dPanel refPointPanel;
	private Tuple3dPanel offsetPanel;
	private JComboBox refMeshIDCombo;
	private JButton updateButton;
	/**
	 * Kept in a field so updateRefMeshIDCombo can detach it while rebuilding the combo's model.
	 */
	private ActionListener refMeshIDComboListener;
	private TreeChooserButton initialStateButton;
	private StateTransitionTable transitionTable;
	
	public SceneLayerPanel() {
	}
	
	@Override
	protected JComponent getMainArea() {

		refMeshIDCombo = new JComboBox();
		refMeshIDComboListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SceneLayer target = getTarget();
				if (target != null) {
					// The leading null entry clears the reference mesh ID. Enabling is recomputed
					// because the reference point editor is enabled only while the ID is null.
					target.setRefMeshID((String)refMeshIDCombo.getSelectedItem());
					updateRefPointPanel();
					updateEnabling();
					fireTargetModified();
				}
			}
		};
		
		updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SceneLayer target = getTarget();
				if (target != null) {
					// Refreshing from the scene graph can touch several properties, so targetSet
					// reloads every control instead of a single field.
					target.updateFromSceneGraph();
					targetSet();
					fireTargetModified();
				}
			}
		});
		
		backgroundCheckbox = new JCheckBox();
		backgroundListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SceneLayer target = getTarget();
				if (target != null) {
					target.setIsBackground(backgroundCheckbox.isSelected());
					updateEnabling();
					fireTargetModified();
				}
			}
		};
		
		refPointPanel = new Tuple3dPanel() {
			@Override
			protected void valueChanged() {
				SceneLayer target = getTarget();
				if (target != null) {
					target.setRefPoint(refPointPanel.getValue(new Point3d()));
					fireTargetModified();
				}
			}
		};
		// Starts disabled; updateEnabling decides the real state once a target is set.
		refPointPanel.setEnabled(false);
		
		offsetPanel = new Tuple3dPanel() {
			@Override
			protected void valueChanged() {
				SceneLayer target = getTarget();
				if (target != null) {
					target.setOffset(offsetPanel.getValue(new Vector3d()));
					fireTargetModified();
				}
			}
		};
		
		initialStateButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setInitialState((SceneLayerState)selection);
				fireTargetModified();
			}
		};
		initialStateButton.setEnabledType(SceneLayerState.class);
		
		transitionTable = new StateTransitionTable();
		// Only modifications inside the transition table are passed on as this panel's own; its
		// target changes are ignored.
		transitionTable.addListener(new TargetablePanelListener() {
			@Override
			public void targetModified(TargetablePanel<?> source) {
				fireTargetModified();
			}
			@Override
			public void targetChanged(TargetablePanel<?> source) {
			}
		});
		
		List<LabeledRow> linkRows = new ArrayList<LabeledRow>();
		linkRows.add(new LabeledRow("Reference Mesh ID:", refMeshIDCombo, true));
		// The String cast selects the labelled-row constructor for a row with no label text,
		// placing the button beneath the combo.
		linkRows.add(new LabeledRow((String)null, updateButton));
		
		List<LabeledRow> geomRows = new ArrayList<LabeledRow>();
		geomRows.add(new LabeledRow("Background:", backgroundCheckbox));
		geomRows.add(new LabeledRow("Reference Point:", refPointPanel));
		geomRows.add(new LabeledRow("Offset:", offsetPanel));
		
		List<LabeledRow> bottomRows = new ArrayList<LabeledRow>();
		bottomRows.add(new LabeledRow("Initial State:", initialStateButton, true));
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.add(new LabeledRowPanel("COLLADA link", linkRows));
		topPanel.add(new LabeledRowPanel("Geometry", geomRows));
		
		// A 10-pixel vertical gap separates the regions, and the transition table in CENTER
		// receives whatever height is left.
		JPanel result = new JPanel(new BorderLayout(0, 10));
		result.add(topPanel, BorderLayout.NORTH);
		result.add(transitionTable, BorderLayout.CENTER);
		result.add(new LabeledRowPanel(bottomRows), BorderLayout.SOUTH);
		return result;
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		SceneLayer target = getTarget();
		backgroundCheckbox.removeActionListener(backgroundListener);
		if (target != null) {
			// The initial state is chosen from a tree rooted at, and opened at, this layer.
			initialStateButton.setChoiceRoot(target);
			initialStateButton.setExpandRoot(target);
			initialStateButton.setSelected(target.getInitialState());
			backgroundCheckbox.setSelected(target.isBackground());
			refPointPanel.setValue(target.getRefPoint());
			offsetPanel.setValue(target.getOffset());
		}
		backgroundCheckbox.addActionListener(backgroundListener);
		// The table receives the target even when it is null, so it is cleared along with the
		// other controls.
		transitionTable.setTarget(target);
		// The combo is rebuilt on every target change because the list of mesh IDs comes from the
		// target's parent, which may differ between targets.
		updateRefMeshIDCombo();
		updateRefPointPanel();
		updateEnabling();
	}
	
	private void updateRefPointPanel() {
		SceneLayer target = getTarget();
		if (target != null) {
			refPointPanel.setValue(target.getRefPoint());
		} else {
			refPointPanel.setValue(null);
		}
	}

	private void updateEnabling() {
		SceneLayer target = getTarget();
		// True only when a target exists and is not a background layer; every control below is
		// disabled for background layers and when there is no target.
		boolean isNotBackground = target != null ? !target.isBackground() : false;
		// With ID "m" on a non-background layer, offset and combo are enabled but the reference
		// point is not; with a null ID it is enabled too.
		refPointPanel.setEnabled(target != null ? (target.getRefMeshID() == null) && isNotBackground : false);
		offsetPanel.setEnabled(isNotBackground);
		refMeshIDCombo.setEnabled(isNotBackground);
		updateButton.setEnabled(isNotBackground);
	}

	private void updateRefMeshIDCombo() {
		SceneLayer target = getTarget();
		// JComboBox fires action events when its selection is set programmatically, so without
		// this step rebuilding would write the old ID back and fire a modification.
		refMeshIDCombo.removeActionListener(refMeshIDComboListener);
		// With no target the combo is left with an empty model and no selection.
		ComboBoxModel model = new DefaultComboBoxModel();
		String selectedItem = null;
		if (target != null) {
			List<String> nodeIDs = target.getParentComponent().getRefMeshIDs();
			// A null entry is placed first so that no reference can be chosen; IDs [a, b] show as
			// [null, a, b].
			nodeIDs.add(0, null);
			model = new DefaultComboBoxModel(nodeIDs.toArray());
			selectedItem = target.getRefMeshID();
		}
		refMeshIDCombo.setModel(model);
		refMeshIDCombo.setSelectedItem(selectedItem);
		refMeshIDCombo.addActionListener(refMeshIDComboListener);
	}
}
