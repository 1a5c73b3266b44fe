/*
 * Edits a three-component double tuple with three spinners side by side and reports user edits
 * through the subclass's valueChanged. setValue fills the spinners with the change listener
 * detached, so loading a value does not fire valueChanged. getValue copies the spinner values into
 * a tuple that the caller supplies.
 */
package com.dramero.patchwork.app.scenecomposer;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Tuple3d;

public abstract class Tuple3dPanel extends JPanel
{
    private JSpinner xSpinner;
    private JSpinner ySpinner;
    private JSpinner zSpinner; 
    private ChangeListener spinnerListener;
    
    public Tuple3dPanel ()
    {
        super (new GridLayout (1, 3, 5, 5));
    
        // the listener must exist before makeSpinner registers it
        spinnerListener = new ChangeListener ()
        {
            @Override
            public void stateChanged (ChangeEvent e)
            {
                valueChanged ();
            }
        };
        
        xSpinner = makeSpinner ();
        ySpinner = makeSpinner ();
        zSpinner = makeSpinner ();
        
        add (xSpinner);
        add (ySpinner);
        add (zSpinner);
    }
    
    public void setValue (Tuple3d value)
    {
        // A null value shows 0, 0, 0.
        setSpinner (xSpinner, value == null ? 0.0 : value.getX ());
        setSpinner (ySpinner, value == null ? 0.0 : value.getY ());
        setSpinner (zSpinner, value == null ? 0.0 : value.getZ ());
    }
    
    /**
     * Writes into result and returns it, for example a Point3d or Vector3d. The Double casts hold
     * because each model is built with double values and setSpinner stores boxed doubles.
     */
    public <T extends Tuple3d> T getValue (T result)
    {
        result.setX ((Double) xSpinner.getValue ());
        result.setY ((Double) ySpinner.getValue ());
        result.setZ ((Double) zSpinner.getValue ());
        return result;
    }
    
    /**
     * Toggles only the three spinners.
     */
    @Override
    public void setEnabled (boolean enabled)
    {
        xSpinner.setEnabled (enabled);
        ySpinner.setEnabled (enabled);
        zSpinner.setEnabled (enabled);
    }
    
    protected abstract void valueChanged ();
    
    private JSpinner makeSpinner ()
    {
        // Allows values from -100000 to 100000 in steps of 0.1, starting at 0.
        JSpinner result = new JSpinner (new SpinnerNumberModel (0.0, -100000.0, 100000.0, 0.1));
        ((JSpinner.DefaultEditor) result.getEditor ()).getTextField ().setColumns (5);
        result.addChangeListener (spinnerListener);
        return result;
    }
    
    private void setSpinner (JSpinner spinner, double value)
    {
        // The listener is detached during the set, so only user edits reach valueChanged.
        spinner.removeChangeListener (spinnerListener);
        spinner.setValue (value);
        spinner.addChangeListener (spinnerListener);
    }
}
