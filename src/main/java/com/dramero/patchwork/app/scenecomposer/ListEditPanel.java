/*
 * Provides a reusable list editor with Add, Delete and Edit buttons under a single-selection list.
 * Subclasses supply the data through getContents and carry out the changes in onAdd, onDelete and
 * onEdit. After each action the panel calls update, which rebuilds the model from getContents and
 * restores the previous selection if an equal element is still present. Delete and Edit are
 * enabled only while the panel is enabled and an item is selected, and this is recomputed on each
 * selection change, rebuild and setEnabled call.
 */
package com.dramero.patchwork.app.scenecomposer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ListEditPanel<T> extends JPanel {
	public ListEditPanel(Icon addIcon, Icon deleteIcon, Icon editIcon) {
		super(new BorderLayout());
		list = new JList<T>(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// The double-click passes the current selection straight through, so onEdit
					// must cope with null when nothing is selected.
					onEdit(getCurrentSelection());
					update();
				}
			}
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 2, 2));
		addButton = new JButton("Add", addIcon);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				T newElement = onAdd();
				// The list is rebuilt before onEdit so the new element already appears in it while
				// it is being edited.
				update();
				onEdit(newElement);
			}
		});
		buttonPanel.add(addButton);
		deleteButton = new JButton("Delete", deleteIcon);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDelete(getCurrentSelection());
				update();
			}
		});
		buttonPanel.add(deleteButton);
		editButton = new JButton("Edit", editIcon);
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onEdit(getCurrentSelection());
				update();
			}
		});
		buttonPanel.add(editButton);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// selectionListener is set by a field initializer, so it already exists here even though
		// it is declared below the constructor.
		list.addListSelectionListener(selectionListener);
	}
	
	public T getCurrentSelection() {
		return (T) list.getSelectedValue();
	}

	public void update() {
		// selection events are suspended while the model is rebuilt
		list.removeListSelectionListener(selectionListener);
		Collection<T> contents = getContents();
		T previousSelection = (T) list.getSelectedValue();
		listModel.clear();
		T newSelection = null;
		if (contents != null)
			for (T element : contents) {
				listModel.addElement(element);
				// Matching uses equals, so the selection survives when getContents returns new but
				// equal objects; with b selected in [a, b, c], deleting b leaves no match and the
				// list ends with nothing selected.
				if (element.equals(previousSelection)) newSelection = element;
			}
		if (newSelection != null) list.setSelectedValue(newSelection, false);
		list.addListSelectionListener(selectionListener);
		// Button state is recomputed once here to make up for the selection events that were
		// suspended during the rebuild.
		updateControlEnabling();
	}
	
	public void setEnabled(boolean newEnabled) {
		super.setEnabled(newEnabled);
		// The flag is kept separately because updateControlEnabling combines it with the current
		// selection for each button.
		enabled = newEnabled;
		list.setEnabled(newEnabled);
		updateControlEnabling();
	}
	
	protected abstract List<T> getContents();
	
	protected abstract T onAdd();
	protected abstract void onDelete(T target);
	protected abstract void onEdit(T target);
	
	private void updateControlEnabling() {
		T selection = getCurrentSelection();
		addButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled && (selection != null));
		editButton.setEnabled(enabled && (selection != null));
	}
	
	private final ListSelectionListener selectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			updateControlEnabling();
		}
	};
	
	private final JList list;
	private final DefaultListModel listModel = new DefaultListModel();
	private final JButton addButton;
	private final JButton deleteButton;
	private final JButton editButton;
	/**
	 * This starts true, matching the panel's own initial enabled state.
	 */
	private boolean enabled = true;
}
