/*
 * Abstract panel for choosing a COLLADA file, a node ID in it and a start frame for importing
 * keyframes. Subclasses supply the shown values through the abstract getters and receive user
 * edits through the matching changed callbacks. Whenever the code sets a control's value itself,
 * that control's listener is detached first, so a refresh is not reported back as a user edit. The
 * filename listener is attached only inside update, so filename edits are reported only after
 * update has run at least once.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ImportKeyframesPanel extends LabeledRowPanel
{
	private ColladaFileComboBox filenameCombo = new ColladaFileComboBox();
	private JComboBox nodeNameCombo = new JComboBox();
	private LabeledRow nodeNameRow;
	private ActionListener nodeNameComboListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
		animationNodeNameChanged((String) nodeNameCombo.getSelectedItem());
	}};
	private JSpinner startFrameSpinner = makeSpinner();
	private ChangeListener spinnerListener = new ChangeListener() {
	public void stateChanged(ChangeEvent e) {
		startFrameChanged((Integer) startFrameSpinner.getValue());
	}};
	
	
	/**
	 * The constructor calls updateNodeIDCombo, so subclass overrides of the abstract getters run
	 * here, before the subclass's own fields have been initialized.
	 */
	public ImportKeyframesPanel()
	{
		super("Import COLLADA keyframes");
		List<LabeledRow> colladaRows = new ArrayList<LabeledRow>();
		colladaRows.add(new LabeledRow("Input Filename:", filenameCombo, true));
		nodeNameRow = new LabeledRow("Node ID:", nodeNameCombo, true);
		colladaRows.add(nodeNameRow);
		colladaRows.add(new LabeledRow("Start Frame:", startFrameSpinner));
		setRows(colladaRows);

		updateNodeIDCombo();
	}
	
	public void update()
	{
		// Detached while the combo is reloaded, so setSelectedItem does not call filenameChanged
		// with the value just read from getFilename.
		filenameCombo.removeActionListener(filenameComboListener);
		filenameCombo.setColladaParentDir(getColladaParentDir());
		filenameCombo.setSelectedItem(getFilename());
		setSpinner(startFrameSpinner, getStartFrame());
		updateNodeIDCombo();
		filenameCombo.addActionListener(filenameComboListener);
	}
	
	protected abstract File getColladaParentDir();
	protected abstract String getFilename();
	protected abstract String getAnimationNodeName();
	protected abstract List<String> getAnimationNodeNames();
	protected abstract void filenameChanged(String filename);
	protected abstract void animationNodeNameChanged(String nodeName);
	protected abstract int getStartFrame();
	protected abstract void startFrameChanged(int startFrame);
	
	
	/**
	 * Declared after the constructor, but as a field initializer it is assigned before the
	 * constructor body runs.
	 */
	private ActionListener filenameComboListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
		filenameChanged((String) filenameCombo.getSelectedItem());
		// The node list is rebuilt after the new filename has been reported, so it reflects
		// whatever getAnimationNodeNames returns for that file.
		updateNodeIDCombo();
	}};

	private void updateNodeIDCombo()
	{
		nodeNameCombo.removeActionListener(nodeNameComboListener);
		ComboBoxModel model = new DefaultComboBoxModel<Object>();
		nodeNameRow.setEnabled(false);
		List<String> nodeIDs = getAnimationNodeNames();
		// A leading null entry provides a blank choice for no node. This inserts into the list
		// returned by getAnimationNodeNames, so that list must be modifiable.
		nodeIDs.add(0, null);
		model = new DefaultComboBoxModel<Object>(nodeIDs.toArray());
		nodeNameRow.setEnabled(!nodeIDs.isEmpty());
		nodeNameCombo.setModel(model);
		// The selection is set while the listener is detached, so loading it does not call
		// animationNodeNameChanged.
		nodeNameCombo.setSelectedItem(getAnimationNodeName());
		nodeNameCombo.addActionListener(nodeNameComboListener);
	}
	
	private JSpinner makeSpinner()
	{
		// Start frames range from 0 to 1000 in steps of 1, beginning at 0.
		final int min = 0, max = 1000, intervals = 1;
		JSpinner result = new JSpinner(new SpinnerNumberModel(min, min, max, intervals));
		((JSpinner.DefaultEditor) result.getEditor()).getTextField().setColumns(4);
		result.addChangeListener(spinnerListener);
		return result;
	}
	
	private void setSpinner(JSpinner spinner, int value)
	{
		spinner.removeChangeListener(spinnerListener);
		spinner.setValue(value);
		spinner.addChangeListener(spinnerListener);
	}

}
