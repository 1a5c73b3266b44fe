/*
 * Shows a two-column table with each IOFileType key from the default map and its value, where a
 * non-null entry in the target map overrides the default. A double-click on a Value cell asks
 * onEdit for a new value. A differing result is stored in the target map, the table is redrawn,
 * and targetChanged is notified. Subclasses override onEdit and targetChanged, whose base versions
 * change nothing. With no target map set, clicks are ignored.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.util.CompareUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class IOTypeTable extends JTable {
	private final IODirectoryTableModel model = new IODirectoryTableModel();
	private Map<IOFileType, String> targetMap;
	
	private final Map<IOFileType, String> defaultMap;
	private final List<IOFileType> keys;
	
	public IOTypeTable(Map<IOFileType, String> defaultMap) {
		this.defaultMap=defaultMap;
		
		// Rows are the default map's keys in keySet order, fixed at construction.
		keys = new ArrayList<IOFileType>();
		keys.addAll(defaultMap.keySet());
		
		setModel(model);
		
		getColumnModel().getColumn(0).setMaxWidth(100);
		getColumnModel().getColumn(0).setMinWidth(100);
		
		setRowSelectionAllowed(false);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount()<2) {
					return;
				}
				// Converting the column to the model index keeps the Value check right if columns
				// are reordered.
				cellClicked(IOTypeTable.this.rowAtPoint(e.getPoint()), IOTypeTable.this.convertColumnIndexToModel(IOTypeTable.this.columnAtPoint(e.getPoint())));
			}
		});
	}
	
	public final void setTargetMap(Map<IOFileType, String> targetMap) {
		this.targetMap=targetMap;
		model.fireTableDataChanged();
	}
	
	protected void targetChanged(Map<IOFileType, String> targetMap) {
	}
	
	protected String onEdit(IOFileType key, String currentValue) {
		return currentValue;
	}
	
	private void cellClicked(int rowIndex, int colIndex) {
		if (targetMap==null) {
			return;
		}
		if (rowIndex >= model.getRowCount() || colIndex != 1) {
			return;
		}

		IOFileType key = (IOFileType)model.getValueAt(rowIndex, 0);
		String oldValue = getValue(key);
		String newValue = onEdit(key, oldValue);
		// A null result is stored too, after which getValue shows the default again.
		if (!CompareUtilities.equals(oldValue, newValue)) {
			targetMap.put(key, newValue);
			model.fireTableDataChanged();
			targetChanged(targetMap);
		}
		
		
	}
	
	private String getValue(IOFileType key) {

		// Example: target {A→"x"}, default {A→"d", B→"e"} shows A as "x" and B as "e".
		String targetValue = (targetMap==null?null:targetMap.get(key));
		if (targetValue!=null) {
			return targetValue;
		}
		return defaultMap.get(key);
	}
	
	private class IODirectoryTableModel extends AbstractTableModel {
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:	return "Name";
			case 1:	return "Value";
			default: return super.getColumnName(column);
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0: return IOFileType.class;
			case 1: return String.class;
			default: return super.getColumnClass(columnIndex);
			}
		}
		
		@Override
		public int getRowCount() {
			return keys.size();
		}
		
		@Override
		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			IOFileType enumVal = keys.get(rowIndex);
			switch (columnIndex) {
			case 0:	return enumVal;
			case 1: return getValue(enumVal);
			default: return null;
			}
		}
	}
	
	
}
