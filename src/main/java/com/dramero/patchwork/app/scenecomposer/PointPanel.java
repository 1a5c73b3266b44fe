/*
 * Edits a Point as two integer spinners, x and y, which share the bounds a subclass supplies
 * through getRange(). A user change to either spinner calls the subclass's valueChanged().
 * setValue() loads values silently by detaching the shared listener around each update.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.util.Collection.Range;

import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class PointPanel extends JPanel
{
	private JSpinner xSpinner;
	private JSpinner ySpinner;
	private ChangeListener spinnerListener;

	public PointPanel()
	{
		// getRange() is called during construction via makeSpinner(), so a subclass must be able
		// to answer it before its own fields are initialised.
		super(new GridLayout(1, 2, 5, 5));
		// The listener must exist before the spinners register it
		spinnerListener = new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				valueChanged();
			}};
		xSpinner = makeSpinner();
		ySpinner = makeSpinner();

			add(xSpinner);
			add(ySpinner);
	}

	public void setValue(Point value)
	{
		Range<Integer> range = getRange();
		int min = range.getMin();
		// A null point sets both spinners to the range minimum.
		setSpinner(xSpinner, (value == null)?min:value.x);
		setSpinner(ySpinner,  (value == null)?min:value.y);
	}

	public Point getValue()
	{
		// Builds a new Point on each call from the spinners' current values.
		Point result = new Point();
		result.x = (Integer)xSpinner.getValue();
		result.y = (Integer)ySpinner.getValue();
		return result;
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		xSpinner.setEnabled(enabled);
		ySpinner.setEnabled(enabled);
	}

	protected abstract Range<Integer> getRange();
	protected abstract void valueChanged();

	private JSpinner makeSpinner()
	{
		Range<Integer> range = getRange();
		int min = range.getMin();
		int max = range.getMax();
		JSpinner result = new JSpinner(new SpinnerNumberModel(min,min,max,1));
		((JSpinner.DefaultEditor)result.getEditor()).getTextField().setColumns(4);
		result.addChangeListener(spinnerListener);
		return result;
	}

	// Sets a spinner without notifying valueChanged()
	private void setSpinner(JSpinner spinner, int value)
	{
		spinner.removeChangeListener(spinnerListener);
		spinner.setValue(value);
		spinner.addChangeListener(spinnerListener);
	}
}
