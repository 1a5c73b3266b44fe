/*
 * Builds the editor for a play-list graphic. General playback settings sit at the top, a
 * ten-column table of play-list entries with add, delete and move buttons sits beneath them, and
 * the inherited common settings sit at the bottom. The table model keeps no copy of the entries:
 * every read goes through getTarget(), so each structural change made here is followed by a table
 * refresh. Cell edits write straight into the entry and call fireTargetModified(). targetSet()
 * loads the controls with their listeners detached, then reattaches them so that later user edits
 * flow back to the target.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.PlayListEntry;
import com.dramero.patchwork.app.scenecomposer.model.graphic.PlayListGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.table.ProjectComponentTableCellRenderer;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PlayListGraphicPanel extends LocationLayerGraphicPanel<PlayListGraphic>
{
	/**
	 * The combo, the check box and the spinner are each paired with a listener kept in a field, so
	 * targetSet() can detach and reattach exactly that instance.
	 */
	private JComboBox playbackModeCombo;
	private ActionListener playbackListener;
	private JCheckBox sampledCheckBox;
	private ActionListener sampledCheckBoxListener;
	private JSpinner fpsSpinner;
	private ChangeListener fpsSpinnerListener;
	private JTable table;
	private PlayListEntryTableModel tableModel;
	private JButton addButton;
	private JButton deleteButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	
	@Override
	protected JComponent getMainArea()
	{		
		// The combo lists every PlaybackMode constant, so its selected item can always be cast
		// back to PlaybackMode in the listener.
		playbackModeCombo = new JComboBox(PlayListGraphic.PlaybackMode.values());
		
		playbackListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				PlayListGraphic target = getTarget();
				if (target != null) {
					target.setPlaybackMode((PlayListGraphic.PlaybackMode)playbackModeCombo.getSelectedItem());
					fireTargetModified();
				}
			}
		};

		sampledCheckBox = new JCheckBox();
		
		sampledCheckBoxListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				PlayListGraphic target = getTarget();
				if (target != null) {
					target.setPlaybackSampled(sampledCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};
		
		// Starts at 12 and steps by 1 between 1 and 30. The model holds Double values, which the
		// listener casts back before narrowing to float.
		fpsSpinner = new JSpinner(new SpinnerNumberModel(12.0,1.0,30.0,1.0));
		
		fpsSpinnerListener = new ChangeListener() {
			@Override public void stateChanged(ChangeEvent e) {
				getTarget().setPlaybackSamplesPerSecond(((Double)fpsSpinner.getValue()).floatValue());
				fireTargetModified();
			}
		};
		
		// This button is not kept in a field because targetSet() never needs to touch it. It only
		// calls saveSamples() on the current target and fires no modification.
		JButton saveSamplesButton = new JButton("Save Samples");
		saveSamplesButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				PlayListGraphic target = getTarget();
				if (target != null) {
					target.saveSamples();
				}
			}
		});
		
		tableModel = new PlayListEntryTableModel();
		table = new JTable(tableModel);
		table.setRowSelectionAllowed(true);
		table.setRowHeight(25);
		table.setRowMargin(2);
		table.getColumnModel().getColumn(0).setPreferredWidth(50);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		// Each selection change recomputes which list buttons apply to the lead row.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				updateButtonEnabling();
			}	
		});
		
		TableCellRenderer renderer = new ProjectComponentTableCellRenderer();
		// Column 1 reports LocationLayerGraphic as its class, so this renderer draws the Graphic
		// cells while the Integer and Float columns keep JTable's default renderers.
		table.setDefaultRenderer(LocationLayerGraphic.class, renderer);
		// The graphic column is edited through a tree chooser rather than a text field.
		table.getColumnModel().getColumn(1).setCellEditor(new EntryCellEditor());
		
		JScrollPane scroller = new JScrollPane(table);
		scroller.getViewport().setBackground(Color.WHITE);
		scroller.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		scroller.setPreferredSize(new Dimension(400, 200));

		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Playback Mode: ", playbackModeCombo));
		rows.add(new LabeledRow("Playback Sampled (when Published): ", sampledCheckBox));
		rows.add(new LabeledRow("Samples per Second: ", fpsSpinner));
		rows.add(new LabeledRow("", saveSamplesButton));

		JPanel tablePanel = new JPanel(new BorderLayout(5,5));
		tablePanel.add(scroller, BorderLayout.CENTER);
		tablePanel.add(makeListButtonsPanel(), BorderLayout.SOUTH);
		
		JPanel result = new JPanel(new BorderLayout(5,5));
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
		top.add(new LabeledRowPanel("General", rows));
		top.add(getMarginsPanel());
		result.add(top, BorderLayout.NORTH);
		result.add(tablePanel, BorderLayout.CENTER);
		result.add(getCommonSettingsPanel(), BorderLayout.SOUTH);
		
		// This must run after makeListButtonsPanel() above has created the buttons. With no
		// selection yet, delete and both move buttons start disabled.
		updateButtonEnabling();
		
		return result;
	}
	
	@Override
	protected void targetSet()
	{
		super.targetSet();
		
		// Detach listeners so that loading the target's values does not write them back
		PlayListGraphic target = getTarget();
		playbackModeCombo.removeActionListener(playbackListener);
		sampledCheckBox.removeActionListener(sampledCheckBoxListener);
		fpsSpinner.removeChangeListener(fpsSpinnerListener);

		if (target != null) {
			playbackModeCombo.setSelectedItem(target.getPlaybackMode());
			sampledCheckBox.setSelected(target.isPlaybackSampled());
			// The cast keeps the spinner's value a Double, which the spinner listener relies on
			// when it casts getValue().
			fpsSpinner.setValue((double)target.getPlaybackSamplesPerSecond());
		}

		playbackModeCombo.addActionListener(playbackListener);
		sampledCheckBox.addActionListener(sampledCheckBoxListener);
		fpsSpinner.addChangeListener(fpsSpinnerListener);

		// Rows are read live from the new target, so the table must be told that its whole content
		// changed.
		tableModel.fireTableDataChanged();
	}
	
	/**
	 * Creates the four list buttons and stores them in the fields that updateButtonEnabling()
	 * toggles later.
	 */
	private Component makeListButtonsPanel()
	{
		JPanel buttonPanel = new JPanel(new GridLayout(1,4,2,2));
		addButton = new JButton(IconLoader.loadIcon("silk/add.png"));
		addButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onAddEntry();
			}
		});
		buttonPanel.add(addButton);
		
		deleteButton = new JButton(IconLoader.loadIcon("silk/cross.png"));
		deleteButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onDeleteEntry();
			}
		});
		buttonPanel.add(deleteButton);
		
		moveUpButton = new JButton(IconLoader.loadIcon("silk/arrow_up.png"));
		moveUpButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onMoveUpEntry();
			}
		});
		buttonPanel.add(moveUpButton);
		
		moveDownButton = new JButton(IconLoader.loadIcon("silk/arrow_down.png"));
		moveDownButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onMoveDownEntry();
			}
		});
		buttonPanel.add(moveDownButton);

		return buttonPanel;
	}
	
	private void onAddEntry()
	{
		PlayListGraphic target = getTarget();
		if (target != null) {
			// The target creates the entry; the refresh makes the table pick up the new row count.
			target.addEntry();
			tableModel.fireTableDataChanged();
		}
	}
	
	private void onDeleteEntry()
	{
		PlayListGraphic target = getTarget();
		if (target != null) {
			// This is the lead selection index. The delete and move buttons are enabled only while
			// it is at least 0, as updateButtonEnabling() ensures.
			int index = table.getSelectionModel().getLeadSelectionIndex();
			target.removeEntry(target.getEntries().get(index));
			tableModel.fireTableDataChanged();
		}
	}
	
	private void onMoveDownEntry()
	{
		PlayListGraphic target = getTarget();
		if (target != null) {
			int index = table.getSelectionModel().getLeadSelectionIndex();
			// Passes the entry's current index plus one as its new position.
			// updateButtonEnabling() keeps this button off on the last row.
			target.moveEntry(target.getEntries().get(index), index+1);
			tableModel.fireTableDataChanged();
			
		}
	}
	
	private void onMoveUpEntry()
	{
		PlayListGraphic target = getTarget();
		if (target != null) {
			int index = table.getSelectionModel().getLeadSelectionIndex();
			// Passes index minus one. The button is off on row 0, so this route never asks for a
			// position below 0.
			target.moveEntry(target.getEntries().get(index), index-1);
			tableModel.fireTableDataChanged();
		}
	}

	/**
	 * Example with three rows: lead 0 enables delete and move down only, lead 2 enables delete and
	 * move up only, and -1 (nothing selected) disables all three. The add button is never changed
	 * here.
	 */
	private void updateButtonEnabling()
	{
		int index = table.getSelectionModel().getLeadSelectionIndex();
		deleteButton.setEnabled(index >= 0);
		moveUpButton.setEnabled(index > 0);
		moveDownButton.setEnabled(index >= 0 && index < tableModel.getRowCount()-1);
	}
	
	/**
	 * Presents each entry of the current target as one row. Columns 2 and 3 show frame numbers for
	 * sprite sequences and fractions for other graphics. Columns 5 to 7 show seconds while the
	 * entry stores milliseconds.
	 */
	private class PlayListEntryTableModel extends AbstractTableModel
	{
		@Override
		public String getColumnName(int columnIndex)
		{
			switch (columnIndex) {
				case 0:	return "Index";
				case 1:	return "Graphic";
				case 2: return "Start";
				case 3: return "End";
				case 4: return "Scale";
				case 5: return "Start Delay";
				case 6: return "Hold at Start";
				case 7: return "Hold at End";
				case 8: return "Fade In";
				case 9: return "Fade Out";
				default:
					return super.getColumnName(columnIndex);
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Column 1's class selects the custom renderer. The Float and Integer classes let
			// JTable's default number editors parse typed text into those types, which setValueAt
			// then casts.
			switch (columnIndex) {
				case 0: return Integer.class;
				case 1: return LocationLayerGraphic.class;
				case 2: return Float.class;
				case 3: return Float.class;
				case 4: return Float.class;
				case 5: return Float.class;
				case 6: return Float.class;
				case 7: return Float.class;
				case 8: return Float.class;
				case 9: return Float.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}
		
		@Override
		public int getRowCount()
		{
			PlayListGraphic target = getTarget();
			// Without a target the table is empty, so getValueAt and setValueAt are only reached
			// for rows of a real target.
			return (target == null) ? 0 : target.getEntries().size();
		}

		@Override
		public int getColumnCount() {
			return 10;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			PlayListGraphic target = getTarget();
			if (target == null) { return null; }
			
			PlayListEntry entry = target.getEntries().get(rowIndex);
			switch (columnIndex) {
				case 0:
					// The Index column shows the zero-based row position, not a stored value.
					return rowIndex;
				case 1:
					return entry.getGraphic();
				case 2:
					return targetRangeToTableRange(entry, entry.getStartFraction());
				case 3:
					return targetRangeToTableRange(entry, entry.getEndFraction());
				case 4:
					return entry.getDurationScale();
				case 5:
					// Milliseconds become seconds; for example, 1500 ms shows as 1.5.
					return entry.getStartDelayMillis() / 1000.0f;
				case 6:
					return entry.getHoldAtStartMillis() / 1000.0f;
				case 7:
				{
					float value = entry.getHoldAtEndMillis();
					// Any negative hold is shown as -1, whatever its size. Editing it back as -1
					// stores -1000 ms.
					return (value < 0.0f) ? -1.0f : value / 1000.0f;
				}
				case 8:
					return entry.getFadeInFraction();
				case 9:
					return entry.getFadeOutFraction();
			}
			return null;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) { 
			// Every column except Index can be edited.
			return (columnIndex > 0);
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			PlayListGraphic target = getTarget();
			// The target is not null-checked here because rows, and so edits, exist only while a
			// target is set.
			PlayListEntry entry = target.getEntries().get(rowIndex);
			switch (columnIndex) {
				case 1:
					entry.setGraphic((LocationLayerGraphic)aValue);
					break;
				case 2:
				{
					tableRangeToTargetRange(entry, (Float)aValue);
					entry.setStartFraction(tableRangeToTargetRange(entry, (Float)aValue));
					break;
				}
				case 3:
				{
					tableRangeToTargetRange(entry, (Float)aValue);
					entry.setEndFraction(tableRangeToTargetRange(entry, (Float)aValue));
					break;
				}
				case 4:
					entry.setDurationScale((Float)aValue);
					break;
				case 5:
					// Seconds are scaled to milliseconds and truncated toward zero; for example,
					// 1.2345 becomes 1234 ms.
					entry.setStartDelayMillis((int)((Float)aValue * 1000));
					break;
				case 6:
					entry.setHoldAtStartMillis((int)((Float)aValue * 1000));
					break;
				case 7:
					entry.setHoldAtEndMillis((int)((Float)aValue * 1000));
					break;
				case 8:
					entry.setFadeInFraction((Float)aValue);
					break;
				case 9:
					entry.setFadeOutFraction((Float)aValue);
					break;
			}
			
			// Repaints the edited cell and notifies the panel's listeners that the target changed.
			fireTableCellUpdated(rowIndex, columnIndex);
			fireTargetModified();
		}
		
		// Sprite sequences show frame numbers in the table; the entry stores fractions
		private float tableRangeToTargetRange(PlayListEntry entry, float tableRange)
		{
			// Example: a sprite sequence with 11 frames has maxFrame 10, so frame 5 becomes
			// fraction 0.5. A single-frame sequence has maxFrame 0 and always maps to 0 instead of
			// dividing by zero.
			LocationLayerGraphic graphic = entry.getGraphic();
			if (graphic instanceof SpriteSequenceGraphic) {
				int maxFrame = ((SpriteSequenceGraphic)graphic).getFramesCount() - 1;
				return (maxFrame == 0) ? 0.0f : tableRange / maxFrame;
			} else {
				return tableRange;
			}
		}
		
		/**
		 * This is the inverse of tableRangeToTargetRange: fraction 0.5 with 11 frames shows as
		 * frame 5.0, and other graphics show the fraction unchanged.
		 */
		private float targetRangeToTableRange(PlayListEntry entry, float targetRange)
		{
			LocationLayerGraphic graphic = entry.getGraphic();
			if (graphic instanceof SpriteSequenceGraphic) {
				int maxFrame = ((SpriteSequenceGraphic)graphic).getFramesCount() - 1;
				return targetRange * maxFrame;
			} else {
				return targetRange;
			}
		}
		
	};
	
	/**
	 * Edits the Graphic column with a tree chooser button limited to LocationLayerGraphic items.
	 * The value handed back to the table is whatever was held when editing stopped.
	 */
	private class EntryCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private TreeChooserButton button;
		private ProjectComponent currentSelection;
		
		public EntryCellEditor()
		{
			button = new TreeChooserButton()
			{
				@Override protected void selectionChanged(ProjectComponent selection) {
					currentSelection = selection;
					fireEditingStopped();
				}

				@Override protected void canceled() {
					// Cancelling stops editing rather than cancelling it, so setValueAt still
					// runs. currentSelection still holds the graphic loaded in
					// getTableCellEditorComponent, so the entry keeps its existing graphic.
					fireEditingStopped();
				}
			};

			Set<Class<?>> types = new HashSet<Class<?>>();
			types.add(LocationLayerGraphic.class);
			button.setEnabledTypes(types);
			button.setBorderPainted(false);
			button.setBackground(Color.WHITE);
		}
		
		@Override
		public Object getCellEditorValue() {
			// Clears the field after handing it over, so a stale value cannot carry into the next
			// edit.
			Object result = currentSelection;
			currentSelection = null;
			return result;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			PlayListGraphic target = getTarget();
			PlayListEntry entry = target.getEntries().get(row);
			// The chooser offers the whole project as choices but opens expanded at the entry's
			// scene location layer.
			button.setChoiceRoot(entry.getAncestorByType(PatchworkProject.class));
			button.setExpandRoot(entry.getAncestorByType(SceneLocationLayer.class));
			currentSelection = entry.getGraphic();
			button.setSelected(currentSelection);
			return button;
		}
	}

}
