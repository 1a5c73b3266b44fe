package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Shows a row and a column spinner side by side, and subclasses react to user edits through
 * valueChanged. The allowed range comes from getRangeMin and getRangeMax, 0 to 2 unless
 * overridden, and setValue loads new coordinates without triggering valueChanged.
 */
public abstract class GridCoordsPanel extends JPanel {

  private JSpinner rowSpinner;
  private JSpinner colSpinner;
  private ChangeListener spinnerListener;

  public GridCoordsPanel() {
    super(new GridLayout(1, 2, 5, 5));

    // the listener must exist before the spinners are made, since makeSpinner attaches it
    spinnerListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        valueChanged();
      }
    };

    rowSpinner = makeSpinner();
    colSpinner = makeSpinner();

    add(rowSpinner);
    add(colSpinner);
  }

  public void setValue(GridCoords value) {
    // A null value sets both spinners to 0.
    setSpinner(rowSpinner, value == null ? 0 : value.getRow());
    setSpinner(colSpinner, value == null ? 0 : value.getCol());
  }

  public GridCoords getValue() {
    GridCoords result = new GridCoords((Integer) rowSpinner.getValue(), (Integer) colSpinner.getValue());
    return result;
  }

  public void setEnabled(boolean enabled) {
    rowSpinner.setEnabled(enabled);
    colSpinner.setEnabled(enabled);
  }

  protected abstract void valueChanged();

  /**
   * This is called from makeSpinner while the constructor runs, so an override cannot rely on
   * fields of the subclass, which are not yet set.
   */
  protected int getRangeMin() {
    return 0;
  }

  protected int getRangeMax() {
    return 2;
  }

  private JSpinner makeSpinner() {
    // Each spinner starts at the range minimum and steps by 1; with the default range it offers 0,
    // 1 and 2.
    JSpinner result = new JSpinner(new SpinnerNumberModel(getRangeMin(), getRangeMin(), getRangeMax(), 1));
    ((JSpinner.DefaultEditor) result.getEditor()).getTextField().setColumns(4);
    result.addChangeListener(spinnerListener);
    return result;
  }

  private void setSpinner(JSpinner spinner, int value) {
    // The listener is detached around the set so that programmatic updates do not reach
    // valueChanged.
    spinner.removeChangeListener(spinnerListener);
    spinner.setValue(value);
    spinner.addChangeListener(spinnerListener);
  }
}
