/*
 * Edits a SceneLocationLayer: the scene layer it links to, an approach transition fraction, haze
 * amount and colour, and its ordered graphics. Each editor writes its value straight into the
 * target and then calls fireTargetModified. The two nested tables pass their modifications on
 * through one shared listener. targetSet loads values with the spinner change listeners detached,
 * because JSpinner.setValue fires change events that would otherwise write the loaded values back
 * and report a modification. targetSet dereferences the controls built in getMainArea, so
 * getMainArea must run first.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.table.LocationLayerGraphicTable;
import com.dramero.patchwork.app.scenecomposer.table.ProjectComponentTable;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties panel for scene location layers.
 */
@SuppressWarnings("serial")
public class SceneLocationLayerPanel extends ProjectComponentPanel<SceneLocationLayer> {
	
	private TreeChooserButton sceneLayerButton;
	private JSpinner transitionSpinner;
	/**
	 * Held in a field so targetSet can remove and re-add it around loading the spinner.
	 */
	private ChangeListener transitionListener;
	private JButton hazeColorButton;
	private JSpinner hazeAmountSpinner;
	/**
	 * Held in a field for the same detach-and-reattach step in targetSet.
	 */
	private ChangeListener hazeAmountListener;
	private ProjectComponentTable<SceneLocationLayer> childTable;
	private LocationLayerGraphicTable graphicTable;

	public SceneLocationLayerPanel() {
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		SceneLocationLayer target = getTarget();

		transitionSpinner.removeChangeListener(transitionListener);
		hazeAmountSpinner.removeChangeListener(hazeAmountListener);
		if (target != null) {
			// The scene layer is picked from the enclosing Scene's tree, which also opens at that
			// Scene.
			sceneLayerButton.setChoiceRoot(target.getAncestorByType(Scene.class));
			sceneLayerButton.setExpandRoot(target.getAncestorByType(Scene.class));
			sceneLayerButton.setSelected(target.getSceneLayer());
			// The float is widened to a Double so the model keeps Double values, which the
			// listener's cast relies on.
			transitionSpinner.setValue((double)target.getApproachTransition());
			hazeColorButton.setBackground(target.getHazeColor());
			hazeAmountSpinner.setValue(new Double(target.getHazeAmount()));
		}
		transitionSpinner.addChangeListener(transitionListener);
		hazeAmountSpinner.addChangeListener(hazeAmountListener);
		
		// Both tables get the target even when it is null, which clears them.
		graphicTable.setTarget(target);
		childTable.setTarget(target);
	}

	@Override
	protected JComponent getMainArea() {

		sceneLayerButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setSceneLayer((SceneLayer)selection);
				fireTargetModified();
			}
		};
		// Only SceneLayer nodes are selectable, given here as a one-element type set.
		Set<Class<?>> types = new HashSet<Class<?>>();
		types.add(SceneLayer.class);
		sceneLayerButton.setEnabledTypes(types);
		
		// The fraction ranges from 0.0 to 1.0 in steps of 0.05; the text field is four columns
		// wide.
		transitionSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((JSpinner.DefaultEditor)transitionSpinner.getEditor()).getTextField().setColumns(4);
		transitionListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SceneLocationLayer target = getTarget();
				if (target != null) {
					// The cast holds because the model was built from double values; 0.35 is
					// stored as 0.35f.
					target.setApproachTransition(((Double)(transitionSpinner.getValue())).floatValue());
					fireTargetModified();
				}
			}
		};
		
		hazeAmountSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((JSpinner.DefaultEditor)hazeAmountSpinner.getEditor()).getTextField().setColumns(4);
		hazeAmountListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				SceneLocationLayer target = getTarget();
				if (target != null) {
					target.setHazeAmount(((Double)(hazeAmountSpinner.getValue())).floatValue());
					fireTargetModified();
				}
			}
		};
		
		hazeColorButton = new JButton("Choose...");
		hazeColorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is centred on this panel and opens at the layer's current haze
				// colour.
				Color hazeColor = JColorChooser.showDialog(SceneLocationLayerPanel.this, "Haze Color", getTarget().getHazeColor());
				// null means the dialog was cancelled
				if (hazeColor != null) {
					// The button's background shows the haze colour, just as targetSet sets it
					// when loading.
					hazeColorButton.setBackground(hazeColor);
					// Like the other editors, this calls fireTargetModified.
					getTarget().setHazeColor(hazeColor);
					fireTargetModified();
				}
			}
		});
		
		// Rows have Edit and Del button columns and list the layer's graphics in their stored
		// order.
		childTable = new ProjectComponentTable<SceneLocationLayer>(EnumSet.of(ProjectComponentTable.ButtonColumn.Edit, ProjectComponentTable.ButtonColumn.Del), "Graphic", true) {
			@Override
			protected void getRows(SceneLocationLayer target, List<ProjectComponent> tableRows) {
				tableRows.addAll(target.getGraphics());
			}
			@Override
			protected boolean isRowDragable(int row, List<ProjectComponent> tableRows) {
				return true;
			}
			@Override
			protected boolean isRowEditable(int row, List<ProjectComponent> tableRows) {
				// All rows are editable
				return true;
			}
			@Override
			protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows) {
				return true;
			}
			@Override
			protected void insertRow(int row, ProjectComponent component, List<ProjectComponent> tableRows) {
				// A row is inserted by moving the graphic to that index with moveGraphic, so its
				// position in the table becomes its position on the layer.
				getTarget().moveGraphic((LocationLayerGraphic)component, row);
				fireTargetModified();
			}
			@Override
			protected void removeRow(int row, List<ProjectComponent> tableRows) {
				// The row index refers to the row list as last built by getRows.
				getTarget().removeChildComponent(tableRows.get(row));
				fireTargetModified();
			}
		};
		
		graphicTable = new LocationLayerGraphicTable();
		
		// One listener serves both tables and passes on only modifications; their target changes
		// are ignored.
		TargetablePanelListener tableListener = new TargetablePanelListener() {
			@Override
			public void targetModified(TargetablePanel<?> source) {
				fireTargetModified();
			}
			@Override
			public void targetChanged(TargetablePanel<?> source) {
			}
		};
		childTable.addListener(tableListener);
		graphicTable.addListener(tableListener);
		
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Scene Layer:", sceneLayerButton));
		rows.add(new LabeledRow("Front-Side Transition:", transitionSpinner));
		// A 5-pixel gap separates them; the spinner keeps its preferred width at WEST and the
		// colour button fills the rest.
		JPanel hazePanel = new JPanel(new BorderLayout(5, 0));
		hazePanel.add(hazeAmountSpinner, BorderLayout.WEST);
		hazePanel.add(hazeColorButton, BorderLayout.CENTER);
		rows.add(new LabeledRow("Haze:", hazePanel));
		
		// The properties sit at the top with a 10-pixel vertical gap, the child table takes the
		// leftover height, and the graphic table sits at the bottom.
		JPanel result = new JPanel(new BorderLayout(0, 10));
		result.add(new LabeledRowPanel(rows), BorderLayout.NORTH);
		result.add(childTable, BorderLayout.CENTER);
		result.add(graphicTable, BorderLayout.SOUTH);
		return result;
	}

}
