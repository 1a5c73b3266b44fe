/*
 * A button that opens a modal OK/Cancel dialog holding a project component tree. It reports the
 * pick to the subclass through selectionChanged, or calls canceled if the dialog is not confirmed.
 * The owner sets a choice root, which is the only tree root shown; setChoiceRoot(null) disables
 * the button. The owner may also set a node to expand and the allowed types, which both filter the
 * tree and validate the pick. When built with neither icon nor text, the button labels itself with
 * the current selection.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.tree.ProjectComponentTree;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public abstract class TreeChooserButton extends JButton
{
    /**
     * True only when the button is constructed with no icon and no text. Only then does
     * setSelected change the label.
     */
    private final boolean showSelected;
    private ProjectComponent    choiceRoot;
    private ProjectComponent    expandRoot;
    private ProjectComponent    selected;
    private Set<Class<?>>       enabledTypes;
    
    public TreeChooserButton ()
    {
        this (null, null);
    }
    
    public TreeChooserButton (Icon icon)
    {
        this (icon, null);
    }
    
    public TreeChooserButton (Icon icon, String text)
    {
        super (text, icon);
        showSelected = icon == null && text == null;
        setHorizontalAlignment (SwingConstants.LEFT);
        
        addActionListener (new ActionListener ()
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                onPress ();
            }
        });
            
        // Sets the initial label, which is "Choose..." when showSelected is on.
        setSelected (null);
    }
    
    public void setEnabledTypes (Set<Class<?>> enabledTypes)
    {
        // Keeps the passed set itself, while the other overloads build a new set. A null set
        // allows every type.
        this.enabledTypes = enabledTypes;
    }
    
    public void setEnabledType (Class<?> enabledType)
    {
        this.enabledTypes = new HashSet<Class<?>> ();
        this.enabledTypes.add (enabledType);
    }
    
    public void setEnabledTypes (Class<?> ...enabledType)
    {
        this.enabledTypes = new HashSet<Class<?>> ();
        for (Class<?> type : enabledType) this.enabledTypes.add (type);
    }
    
    public void setChoiceRoot (ProjectComponent choiceRoot)
    {
        this.choiceRoot = choiceRoot;
        updateEnabling ();
    }
    
    public void setExpandRoot (ProjectComponent expandRoot)
    {
        this.expandRoot = expandRoot;
    }
    
    public void setSelected (ProjectComponent selected)
    {
        this.selected = selected;
        
        if (this.showSelected)
        {
            setIcon (selected == null ? null : selected.getIcon ());
            setText (selected == null ? "Choose..." : selected.getID ());
        }
    }
    
    public ProjectComponent getSelected ()
    {
        return selected;
    }
    
    protected abstract void selectionChanged (ProjectComponent selection);
    
    protected void canceled ()
    {
        //nothing, subclasses can override.
    }
    
    private void onPress ()
    {
        // A new tree is built on each press, so tree state does not carry over between dialogs.
        // Without a choice root, the tree gets no roots.
        ProjectComponentTree chooserTree = new ProjectComponentTree (false);
        
        if (this.choiceRoot != null)
        {
            chooserTree.setRoots (Collections.singleton (this.choiceRoot));
            if (expandRoot != null) chooserTree.expandPath (expandRoot);
            else chooserTree.expandPath (this.choiceRoot);
            
            if (selected != null) chooserTree.setSingleSelection (selected);
        }
        
        chooserTree.setEnabledTypes (this.enabledTypes);
        
        JScrollPane scroller = new JScrollPane (chooserTree);
        scroller.setPreferredSize (new Dimension (300, 400));
        int paneResult = JOptionPane.showConfirmDialog (this, scroller, "Choose", JOptionPane.OK_CANCEL_OPTION);
        
        if (paneResult == JOptionPane.OK_OPTION)
        {
            ProjectComponent selection = chooserTree.getSingleSelection ();
            
            if (selection == null)
            {
                // Confirming with nothing selected clears the selection and notifies with null.
                setSelected (null);
                selectionChanged (null);
            }
            else if (isValidSelection (selection))
            {
                // Reached only for allowed types. A disallowed pick is ignored: neither
                // selectionChanged nor canceled runs.
                setSelected (selection);
                selectionChanged (selection);
            }
        }
        else
        {
            // Any result other than OK, including closing the dialog, counts as cancel.
            canceled ();
        }
    }
    
    /**
     * Accepts the selection when its class is one of the enabled types or a subclass of one. With
     * no types set, anything passes.
     */
    private boolean isValidSelection (ProjectComponent selection)
    {
        if (this.enabledTypes == null) return true;
        
        for (Class<?> type : this.enabledTypes) if (type.isAssignableFrom (selection.getClass ())) return true;
        
        return false;
    }
    
    private void updateEnabling ()
    {
        setEnabled (this.choiceRoot != null);
    }
}
