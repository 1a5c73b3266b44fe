/*
 * Base editor for a project component: a white header with its icon and an editable ID field sits
 * above a body supplied by the subclass. Setting a target refreshes the icon and ID; the ID is
 * committed on Enter or when the field loses focus, and only after a sibling-uniqueness check.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Custom panel for display a project component. */
public abstract class ProjectComponentPanel<T extends ProjectComponent> extends TargetablePanel<T> {
	
	/** Create the panel. */
	public ProjectComponentPanel() {
		this(true);
	}
	
	/** Create the panel. */
	public ProjectComponentPanel(boolean showHeaderLabel) {
		
		super(new BorderLayout(5, 5));
		idField.addFocusListener(idFieldListener);
		
		JPanel headerPanel = new JPanel(new BorderLayout(5, 5));
		headerPanel.setBackground(Color.WHITE);
		headerPanel.setOpaque(true);
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK),
			BorderFactory.createMatteBorder(5, 5, 5, 5, Color.WHITE)
		));
		headerPanel.add(iconLabel, BorderLayout.WEST);
		headerPanel.add(idField, BorderLayout.CENTER);
		// getMainArea is called while this constructor runs, before the subclass's field
		// initialisers and constructor body, so an implementation can only use state it creates
		// itself.
		JComponent mainArea = getMainArea();
		
		// Without the header, the built header panel is simply not added and the body gets no
		// 5-pixel padding.
		if(showHeaderLabel) {
			mainArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			add(headerPanel, BorderLayout.NORTH);
		}
		add(mainArea, BorderLayout.CENTER);
		
	}
	
	/** Override this to provide a component for the body of the panel. */
	protected abstract JComponent getMainArea();
	
	/** Update components after selecting a target. */
	@Override
	protected void targetSet() {
		ProjectComponent component = getTarget();
		iconLabel.setIcon(component == null ? null : component.getIcon());
		updateIDFromTarget();
	}
	
	/** Respond to ID changes by modifying the target component. */
	private void onIDChange() {
		ProjectComponent target = getTarget();
		String newID = idField.getText().trim();
		// Text is trimmed first, so " door " against an existing ID "door" counts as no change and
		// fires nothing.
		if(CompareUtilities.equals(newID, target.getID())) {
			return;
		}
		// A clash leaves both the ID and the field's text as they are, so the same check repeats
		// on the next Enter or focus loss.
		if(!target.isUniqueSiblingID(newID)) {
			JOptionPane.showMessageDialog(this, "ID already in use: \"" + newID + "\"");
			return;
		}
		target.setID(newID);
		fireTargetModified();
	}
	
	/** Update component states based on an ID change. */
	private void updateIDFromTarget() {
		ProjectComponent target = getTarget();
		// Remove-then-add keeps a single action registration however often a target is set; the
		// focus listener is added once, in the constructor.
		idField.removeActionListener(idFieldListener);
		idField.setText(target == null ? null : target.getID());
		idField.addActionListener(idFieldListener);
		idField.setEnabled(target != null);
	}
	
	private class IDFieldListener implements ActionListener, FocusListener {
		@Override public void focusGained(FocusEvent e) {}
		@Override public void focusLost(FocusEvent e) {
			onIDChange();
		}
		@Override public void actionPerformed(ActionEvent e) {
			onIDChange();
		}
	}
	private final IDFieldListener idFieldListener = new IDFieldListener();
	private final JLabel iconLabel = new JLabel();
	private final JTextField idField = new JTextField();
	
}
