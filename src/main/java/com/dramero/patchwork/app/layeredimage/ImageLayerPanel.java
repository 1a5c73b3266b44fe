/*
 * Edits one ImageLayer's name and filter chain through a name combo box and a filter list with
 * add, delete and reorder buttons. targetSet syncs the combo and rebuilds the list for a new
 * target. Each button handler changes the target's filters, rebuilds the list through
 * updateFiltersFromTarget, then calls fireTargetModified. The list shows filters in reverse of the
 * layer's order, so the filter applied last is at the top, and button enabling is recomputed after
 * every rebuild and selection change.
 */
package com.dramero.patchwork.app.layeredimage;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ConfiguredImageFilter;
import com.dramero.patchwork.render.control.KnownImageFilter;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Allows you to configure a single ImageLayer with a name and image filters.
 * 
 */

public class ImageLayerPanel extends TargetablePanel<ImageLayer> {

	private JComboBox layerNameCombo = new JComboBox();
	/** store the listener so we can unset and set it */
	private ActionListener layerNameFieldListener;
	private JList layerList;
	private JButton addButton;
	private JButton deleteButton;
	private JButton promoteButton;
	private JButton demoteButton;
	private JComboBox addCombo;

	/**
	 * @param layerNameOptions optional list of name options, restricting the name to these options by making the
	 *        combo box non-editable, or null to allow the user to choose any name
	 */
	public ImageLayerPanel(List<String> layerNameOptions) {
		super(new BorderLayout(0, 10));
		if (layerNameOptions != null) {
			List<String> elements = new ArrayList<String>(layerNameOptions);
			// add an empty option
			elements.add(0, null);
			// The null at index 0 lets the user clear the name; for example, options ["A", "B"]
			// give the model [null, "A", "B"].
			layerNameCombo.setModel(new DefaultComboBoxModel(elements.toArray()));
			layerNameCombo.setEditable(false);
		} else {
			layerNameCombo.setModel(new DefaultComboBoxModel());
			// With no fixed options the model starts empty and any typed text becomes the name.
			layerNameCombo.setEditable(true);
		}
		// Stays disabled until targetSet receives a non-null target.
		layerNameCombo.setEnabled(false);
		// The listener is not attached here; targetSet attaches it, so combo changes before the
		// first target is set reach no layer.
		layerNameFieldListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ImageLayer target = getTarget();
				if (target != null) {
					// This is the typed text when editable, or possibly the null entry, which
					// clears the layer's name.
					String name = (String) layerNameCombo.getSelectedItem();
					target.setName(name);
					fireTargetModified();
				}
			}
		};

		setBorder(BorderFactory.createTitledBorder("Layer Settings"));
		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
		rows.add(new LabeledRowPanel.LabeledRow("Name", layerNameCombo, true));
		add(new LabeledRowPanel(rows), BorderLayout.NORTH);
		add(makeFilterListPanel(), BorderLayout.CENTER);
		// Must run after makeFilterListPanel, because it reads layerList and the buttons, which
		// are still null before that call.
		updateControlEnabling();
	}

	@Override
	protected void targetSet() {
		ImageLayer target = getTarget();
		// Detaching first keeps the programmatic setSelectedItem below from calling setName and
		// fireTargetModified for a value that came from the target itself.
		layerNameCombo.removeActionListener(layerNameFieldListener);
		if (target != null) {
			layerNameCombo.setSelectedItem(target.getName());
			layerNameCombo.setEnabled(true);
		} else {
			layerNameCombo.setSelectedItem(null);
			layerNameCombo.setEnabled(false);
		}
		layerNameCombo.addActionListener(layerNameFieldListener);
		updateFiltersFromTarget();
	}

	private Component makeFilterListPanel() {
		JPanel panel = new JPanel(new BorderLayout(0, 0));

		layerList = new JList();
		layerList.setVisibleRowCount(4);
		layerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layerList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				onFilterSelection();
			}
		});

		// Loaded once and shared by every row; IconLoader returns a BrokenIcon if the file is
		// missing.
		final Icon layerIcon = IconLoader.loadIcon("silk/image.png");

		layerList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
				Component component =
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (component instanceof JLabel) {
					JLabel label = (JLabel) component;
					label.setIcon(layerIcon);
				}
				return component;
			}
		});

		JPanel buttonPanel = new JPanel(new BorderLayout(2, 2));
		JPanel buttonPanelRight = new JPanel(new GridLayout(1, 3));

		addButton = new JButton(IconLoader.loadIcon("silk/brick_add.png"));
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onAddFilter();
			}
		});
		buttonPanel.add(addButton, BorderLayout.WEST);

		// Offers each KnownImageFilter value; onAddFilter wraps the chosen one in a new
		// ConfiguredImageFilter.
		addCombo = new JComboBox(KnownImageFilter.values());
		buttonPanel.add(addCombo, BorderLayout.CENTER);

		deleteButton = new JButton(IconLoader.loadIcon("silk/brick_delete.png"));
		deleteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onDeleteFilter();
			}
		});
		buttonPanelRight.add(deleteButton);

		promoteButton = new JButton(IconLoader.loadIcon("silk/arrow_up.png"));
		promoteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onPromoteFilter();
			}
		});
		buttonPanelRight.add(promoteButton);

		demoteButton = new JButton(IconLoader.loadIcon("silk/arrow_down.png"));
		demoteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onDemoteFilter();
			}
		});
		buttonPanelRight.add(demoteButton);

		buttonPanel.add(buttonPanelRight, BorderLayout.EAST);

		panel.add(new JScrollPane(layerList), BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * demoteFilter moves the filter earlier in the layer's list, which in the reversed display
	 * moves its row down, matching the down arrow.
	 */
	private void onDemoteFilter() {
		ConfiguredImageFilter selectedFilter = (ConfiguredImageFilter) layerList.getSelectedValue();
		if (selectedFilter != null) {
			// The list has rows only while a target is set, so a selected filter implies a
			// non-null target.
			getTarget().demoteFilter(selectedFilter);
		}
		// The rebuild reselects the same filter object, so the selection follows the moved row.
		updateFiltersFromTarget();
		fireTargetModified();
	}

	/**
	 * promoteFilter moves the filter later in the layer's list, which moves its row up in the
	 * reversed display.
	 */
	private void onPromoteFilter() {
		ConfiguredImageFilter selectedFilter = (ConfiguredImageFilter) layerList.getSelectedValue();
		if (selectedFilter != null) {
			getTarget().promoteFilter(selectedFilter);
		}
		updateFiltersFromTarget();
		fireTargetModified();
	}

	private void onDeleteFilter() {
		ConfiguredImageFilter selectedFilter = (ConfiguredImageFilter) layerList.getSelectedValue();
		if (selectedFilter != null) {
			getTarget().removeFilter(selectedFilter);
		}
		updateFiltersFromTarget();
		fireTargetModified();
	}

	private void onAddFilter() {
		// The new filter is appended to the layer's list, so it appears as the top row; the add
		// button is enabled only while a target is set.
		getTarget().addFilter(new ConfiguredImageFilter((KnownImageFilter) addCombo.getSelectedItem()));
		updateFiltersFromTarget();
		fireTargetModified();
	}

	private void onFilterSelection() {
		updateControlEnabling();
	}

	private void updateControlEnabling() {
		int selectedIndex = layerList.getSelectedIndex();
		addButton.setEnabled(getTarget() != null);
		deleteButton.setEnabled(selectedIndex >= 0);
		// As in the layer list, the last filter applied is listed first, so up moves it later.
		promoteButton.setEnabled(selectedIndex > 0);
		// The bottom row is the first-applied filter (index 0), which demoteFilter cannot move;
		// with 3 filters, rows 0 and 1 enable it and row 2 does not.
		demoteButton.setEnabled(selectedIndex >= 0 && selectedIndex < layerList.getModel().getSize() - 1);
	}

	private void updateFiltersFromTarget() {
		// Captured before setModel replaces the model, which discards the current selection.
		ConfiguredImageFilter restoreFilter = (ConfiguredImageFilter) layerList.getSelectedValue();
		DefaultListModel listModel = new DefaultListModel();
		ImageLayer target = getTarget();
		if (target != null) {
			List<ConfiguredImageFilter> filters = target.getFilters();
			// Iterating backwards reverses the order; filters [blur, sharpen] are shown as
			// sharpen, then blur.
			for (int i = filters.size() - 1; i >= 0; --i) {
				listModel.addElement(filters.get(i));
			}
		}
		layerList.setModel(listModel);
		if (restoreFilter != null) {
			// Matches by equals and scrolls to the row; a deleted filter is not found, so nothing
			// ends up selected.
			layerList.setSelectedValue(restoreFilter, true);
		}
		updateControlEnabling();
	}
}
