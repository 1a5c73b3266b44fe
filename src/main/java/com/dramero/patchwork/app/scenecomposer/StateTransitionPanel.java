/*
 * Edits a StateTransition through a form of labelled rows: a tree chooser for the destination
 * state, a predicate operator combo with a formula field, and two checkboxes. getMainArea builds
 * the widgets and their listeners once. targetSet then loads the current target into them while
 * the action listeners are detached, so filling the form does not write back into the target. Each
 * user edit writes one property on the target and then calls fireTargetModified. The formula row
 * is enabled only while the combo shows the FORMULA operator, and updateEnabling keeps the two in
 * step.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate.Operator;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class StateTransitionPanel extends ProjectComponentPanel<StateTransition>
{
    /**
     * Picks the destination state. Only SceneLayerState nodes under the target's enclosing
     * SceneLayer can be chosen.
     */
    private TreeChooserButton     destinationButton;
    private JComboBox<Operator>   operatorCombo;
    private ActionListener        operatorComboListener;
    
    private LabeledRow            formulaRow;
    private JTextField            operatorFormulaField;
    private FormulaFieldListener  formulaFieldListener;
    
    private JCheckBox             unstackedOnlyCheckBox;
    private ActionListener        unstackedOnlyListener;
    
    private JCheckBox             bidirectionalCheckBox;
    private ActionListener        bidirectionalListener;

    @Override
    protected JComponent getMainArea()
    {
        destinationButton = new TreeChooserButton ()
        {
            @Override
            protected void selectionChanged (ProjectComponent selection)
            {
                // The selection is null when the dialog is confirmed with nothing selected. The
                // cast then passes null, which clears the destination.
                getTarget ().setDestinationState ((SceneLayerState) selection);
                fireTargetModified ();
            }   
        };
        destinationButton.setEnabledType (SceneLayerState.class);
                
        operatorCombo = new JComboBox<Operator> (Operator.values ());
        operatorComboListener = new ActionListener ()
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                StateTransition target = getTarget ();
                if (target != null)
                {
                    target.setPredicateOperator ((Operator) operatorCombo.getSelectedItem ());
                    // Enabling follows the new operator, so picking FORMULA unlocks the formula
                    // row and picking any other operator locks it.
                    updateEnabling ();
                    fireTargetModified ();
                }
            }
        };
        
        
        operatorFormulaField = new JTextField (20);
        formulaFieldListener = new FormulaFieldListener ();
        // The focus listener is registered once, here, so leaving the field commits its text.
        // Pressing Enter commits through the action listener that targetSet adds.
        operatorFormulaField.addFocusListener (formulaFieldListener);
        
        unstackedOnlyCheckBox = new JCheckBox ();
        unstackedOnlyListener = new ActionListener ()
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                StateTransition target = getTarget ();
                if (target != null)
                {
                    target.setUnstackedOnly (unstackedOnlyCheckBox.isSelected ());
                    fireTargetModified ();
                }
            }
        };
        
        bidirectionalCheckBox = new JCheckBox ();
        bidirectionalListener = new ActionListener ()
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                StateTransition target = getTarget ();
                if (target != null)
                {
                    target.setBidirectional (bidirectionalCheckBox.isSelected ());
                    fireTargetModified ();
                }
            }
        };

        
        List<LabeledRow> rows = new ArrayList<LabeledRow> ();

        rows.add (new LabeledRow ("Destination:", destinationButton, true));

        rows.add (new LabeledRow ("Predicate Rule:", operatorCombo));
        formulaRow = new LabeledRow ("Predicate Formula:", operatorFormulaField, true);
        // The row starts disabled. updateEnabling turns it on once the operator is FORMULA.
        formulaRow.setEnabled (false);
        rows.add (formulaRow);
        
        rows.add (new LabeledRow ("Bidirectional:", bidirectionalCheckBox));
        rows.add (new LabeledRow ("Unstacked Only:", unstackedOnlyCheckBox));
        
        return new LabeledRowPanel (rows);
    }
    
    @Override
    protected void targetSet()
    {
        super.targetSet ();
        
        StateTransition target = getTarget ();
        
        //uninstall listeners that might change the predicate.
        operatorCombo           .removeActionListener   (operatorComboListener);
        operatorFormulaField    .removeActionListener   (formulaFieldListener);
        unstackedOnlyCheckBox   .removeActionListener   (unstackedOnlyListener);
        bidirectionalCheckBox   .removeActionListener   (bidirectionalListener);
        
        if (target != null)
        {
            // The chooser is rooted at the SceneLayer containing this transition, so only that
            // layer's states are offered. A null target gives a null root, which disables the
            // button.
            destinationButton       .setChoiceRoot      (target.getAncestorByType (SceneLayer.class));
            destinationButton       .setExpandRoot      (target.getAncestorByType (SceneLayer.class));
            destinationButton       .setSelected        (target.getDestinationState ());
            
            unstackedOnlyCheckBox   .setSelected        (target.isUnstackedOnly ());
            bidirectionalCheckBox   .setSelected        (target.isBidirectional ());
            
            // The combo listener is detached at this point, so selecting the stored operator does
            // not call setPredicateOperator or fireTargetModified.
            operatorCombo           .setSelectedItem    (target.getPredicateOperator ());
            operatorFormulaField    .setText            (target.getPredicateFormula ());
        }
        else
        {
            destinationButton       .setChoiceRoot      (null);
            destinationButton       .setExpandRoot      (null);
            destinationButton       .setSelected        (null);

            unstackedOnlyCheckBox   .setSelected        (false);
            bidirectionalCheckBox   .setSelected        (false);
            
            operatorFormulaField    .setText            (null);
        }
        
        operatorCombo           .addActionListener      (operatorComboListener);
        operatorFormulaField    .addActionListener      (formulaFieldListener);
        unstackedOnlyCheckBox   .addActionListener      (unstackedOnlyListener);
        bidirectionalCheckBox   .addActionListener      (bidirectionalListener);

        // This call is needed because the combo's selection changed above without its listener
        // running.
        updateEnabling ();
    }
    
    /**
     * Commits the field text as the predicate formula. Whitespace-only text, such as three spaces,
     * is stored as null rather than blank. Both Enter and focus loss call this, so one edit can be
     * committed twice.
     */
    private void onFormulaChanged ()
    {
        StateTransition target = getTarget ();
        
        if (target != null)
        {
            String text = operatorFormulaField.getText ();
            if (text != null && text.trim ().isEmpty ()) text = null;
            
            target.setPredicateFormula (text);
                
            fireTargetModified ();
        }
    }
    
    private void updateEnabling ()
    {
        formulaRow.setEnabled (operatorCombo.getSelectedItem () == Operator.FORMULA);
    }
    
    /**
     * Handles both triggers of a formula commit. Gaining focus does nothing.
     */
    private class FormulaFieldListener implements ActionListener, FocusListener
    {
        @Override
        public void focusGained (FocusEvent e)
        {
        }
        @Override
        public void focusLost (FocusEvent e)
        {
            onFormulaChanged ();
        }
        @Override
        public void actionPerformed (ActionEvent e)
        {
            onFormulaChanged ();
        }
    }
}
