/*
 * Edits the output size of a LayeredImage target through two spinners and a Clear button. A
 * spinner edit writes a new Dimension built from both spinners to the target and fires a
 * modification event. Clear stores a null size and then copies whatever size the target now
 * reports back into the spinners, and setting a target refreshes them the same way. Code-driven
 * spinner updates go through setSpinner, so they do not feed back into the target.
 */
package com.dramero.patchwork.app.layeredimage;

import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel displaying the settings of a layered image
 */
@SuppressWarnings("serial")
public class OutputSettingsPanel extends TargetablePanel<LayeredImage>
{
    private JSpinner widthSpinner = makeSpinner();
    private JSpinner heightSpinner = makeSpinner();
    private ChangeListener spinnerListener = new ChangeListener() { public void stateChanged(ChangeEvent e) { onSizeChange(); } };
    private JButton clearButton = new JButton("Clear");
    
    public OutputSettingsPanel()
    {
        super(new BorderLayout(5, 0));
        clearButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { onSizeClear(); } });
        List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
        {
            JPanel sizePanel = new JPanel();
            sizePanel.add(widthSpinner);
            sizePanel.add(heightSpinner);
            sizePanel.add(clearButton);
            rows.add(new LabeledRowPanel.LabeledRow("Output Size (Width/Height)", sizePanel));
        }
        add(new LabeledRowPanel(rows), BorderLayout.CENTER);
    }
    
    @Override
    protected void targetSet()
    {
        updateSpinners();
    }
    
    private JSpinner makeSpinner()
    {
        // Values run from 1 to 10000 in steps of 5, starting at 100; the text field is widened to
        // five columns so the largest value fits.
        JSpinner result = new JSpinner(new SpinnerNumberModel(100, 1, 10000, 5));
        ((JSpinner.DefaultEditor)result.getEditor()).getTextField().setColumns(5);
        result.addChangeListener(spinnerListener);
        return result;
    }
    
    private void setSpinner(JSpinner spinner, int value)
    {
        // The listener is detached while the value is set, so copying the target's size into the
        // spinner does not call onSizeChange and write the same size back with an extra
        // modification event.
        spinner.removeChangeListener(spinnerListener);
        spinner.setValue(value);
        spinner.addChangeListener(spinnerListener);
    }
    
    private void onSizeChange()
    {
        LayeredImage target = getTarget();
        if (target != null)
        {
            // Both spinners are read together, so changing only the width to 640 while the height
            // shows 480 stores 640x480.
            Dimension size = new Dimension((Integer)widthSpinner.getValue(), (Integer)heightSpinner.getValue());
            target.setOutputSize(size);
            fireTargetModified();
        }
    }
    
    private void onSizeClear()
    {
        LayeredImage target = getTarget();
        if (target != null)
        {
            target.setOutputSize(null);
            // Refreshes the spinners from the size the target reports once the null is stored,
            // instead of leaving the last edited values on screen.
            updateSpinners();
            fireTargetModified();
        }
    }
    
    private void updateSpinners()
    {
        LayeredImage target = getTarget();
        if (target != null)
        {
            Dimension outputSize = target.getOutputSize();
            setSpinner(widthSpinner, outputSize.width);
            setSpinner(heightSpinner, outputSize.height);
        }
    }
}
