/*
 * Spinner over double values that reports each value change to the overridable valueChanged hook,
 * except changes made through setDoubleValue.
 */
package com.dramero.patchwork.app.common;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DoubleSpinner extends JSpinner {
	public DoubleSpinner(double init, double min, double max, double step) {
		super(new SpinnerNumberModel(init, min, max, step));
		((DefaultEditor) getEditor()).getTextField().setColumns(4);
		addChangeListener(spinnerListener);
	}
	
	public final void setDoubleValue(double value) {
		// The listener is detached around setValue, so this programmatic update does not reach
		// valueChanged.
		this.removeChangeListener(spinnerListener);
		this.setValue(value);
		this.addChangeListener(spinnerListener);
	}
	
	protected void valueChanged(double value) {}
	
	/**
	 * Field initializers run before the rest of the constructor body, so this is already set when
	 * the constructor registers it.
	 */
	private ChangeListener spinnerListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			valueChanged((Double)getValue());
		}
	};
}
