package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Reusable panel for displaying a list of components with the given context. */
public abstract class ProjectComponentList<T extends ProjectComponent> extends JPanel {
	
	/** Create the panel. */
	public ProjectComponentList(String title, Class<T> type, int generations, boolean mutable) {
		super(new BorderLayout());
		this.mutable = mutable;
		
		// Fixed cell height lets the list skip measuring each cell through the renderer.
		list = new JList();
		list.setVisibleRowCount(4);
		list.setCellRenderer(new StateListCellRenderer(generations));
		list.setFixedCellHeight(20);
		
		stateListListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Selection is read before updateButtons and the callback so both see the same
				// state.
				List<T> selected = getSelection();
				updateButtons();
				selectionChanged(selected);
			}
		};
		
		stateListModel = new DefaultListModel<>();
		list.setModel(stateListModel);
		JScrollPane scroller = new JScrollPane(list);
		add(scroller, BorderLayout.CENTER);
		
		if(mutable) {
			add(makeButtonPanel(type), BorderLayout.SOUTH);
		}
		
		Border titleBorder = BorderFactory.createTitledBorder(title);
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		Border outerBorder = BorderFactory.createCompoundBorder(titleBorder, emptyBorder);
		setBorder(outerBorder);
		
		updateButtons();
	}
	
	/** Remove all items from the list. */
	public void clear() {
		// Every programmatic change detaches the selection listener so selectionChanged fires only
		// for user actions.
		list.getSelectionModel().removeListSelectionListener(stateListListener);
		stateListModel.clear();
		list.getSelectionModel().addListSelectionListener(stateListListener);
	}
	
	/** Update the list with the most recent set of components. */
	public void update() {
		list.getSelectionModel().removeListSelectionListener(stateListListener);
		stateListModel.clear();
		List<T> contents = getContents();
		if(contents != null) {
			for(ProjectComponent component : contents) {
				stateListModel.addElement(component);
			}
		}
		list.getSelectionModel().addListSelectionListener(stateListListener);
		// Clearing the model drops the selection without notifying, so the delete button is
		// refreshed here by hand.
		updateButtons();
	}
	
	/** Change which components are selected in the list, unchanging the list contents. */
	public void setSelection(List<T> selected) {
		list.getSelectionModel().removeListSelectionListener(stateListListener);
		list.getSelectionModel().clearSelection();
		// Select according to the provided list.
		for(ProjectComponent selectedComponent : selected) {
			// Components not present in the list are skipped silently.
			int index = stateListModel.indexOf(selectedComponent);
			if(index >= 0) {
				list.getSelectionModel().addSelectionInterval(index, index);
			}
		}
		list.getSelectionModel().addListSelectionListener(stateListListener);
	}
	
	/** Change the contents of the list and choose which are selected. */
	public void setContents(List<T> contents, List<T> selected) {
		list.getSelectionModel().removeListSelectionListener(stateListListener);
		stateListModel.clear();
		for(ProjectComponent component : contents) {
			stateListModel.addElement(component);
		}
		list.getSelectionModel().clearSelection();
		// Select according to the provided list.
		for(ProjectComponent selectedComponent : selected) {
			int index = stateListModel.indexOf(selectedComponent);
			if(index >= 0) {
				list.getSelectionModel().addSelectionInterval(index, index);
			}
		}
		list.getSelectionModel().addListSelectionListener(stateListListener);
	}
	
	/** Set the root component from which "add" components will be chosen. */
	public void setChoiceRoot(ProjectComponent choiceRoot) {
		// In an immutable list there is no add button, so these setters do nothing.
		if(mutable) {
			addButton.setChoiceRoot(choiceRoot);
		}
	}
	
	/** Set the root component that will be expanded automatically when "add" components are chosen. */
	public void setExpandRoot(ProjectComponent expandRoot) {
		if(mutable) {
			addButton.setExpandRoot(expandRoot);
		}
	}
	
	/** Override this to provide contents for the list. */
	protected List<T> getContents() {
		return Collections.emptyList();
	}
	
	/** Override this to react to selection changes. If there is no current selection, list will be empty. */
	protected abstract void selectionChanged(List<T> selection);
	
	/** Override this to respond when a new component is added to the list. */
	protected void onAdd(T toAdd) {}
	
	/** Override this to respond when one or more components are deleted from the list. */
	protected void onDelete(List<T> toDelete) {}
	
	/** Returns a list of currently selected components. */
	private List<T> getSelection() {
		List<T> selected = new ArrayList<>();
		for(int i = 0; i < stateListModel.size(); i++) {
			if(list.getSelectionModel().isSelectedIndex(i)) {
				// Unchecked cast; the model is only filled from List<T> contents.
				selected.add((T)stateListModel.elementAt(i));
			}
		}
		return selected;
	}
	
	/** Returns the panel containing the add and delete buttons. */
	private Component makeButtonPanel(Class<T> type) {
		
		// A five-column grid holds just two buttons, keeping each button narrow.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 5, 2, 2));
		
		addButton = new TreeChooserButton(IconLoader.loadIcon("silk/add.png")) {
			@Override protected void selectionChanged(ProjectComponent selection) {
				// The cast is unchecked; the chooser is limited to the given type by
				// setEnabledType.
				ProjectComponentList.this.onAdd((T)selection);
				ProjectComponentList.this.update();
			}
		};
		addButton.setHorizontalAlignment(TreeChooserButton.CENTER);
		addButton.setEnabledType(type);
		buttonPanel.add(addButton);
		
		deleteButton = new JButton(IconLoader.loadIcon("silk/cross.png"));
		deleteButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Deleting with no selection passes an empty list, though the button is disabled
				// then.
				onDelete(getSelection());
				update();
			}
		});
		buttonPanel.add(deleteButton);
		
		return buttonPanel;
	}
	
	/** Updates enabling of the delete button based on selection state. */
	private void updateButtons() {
		if(mutable) {
			// Delete is enabled only while at least one item is selected.
			deleteButton.setEnabled(!getSelection().isEmpty());
		}
	}
	
	/** Custom cell renderer which displays ProjectComponent icons and context labels. */
	private class StateListCellRenderer extends ProjectComponentContextLabel<ProjectComponent> implements ListCellRenderer {
		
		public StateListCellRenderer(int generations) {
			super(generations);
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One renderer instance is reused for every cell, so its background and target are
			// reset on each call.
			setBackground(isSelected ? SELECT_COLOR : Color.WHITE);
			setTarget(value instanceof ProjectComponent ? (ProjectComponent)value : null);
			return this;
		}
		
	}
	
	private final boolean mutable;
	private final JList list;
	private final DefaultListModel stateListModel;
	private final ListSelectionListener stateListListener;
	private TreeChooserButton addButton;
	private JButton deleteButton;
	
	private static final Color SELECT_COLOR = new Color(205, 225, 255);
	
}
