/*
 * Edits a SoundSequence as a seven-column table of its entries, with add, delete, move up, move
 * down and play buttons underneath. SequenceEntryTableModel reads and writes the target's entries
 * directly by row index, showing start delay and fade-in in seconds while the entries store
 * milliseconds. Cell edits fire fireTargetModified; add, delete and move only reload the table.
 * The Clip column is edited through a TreeChooserButton limited to SoundClip choices, and the
 * Layer column through a combo of four fixed names. getMainArea builds the clock, player, table
 * and buttons that targetSet and the button handlers then rely on.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;
import com.dramero.patchwork.app.scenecomposer.table.ProjectComponentTableCellRenderer;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SoundSequencePanel extends ProjectComponentPanel<SoundSequence>
{
	@Override
	protected JComponent getMainArea ()
	{
		// The clock is created and started before the LayeredAudioPlayer that is built on it.
		simulationClock = new SimulationClock (20);
		simulationClock.start ();
		audioPlayer = new LayeredAudioPlayer (simulationClock);
		audioPlayer.start ();

		tableModel = new SequenceEntryTableModel ();
		table = new JTable (tableModel);
		table.setRowSelectionAllowed (true);
		table.setRowHeight (25);
		table.setRowMargin (2);
		// Preferred widths for the Index, Layer and Clip columns.
		table.getColumnModel ().getColumn (0).setPreferredWidth (50);
		table.getColumnModel ().getColumn (1).setPreferredWidth (150);
		table.getColumnModel ().getColumn (2).setPreferredWidth (150);
		// Each selection change re-evaluates which list buttons may be used.
		table.getSelectionModel ().addListSelectionListener (new ListSelectionListener ()
		{
			@Override
			public void valueChanged (ListSelectionEvent e)
			{
				updateButtonEnabling ();
			}
		});
		TableCellRenderer renderer = new ProjectComponentTableCellRenderer ();
		// JTable looks up default renderers by column class and walks up superclasses, so this
		// renderer reaches the Clip column, whose class is SoundClip.
		table.setDefaultRenderer (ProjectComponent.class, renderer);
		table.getColumnModel ().getColumn (2).setCellEditor (new EntryCellEditor ());

		//Layer combo
		TableColumn layerColumn = table.getColumnModel ().getColumn (1);
		// The chosen string is stored as the entry's layer ID by setValueAt, column 1.
		JComboBox comboBox = new JComboBox ();
		comboBox.addItem ("Score Background");
		comboBox.addItem ("Score Foreground");
		comboBox.addItem ("Ambient");
		comboBox.addItem ("SFX");
		layerColumn.setCellEditor (new DefaultCellEditor (comboBox));

		JScrollPane scroller = new JScrollPane (table);
		scroller.getViewport ().setBackground (Color.WHITE);
		scroller.setBorder (BorderFactory.createEtchedBorder (EtchedBorder.LOWERED));
		scroller.setPreferredSize (new Dimension (400, 200));

		JPanel result = new JPanel (new BorderLayout (5, 5));
		result.add (scroller, BorderLayout.CENTER);
		result.add (makeListButtonsPanel (), BorderLayout.SOUTH);
		return result;
	}

	@Override
	protected void targetSet ()
	{
		super.targetSet ();
		// Stops the previous sequence's playback when the target changes, resets the icon to
		// match, and reloads the rows (zero rows when the target is null).
		audioPlayer.stopAllLayers ();
		playButton.setIcon (PLAY_ICON);
		tableModel.fireTableDataChanged ();
	}

	private Component makeListButtonsPanel ()
	{
		JPanel buttonPanel = new JPanel (new GridLayout (1, 4, 2, 2));
		addButton = new JButton (IconLoader.loadIcon ("silk/add.png"));
		addButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				onAddEntry ();
			}
		});
		buttonPanel.add (addButton);

		deleteButton = new JButton (IconLoader.loadIcon ("silk/cross.png"));
		deleteButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				onDeleteEntry ();
			}
		});
		buttonPanel.add (deleteButton);

		moveUpButton = new JButton (IconLoader.loadIcon ("silk/arrow_up.png"));
		moveUpButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				onMoveUpEntry ();
			}
		});
		buttonPanel.add (moveUpButton);

		moveDownButton = new JButton (IconLoader.loadIcon ("silk/arrow_down.png"));
		moveDownButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				onMoveDownEntry ();
			}
		});
		buttonPanel.add (moveDownButton);

		playButton = new JButton ();
		playButton.addActionListener (new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent e)
			{
				playOrStop ();
			}
		});
		buttonPanel.add (playButton);

		return buttonPanel;
	}

	private void playOrStop ()
	{
		SoundSequence target = getTarget ();
		if (target != null)
		{
			// Whatever is playing is stopped; otherwise the whole target sequence starts.
			if (audioPlayer.isPlaying ())
			{
				audioPlayer.stopAllLayers ();
			}
			else
				audioPlayer.playSequence (target, true);

			// The icon follows the player's state after the call rather than the branch taken, so
			// it shows Play if playSequence leaves nothing playing.
			if (audioPlayer.isPlaying ())
				playButton.setIcon (STOP_ICON);
			else
				playButton.setIcon (PLAY_ICON);
		}
	}

	private void onAddEntry ()
	{
		SoundSequence target = getTarget ();
		if (target != null)
		{
			target.addEntry ();
			tableModel.fireTableDataChanged ();
		}
	}

	private void onDeleteEntry ()
	{
		SoundSequence target = getTarget ();
		if (target != null)
		{
			// Acts on the lead selection row; updateButtonEnabling enables delete only when that
			// index is 0 or more.
			int index = table.getSelectionModel ().getLeadSelectionIndex ();
			target.removeEntry (target.getEntries ().get (index));
			tableModel.fireTableDataChanged ();
		}
	}

	private void onMoveDownEntry ()
	{
		SoundSequence target = getTarget ();
		if (target != null)
		{
			int index = table.getSelectionModel ().getLeadSelectionIndex ();
			// Down is enabled only below the last row: with 3 rows and row 1 selected, the entry
			// moves to index 2.
			target.moveEntry (target.getEntries ().get (index), index + 1);
			tableModel.fireTableDataChanged ();
		}
	}

	private void onMoveUpEntry ()
	{
		SoundSequence target = getTarget ();
		if (target != null)
		{
			int index = table.getSelectionModel ().getLeadSelectionIndex ();
			// Up is enabled only for index above 0, so the target index is never below 0.
			target.moveEntry (target.getEntries ().get (index), index - 1);
			tableModel.fireTableDataChanged ();
		}
	}

	private void updateButtonEnabling ()
	{
		int index = table.getSelectionModel ().getLeadSelectionIndex ();
		deleteButton.setEnabled (index >= 0);
		moveUpButton.setEnabled (index > 0);
		// With 3 rows: index 2 enables delete and up but not down; index 0 enables delete and
		// down; index -1 (no selection) disables all three.
		moveDownButton.setEnabled (index >= 0 && index < tableModel.getRowCount () - 1);
	}

	/**
	 * Edits the Clip column with a TreeChooserButton: picking a clip stores it and ends editing,
	 * and cancelling ends editing too, leaving the clip that getTableCellEditorComponent preloaded
	 * as the value.
	 */
	private class EntryCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		public EntryCellEditor ()
		{
			button = new TreeChooserButton ()
			{
				@Override
				protected void selectionChanged (ProjectComponent selection)
				{
					currentSelection = selection;
					fireEditingStopped ();
				}

				@Override
				protected void canceled ()
				{
					fireEditingStopped ();
				}
			};
			button.setEnabledType (SoundClip.class);

			button.setBorderPainted (false);
			button.setBackground (Color.WHITE);
		}

		@Override
		public Object getCellEditorValue ()
		{
			// The held selection is handed out once and cleared, so a later read without a fresh
			// editor setup returns null.
			Object result = currentSelection;
			currentSelection = null;
			return result;
		}

		@Override
		public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column)
		{
			SoundSequence target = getTarget ();
			// Uses the target without a null check; the table has rows only when a target is set.
			SoundSequenceEntry entry = target.getEntries ().get (row);

			// The chooser tree is rooted at the entry's project and opened at its scene, with the
			// entry's current clip preselected.
			button.setChoiceRoot (entry.getAncestorByType (PatchworkProject.class));
			button.setExpandRoot (entry.getAncestorByType (Scene.class));
			currentSelection = entry.getSoundClip ();
			button.setSelected (currentSelection);
			return button;
		}

		private TreeChooserButton button;
		private ProjectComponent currentSelection;
	}

	/**
	 * Rows are the target's entries in list order; the row count is 0 when no target is set.
	 */
	private class SequenceEntryTableModel extends AbstractTableModel
	{
		@Override
		public String getColumnName (int column)
		{
			switch (column)
			{
				case 0: return "Index";
				case 1: return "Layer";
				case 2: return "Clip";
				case 3: return "Loop";
				case 4: return "Volume";
				case 5: return "Start Delay";
				case 6: return "Fade In";
			}
			return super.getColumnName (column);
		}

		@Override
		public Class<?> getColumnClass (int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return Integer.class;
				case 1: return String.class;
				case 2: return SoundClip.class;
				case 3: return Boolean.class;
				case 4: return Float.class;
				case 5: return Float.class;
				case 6: return Float.class;
			}
			return super.getColumnClass (columnIndex);
		}

		@Override
		public int getRowCount ()
		{
			SoundSequence target = getTarget ();
			return target == null ? 0 : target.getEntries ().size ();
		}

		@Override
		public int getColumnCount ()
		{
			// Matches the seven names and classes defined for columns 0 to 6.
			return 7;
		}

		@Override
		public Object getValueAt (int rowIndex, int columnIndex)
		{
			SoundSequence target = getTarget ();
			if (target == null)
				return null;
			SoundSequenceEntry entry = target.getEntries ().get (rowIndex);
			switch (columnIndex)
			{
				// The Index column shows the row position, not a value stored in the entry.
				case 0: return rowIndex;
				case 1: return entry.getLayerID ();
				case 2: return entry.getSoundClip ();
				case 3: return entry.isLoop ();
				case 4: return entry.getVolume ();
				// Stored milliseconds shown as seconds: 1500 becomes 1.5f.
				case 5: return (float)entry.getStartDelayMillis () / 1000;
				case 6: return (float)entry.getTransitionMillis () / 1000;
			}
			return null;
		}

		@Override
		public boolean isCellEditable (int rowIndex, int columnIndex)
		{
			// Only the Index column is read-only.
			return columnIndex > 0;
		}

		@Override
		public void setValueAt (Object aValue, int rowIndex, int columnIndex)
		{
			SoundSequence target = getTarget ();
			SoundSequenceEntry entry = target.getEntries ().get (rowIndex);
			switch (columnIndex)
			{
				case 1: entry.setLayerID ((String)aValue); break;
				case 2: entry.setSoundClip ((SoundClip)aValue); break;
				case 3: entry.setLoop ((Boolean)aValue); break;
				case 4: entry.setVolume ((Float)aValue); break;
				// Seconds back to milliseconds with truncation toward zero: 1.5f gives 1500, and
				// 0.0015f gives 1.
				case 5: entry.setStartDelayMillis ((int)((Float)aValue * 1000)); break;
				case 6: entry.setTransitionMillis ((int)((Float)aValue * 1000)); break;
			}
			fireTableCellUpdated (rowIndex, columnIndex);
			// Fired for every committed edit, even when the new value equals the old one.
			fireTargetModified ();
		}
	}

	public static final Icon PLAY_ICON = IconLoader.loadIcon ("openiconlibrary/media-playback-start-7.png");
	public static final Icon STOP_ICON = IconLoader.loadIcon ("openiconlibrary/media-playback-stop-7.png");

	private JButton addButton;
	private JButton deleteButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton playButton;

	private JTable table;
	private SequenceEntryTableModel tableModel;

	private SimulationClock simulationClock = new SimulationClock (20);
	private LayeredAudioPlayer audioPlayer;
}
