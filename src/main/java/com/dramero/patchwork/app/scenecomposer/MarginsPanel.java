/*
 * Shows a render region as four margins around a unit rectangle and converts the margins back into
 * a region. Subclasses learn of edits through marginsChanged and of Clear presses through
 * marginsCleared. setMarginsRegion loads values with the shared spinner listener detached, so
 * loading does not call marginsChanged. getMarginsRegion rebuilds the rectangle from the current
 * spinner values.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class MarginsPanel extends JPanel {
	private JSpinner leftMarginSpinner;
	private JSpinner rightMarginSpinner;
	private JSpinner topMarginSpinner;
	private JSpinner bottomMarginSpinner;
		
	/**
	 * Shared by all four spinners; every edit to any margin calls marginsChanged.
	 */
	private ChangeListener spinnerListener;
	
	public MarginsPanel() {
		this("Margins");
	}
	
	public MarginsPanel(String title) {
		super(new BorderLayout(5, 5));
		
		// the listener must exist before makeSpinner() attaches it
		spinnerListener = new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) { marginsChanged(); }
		};
		leftMarginSpinner = makeSpinner();
		rightMarginSpinner = makeSpinner();
		topMarginSpinner = makeSpinner();
		bottomMarginSpinner = makeSpinner();
		
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { marginsCleared(); } });
		
		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		
		JPanel hMarginPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		hMarginPanel.add(leftMarginSpinner);
		hMarginPanel.add(rightMarginSpinner);
		rows.add(new LabeledRow("Margin (left/right):", hMarginPanel, true));
		
		JPanel vMarginPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		vMarginPanel.add(topMarginSpinner);
		vMarginPanel.add(bottomMarginSpinner);
		rows.add(new LabeledRow("Margin (top/bottom):", vMarginPanel, true));
		
		add(new LabeledRowPanel(rows), BorderLayout.CENTER);
		
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(clearButton, BorderLayout.EAST);
		add(southPanel, BorderLayout.SOUTH);
		
		// A null title leaves the panel without a border.
		if (title != null) {
			Border titleBorder = BorderFactory.createTitledBorder(title);
			Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
			setBorder(BorderFactory.createCompoundBorder(titleBorder, emptyBorder));
		}
	}
	
	/**
	 * Example: x=-0.1, y=-0.2, w=1.3, h=1.5 gives left 0.1, top 0.2, right -0.1+1.3-1=0.2 and
	 * bottom -0.2+1.5-1=0.3.
	 */
	public void setMarginsRegion(Rectangle4d renderRegion) {
		setSpinner(leftMarginSpinner, -renderRegion.getX());
		setSpinner(topMarginSpinner, -renderRegion.getY());
		setSpinner(rightMarginSpinner, renderRegion.getX() + renderRegion.getWidth() - 1.0);
		setSpinner(bottomMarginSpinner, renderRegion.getY() + renderRegion.getHeight() - 1.0);
	}
	
	/**
	 * Inverse of setMarginsRegion. Example: left 0.1 and right 0.2 give x=-0.1 and
	 * w=1+0.2-(-0.1)=1.3.
	 */
	public Rectangle4d getMarginsRegion() {
		double x = -(Double) leftMarginSpinner.getValue();
		double y = -(Double) topMarginSpinner.getValue();
		double w = 1.0 + (Double) rightMarginSpinner.getValue() - x;
		double h = 1.0 + (Double) bottomMarginSpinner.getValue() - y;
		return new Rectangle4d(x, y, w, h);
	}
	
	/**
	 * Enables or disables the four spinners along with the panel itself.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		leftMarginSpinner.setEnabled(enabled);
		rightMarginSpinner.setEnabled(enabled);
		topMarginSpinner.setEnabled(enabled);
		bottomMarginSpinner.setEnabled(enabled);
	}
	
	protected abstract void marginsChanged();
	protected abstract void marginsCleared();
	
	private JSpinner makeSpinner() {
		// Margins may be negative, which moves an edge inside the unit rectangle; the range is
		// -5.0 to 5.0 in steps of 0.05.
		JSpinner result = new JSpinner(new SpinnerNumberModel(0.0, -5.0, 5.0, 0.05));
		((DefaultEditor) result.getEditor()).getTextField().setColumns(4);
		result.addChangeListener(spinnerListener);
		return result;
	}
	
	private void setSpinner(JSpinner spinner, double value) {
		// Detached so a value loaded by setMarginsRegion does not call marginsChanged, which would
		// happen once for each of the four spinners.
		spinner.removeChangeListener(spinnerListener);
		spinner.setValue(value);
		spinner.addChangeListener(spinnerListener);
	}
}
