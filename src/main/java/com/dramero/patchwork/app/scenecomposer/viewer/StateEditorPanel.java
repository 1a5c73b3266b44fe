/*
 * Lists, for the card holding the target card viewer's current location, each scene layer that has
 * states, with its scene, the layer and the state the viewer currently gives it. Setting a target
 * moves a listener from the old viewer to the new one, and the viewer's location and state events
 * rebuild the rows. Picks in the state column's combo box are written back through the viewer's
 * setState.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.HeaderLabel;
import com.dramero.patchwork.app.scenecomposer.ProjectComponentListCellRenderer;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.table.ProjectComponentTableCellRenderer;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class StateEditorPanel extends TargetablePanel<CardViewer> {
	public StateEditorPanel() {
		super(new BorderLayout());
		
		headerLabel = new HeaderLabel(false);
		
		// The model and the layers list are field initializers, which run before this constructor
		// body, so the table can use them here.
		final JTable table = new JTable(stateEditorTableModel);
		table.setRowSelectionAllowed(false);
		table.setRowHeight(25);
		table.setRowMargin(2);
		table.setShowVerticalLines(false);
		// Only column 2, the state column, is editable, and it gets the combo box editor.
		table.getColumnModel().getColumn(2).setCellEditor(new StateCellEditor());
		
		// JTable picks renderers by the classes getColumnClass returns, so one renderer serves all
		// three columns.
		final TableCellRenderer renderer = new ProjectComponentTableCellRenderer();
		table.setDefaultRenderer(Scene.class, renderer); 
		table.setDefaultRenderer(SceneLayer.class, renderer); 
		table.setDefaultRenderer(SceneLayerState.class, renderer); 

		add(headerLabel, BorderLayout.NORTH);
		
		final JScrollPane scroller = new JScrollPane(table);
		scroller.getViewport().setBackground(Color.WHITE);
		scroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)));

		add(scroller, BorderLayout.CENTER);
	}
	
	@Override
	protected void targetSet() {
		setCardViewer(getTarget());
	}
	
	/**
	 * The listener is removed from the old viewer first so it stops rebuilding this table; a null
	 * viewer clears the header and leaves no rows.
	 */
	private void setCardViewer(CardViewer cardViewer) {
		if (this.cardViewer != null) {
			this.cardViewer.removeCardListener(cardViewerListener);
		}
		
		this.cardViewer = cardViewer; 
		
		if (this.cardViewer != null) {
			this.cardViewer.addCardListener(cardViewerListener);
		}
		
		headerLabel.setTarget(cardViewer == null ? null : cardViewer.getCurrentLocation());
		
		updateTable();
	}
	
	/**
	 * Rows are rebuilt from scratch in scene order, then layer order within each scene; layers
	 * without states are skipped because there is nothing to choose.
	 */
	private void updateTable() {
		layers.clear();
		final CardViewer target = getTarget();
		if (target != null) {
			final SceneLocation location = target.getCurrentLocation();
			if (location != null) {
				final Card card = location.getAncestorByType(Card.class);
				for (Scene scene : card.getScenes()) {
					for (SceneLayer sceneLayer : scene.getSceneLayers()) {
						final List<SceneLayerState> states = sceneLayer.getStates();
						if (!states.isEmpty()) {
							layers.add(sceneLayer);
						}
					}
				}
			}
		}
		// The row count can change, so the whole table is refreshed.
		stateEditorTableModel.fireTableDataChanged();
	}
	
	private final CardViewerListener cardViewerListener = new CardViewerListener() {
		@Override
		public void infoChanged(CardViewer source) {
		}
		
		// A new location can mean a different card, and so different rows and a new header.
		@Override
		public void locationChanged(CardViewer source) {
			updateTable();
			headerLabel.setTarget(cardViewer.getCurrentLocation());			
		}
		
		@Override
		public void stateChanged(CardViewer source) {
			updateTable();	
		}
		
		@Override
		public void targetChanged(CardViewer source) {
		}
	};
	
	private AbstractTableModel stateEditorTableModel = new AbstractTableModel() {
		@Override
		public String getColumnName(int column) {
			switch(column) {
			case 0: return "Scene";
			case 1: return "Layer";
			case 2: return "State";
			default: return super.getColumnName(column);
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch(columnIndex) {
			case 0: return Scene.class;
			case 1: return SceneLayer.class;
			case 2: return SceneLayerState.class;
			default: return super.getColumnClass(columnIndex);
			}
		}
		
		@Override
		public int getRowCount() {
			return layers.size();
		}
		
		@Override
		public int getColumnCount() {
			return 3;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch(columnIndex) {
			// The layer's parent component fills the Scene column.
			case 0: return layers.get(rowIndex).getParentComponent();
			case 1: return layers.get(rowIndex);
			// The state is not stored in the model; it is read from the target viewer on each
			// call.
			case 2: return getTarget().getCurrentState(layers.get(rowIndex));
			default: return null;
			}
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 2;
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			final SceneLayer sceneLayer = layers.get(rowIndex);
			// Writes via the viewer field, which setCardViewer keeps equal to the target used when
			// reading.
			cardViewer.setState(sceneLayer, (SceneLayerState)aValue);
		}
	};
	
	private final HeaderLabel headerLabel;
	
	/**
	 * One combo box is reused for every edit and refilled with the edited row's states.
	 */
	private class StateCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		public StateCellEditor() {
			comboBox.setRenderer(new ProjectComponentListCellRenderer());
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Any selection ends the edit at once, so the table calls setValueAt with
			// getCellEditorValue.
			fireEditingStopped();
		}
		
		@Override
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}
		
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The listener is detached while the model and selection are replaced, since
			// setSelectedItem would otherwise fire actionPerformed and end the edit prematurely.
			comboBox.removeActionListener(this);
			
			final SceneLayer sceneLayer = (SceneLayer)stateEditorTableModel.getValueAt(row, 1);
			final List<Object> options = new ArrayList<Object>(sceneLayer.getStates());
			// A null first entry lets the user clear the layer's state.
			options.add(0, null);
			comboBox.setModel(new DefaultComboBoxModel(options.toArray()));
			comboBox.setSelectedItem(value);
			
			comboBox.addActionListener(this);
			return comboBox;
		}
		
		private final JComboBox comboBox = new JComboBox();
	}
	
	private CardViewer cardViewer;
	/**
	 * Row index equals the index in this list; updateTable refills it in place.
	 */
	private final List<SceneLayer> layers = new ArrayList<SceneLayer>(); 
}
