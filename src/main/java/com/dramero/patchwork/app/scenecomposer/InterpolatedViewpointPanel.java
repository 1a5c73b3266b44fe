/*
 * Edits an InterpolatedViewpoint: two location choosers for the from and to SceneLocation, plus a
 * fraction spinner between 0 and 1. Each user edit is written to the target and reported with
 * fireTargetModified. targetSet restricts both choosers to the enclosing Scene and loads the
 * current values into the controls. getMainArea creates the controls that targetSet uses, so it
 * must run first.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class InterpolatedViewpointPanel extends ProjectComponentPanel<InterpolatedViewpoint>
{
	private ChangeListener spinnerListener;
	private TreeChooserButton fromLocationButton;
	private TreeChooserButton toLocationButton;
	private JSpinner fractionSpinner;
	
	
	
	@Override
	protected void targetSet()
	{
		super.targetSet();
		InterpolatedViewpoint location = getTarget();
		// With no target, the scene is null, and the choosers are given a null choice root.
		Scene scene = (location == null ? null :
			location.getAncestorByType(Scene.class));
		fromLocationButton.setChoiceRoot(scene);
		toLocationButton.setChoiceRoot(scene);
		// The listener is detached while setValue loads the stored fraction, so loading a target
		// does not write the value back or fire a modification.
		fractionSpinner.removeChangeListener(spinnerListener);
		if (location != null) {
			fromLocationButton.setSelected(location.getFromLocation());
			toLocationButton.setSelected(location.getToLocation());
			fractionSpinner.setValue(location.getInterpFraction());
		}
		fractionSpinner.addChangeListener(spinnerListener);
	}
	

	@Override
	protected JComponent getMainArea()
	{
		// One set of enabled types is shared by both buttons, so only SceneLocation nodes can be
		// picked.
		Set<Class<?>> types = new HashSet<Class<?>>();
		types.add(SceneLocation.class);
		
		fromLocationButton = new TreeChooserButton() {
		@Override
		protected void selectionChanged(ProjectComponent selection) {
			getTarget().setFromLocation((SceneLocation) selection);
			fireTargetModified();
		}};
		fromLocationButton.setEnabledTypes(types);
		
		toLocationButton = new TreeChooserButton() {
		@Override
		protected void selectionChanged(ProjectComponent selection) {
			getTarget().setToLocation((SceneLocation) selection);
			fireTargetModified();
		}};
		toLocationButton.setEnabledTypes(types);
		
		// Starts at 0.5 with bounds 0.0 to 1.0 and a step of 0.1, so five increments from 0.5
		// reach 1.0.
		fractionSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 1.0, 0.1));
		((JSpinner.DefaultEditor) fractionSpinner.getEditor()).getTextField().setColumns(4);
		spinnerListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			// The cast to Double holds because the model was built from double values.
			getTarget().setInterpFraction((Double) fractionSpinner.getValue());
			fireTargetModified();
		}};
		fractionSpinner.addChangeListener(spinnerListener);
		
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("From Location: ", fromLocationButton, true));
		rows.add(new LabeledRow("To Location: ", toLocationButton, true));
		rows.add(new LabeledRow("Fraction: ", fractionSpinner));
		
		return new LabeledRowPanel("Interpolation", rows);
	}

}
