/*
 * A Swing editor for one MotionKeyframesGraphic with controls for a COLLADA input file, ortho and
 * cutout frame mesh IDs, translation and rotation keyframe modes, pixel snap, a linked graphic,
 * and a checkbox table of animation node names. getMainArea builds these controls and their
 * listeners; each listener writes its change into the current target and then calls
 * fireTargetModified. targetSet copies the target's values back into the controls with listeners
 * detached, then rebuilds the node table, the frame combos and the mode combos. targetSet and the
 * refresh helpers use the fields getMainArea fills, so getMainArea must run before them.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.MotionKeyframesGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.MotionKeyframesGraphic.KeyframeMode;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

public class MotionKeyframeGraphicPanel extends LocationLayerGraphicPanel<MotionKeyframesGraphic>
{
	/**
	 * Of the listeners made here, only those of the two buttons are attached now. The filename,
	 * pixel-snap, frame and mode listeners are attached later by targetSet, updateFrameCombos and
	 * updateRadioButtons. Each of those detaches its listener before setting values, so filling a
	 * control never writes back into the target.
	 */
	@Override
	protected JComponent getMainArea()
	{
		this.filenameCombo = new ColladaFileComboBox();
		this.filenameComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				// Sets the filename before the table and frame combos are refreshed, because those
				// read their lists from the target and should see the new filename.
				if(target != null)
				{
					target.setInputFilename((String)MotionKeyframeGraphicPanel.this.filenameCombo.getSelectedItem());
					MotionKeyframeGraphicPanel.this.tableModel.update();
					MotionKeyframeGraphicPanel.this.updateFrameCombos();
					MotionKeyframeGraphicPanel.this.fireTargetModified();
				}
			}
		};
		
		this.orthoFrameCombo = new JComboBox();
		this.orthoFrameComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				if(target != null)
				{
					target.setOrthoFrameMeshID((String)MotionKeyframeGraphicPanel.this.orthoFrameCombo.getSelectedItem());
					MotionKeyframeGraphicPanel.this.fireTargetModified();
				}
			}
		};
		
		this.cutoutFrameCombo = new JComboBox();
		this.cutoutFrameComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				if(target != null)
				{
					target.setCutoutFrameMeshID((String)MotionKeyframeGraphicPanel.this.cutoutFrameCombo.getSelectedItem());
					MotionKeyframeGraphicPanel.this.fireTargetModified();
				}
			}
		};
		
		// selectionChanged casts the chosen component to LocationLayerGraphic. The enabled-types
		// set built just below limits the chooser to that type, which is what makes the cast hold.
		this.graphicButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				MotionKeyframeGraphicPanel.this.getTarget().setGraphic((LocationLayerGraphic)selection);
				MotionKeyframeGraphicPanel.this.fireTargetModified();
			}
		};
		
		Set<Class<?>> types = new HashSet<>();
		types.add(LocationLayerGraphic.class);
		this.graphicButton.setEnabledTypes(types);
		
		this.translationModeCombo = makeKeyframeModeCombo();
		this.rotationModeCombo = makeKeyframeModeCombo();
		
		// A single listener serves both mode combos and writes both modes from their current
		// selections. A change in either combo therefore also re-applies the other combo's value.
		this.modeComboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				if(target != null)
				{
					target.setRotationKeyframeMode((KeyframeMode)MotionKeyframeGraphicPanel.this.rotationModeCombo.getSelectedItem());
					target.setTranslationKeyframeMode((KeyframeMode)MotionKeyframeGraphicPanel.this.translationModeCombo.getSelectedItem());
					MotionKeyframeGraphicPanel.this.fireTargetModified();
				}
			}
		};
		
		this.pixelSnapCheckbox = new JCheckBox();
		this.pixelSnapListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				// This calls fireTargetModified(), like the other settings.
				if(target != null)
				{
					target.setPixelSnapEnabled(MotionKeyframeGraphicPanel.this.pixelSnapCheckbox.isSelected());
					MotionKeyframeGraphicPanel.this.fireTargetModified();
				}
			}
		};
		
		// Save Samples and Refresh hand straight off to the target. Neither calls
		// fireTargetModified, and both do nothing when no target is set.
		final JButton saveSamplesButton = new JButton("Save Samples");
		saveSamplesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				if(target != null)
					target.saveSamples();
			}
		});
		
		final JButton refreshButton = new JButton("Refresh", IconLoader.loadIcon("silk/arrow_refresh.png"));
		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
				
				if(target != null)
					target.refresh();
			}
		});
		
		List<LabeledRow> colladaRows = new ArrayList<>();
		colladaRows.add(new LabeledRow("Input Filename:", this.filenameCombo, true));
		
		this.orthoFrameRow = new LabeledRow("Ortho Frame ID:", this.orthoFrameCombo, true);
		colladaRows.add(this.orthoFrameRow);
		
		this.cutoutFrameRow = new LabeledRow("Cutout Frame ID:", this.cutoutFrameCombo, true);
		colladaRows.add(this.cutoutFrameRow);
		
		JPanel colladaPanel = new JPanel(new BorderLayout(8, 8));
		colladaPanel.add(new LabeledRowPanel(colladaRows), BorderLayout.NORTH);
		// createNodeNameTable is what assigns tableModel. It has to run before the update call
		// below and before the filename listener can run, since both use tableModel.
		colladaPanel.add(new JScrollPane(createNodeNameTable()), BorderLayout.CENTER);
		
		Border titleBorder = BorderFactory.createTitledBorder("COLLADA Link");
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		colladaPanel.setBorder(BorderFactory.createCompoundBorder(titleBorder, emptyBorder));
		
		List<LabeledRow> animRows = new ArrayList<>();
		animRows.add(new LabeledRow("Translation Mode:", this.translationModeCombo));
		animRows.add(new LabeledRow("Rotation Mode:", this.rotationModeCombo));
		animRows.add(new LabeledRow("Pixel Snap:", this.pixelSnapCheckbox));
		animRows.add(new LabeledRow("Graphic:", this.graphicButton, true));
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(refreshButton);
		buttonPanel.add(saveSamplesButton);
		
		animRows.add(new LabeledRow("", buttonPanel, true));
		
		JPanel result = new JPanel(new GridLayout(1, 2));
		result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));
		
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		result.add(left);
		
		JPanel right = new JPanel();
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		result.add(right);
		
		left.add(new LabeledRowPanel("Animation", animRows));
		left.add(getMarginsPanel());
		left.add(getCommonSettingsPanel());
		
		right.add(colladaPanel);
		
		// Fills the node table from whatever target is present when the area is built. With no
		// target, the table is left with zero rows.
		this.tableModel.update();
		
		return result;
	}
	
	/**
	 * Runs super.targetSet first, then pushes the new target's state into the controls. The
	 * filename and pixel-snap listeners are removed around the setters, so setSelectedItem and
	 * setSelected do not call back into the target. For a null target, only the directory, the
	 * chooser roots and the graphic selection are cleared.
	 */
	@Override
	protected void targetSet()
	{
		super.targetSet();
		MotionKeyframesGraphic target = getTarget();
		
		this.filenameCombo.removeActionListener(this.filenameComboListener);
		this.pixelSnapCheckbox.removeActionListener(this.pixelSnapListener);
		
		if(target != null)
		{
			this.filenameCombo.setColladaParentDir(target.getIODirectory(IOFileType.COLLADA));
			this.filenameCombo.setSelectedItem(target.getInputFilename());
			// The graphic can be chosen from anywhere under the target's Card ancestor. The
			// chooser opens expanded at the target's parent component.
			this.graphicButton.setChoiceRoot(target.getAncestorByType(Card.class));
			this.graphicButton.setExpandRoot(target.getParentComponent());
			this.pixelSnapCheckbox.setSelected(target.isPixelSnapEnabled());
			this.graphicButton.setSelected(target.getGraphic());
		}
		else
		{
			this.filenameCombo.setColladaParentDir(null);
			this.graphicButton.setChoiceRoot(null);
			this.graphicButton.setExpandRoot(null);
			this.graphicButton.setSelected(null);
		}
		
		this.filenameCombo.addActionListener(this.filenameComboListener);
		this.pixelSnapCheckbox.addActionListener(this.pixelSnapListener);
		
		this.tableModel.update();
		updateFrameCombos();
		updateRadioButtons();
	}
	
	/**
	 * The combo lists every KeyframeMode constant in declaration order. updateRadioButtons uses
	 * index 0, the first constant, as the fallback when there is no target.
	 */
	private JComboBox makeKeyframeModeCombo()
	{
		JComboBox result = new JComboBox(KeyframeMode.values());
		return result;
	}
	
	private ColladaFileComboBox filenameCombo;
	private JComboBox orthoFrameCombo;
	private JComboBox cutoutFrameCombo;

	private TreeChooserButton graphicButton;
	private JComboBox translationModeCombo;
	private JComboBox rotationModeCombo;
	private JCheckBox pixelSnapCheckbox;
	
	/**
	 * These listeners are kept in fields so the same instances can be removed and re-added around
	 * programmatic updates.
	 */
	private ActionListener filenameComboListener;
	private ActionListener orthoFrameComboListener;
	private ActionListener cutoutFrameComboListener;
	private ActionListener modeComboListener;
	private ActionListener pixelSnapListener;
	
	/**
	 * The rows are kept so a whole row can be enabled or disabled when its combo has no IDs to
	 * offer.
	 */
	private LabeledRow orthoFrameRow;
	private LabeledRow cutoutFrameRow;
	
	private AnimationNodeTableModel tableModel;
	
	/**
	 * The first column holds the selection checkboxes, so it is capped at 60 pixels wide. The node
	 * names fill the remaining width.
	 */
	private JTable createNodeNameTable()
	{
		this.tableModel = new AnimationNodeTableModel();
		
		JTable table = new JTable();
		table.setModel(this.tableModel);
		table.getColumnModel().getColumn(0).setMaxWidth(60);
		table.setRowHeight(25);
		table.setRowSelectionAllowed(true);
		table.setShowVerticalLines(false);
		table.setPreferredScrollableViewportSize(new Dimension(300, 100));
		return table;
	}
	
	/**
	 * Table model with one row per possible animation node name. Column 0 is an editable Boolean
	 * that tells whether the name is selected, and column 1 is the read-only name.
	 */
	private class AnimationNodeTableModel extends AbstractTableModel
	{
		/**
		 * Rebuilds both collections from the target. The target's current names are kept only if
		 * they are also possible names. For example, possible [a, b, c] with target names [b, x]
		 * gives three rows with only b checked, and x no longer appears. The target keeps x until
		 * a checkbox is next edited.
		 */
		void update()
		{
			this.possibleNodeNames.clear();
			this.selectedNodeNames.clear();
			
			MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
			
			if(target != null)
			{
				this.possibleNodeNames.addAll(target.getPossibleAnimationNodeNames());
				
				for(String nodeName : target.getAnimationNodeNames())
					if(this.possibleNodeNames.contains(nodeName))
						this.selectedNodeNames.add(nodeName);
			}
			
			fireTableDataChanged();
		}
		
		@Override
		public String getColumnName(int column)
		{
			switch(column)
			{
			case 0: return "Select";
			case 1: return "Animation Node Name";
			}
			
			return super.getColumnName(column);
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			switch(columnIndex)
			{
			case 0:
				return Boolean.class;
				
			case 1:
				return String.class;
			}
			
			return super.getColumnClass(columnIndex);
		}

		@Override
		public int getRowCount()
		{
			return this.possibleNodeNames.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			String possibleNode = this.possibleNodeNames.get(rowIndex);
			
			switch(columnIndex)
			{
			case 0:
				return this.selectedNodeNames.contains(possibleNode);
				
			case 1:
				return possibleNode;
			}
			
			return null;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnIndex == 0;
		}
		
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			boolean isSelected = (Boolean)aValue;
			String possibleNode = this.possibleNodeNames.get(rowIndex);
			
			if(isSelected)
				this.selectedNodeNames.add(possibleNode);
			else
				this.selectedNodeNames.remove(possibleNode);
			
			MotionKeyframesGraphic target = MotionKeyframeGraphicPanel.this.getTarget();
			
			if(target != null)
			{
				target.setAnimationNodeNames(this.selectedNodeNames);
				MotionKeyframeGraphicPanel.this.fireTargetModified();
			}
		}
		
		private final List<String> possibleNodeNames = new ArrayList<>();
		private final Set<String> selectedNodeNames = new HashSet<>();
	}
	
	/**
	 * Refreshes the ortho combo and then the cutout combo from the target's possible IDs and
	 * current IDs. With no target, each combo gets an empty list and a null selection.
	 */
	private void updateFrameCombos()
	{
		MotionKeyframesGraphic target = getTarget();
		
		String selectedItem = null;
		List<String> nodeIDs = Collections.emptyList();
		
		if(target != null)
		{
			nodeIDs = target.getPossibleOrthoFrameMeshIDs();
			selectedItem = target.getOrthoFrameMeshID();
		}
		
		updateFrameCombo(this.orthoFrameRow, this.orthoFrameCombo, this.orthoFrameComboListener, nodeIDs, selectedItem);
		
		selectedItem = null;
		nodeIDs = Collections.emptyList();
		
		if(target != null)
		{
			nodeIDs = target.getPossibleCutoutFrameMeshIDs();
			selectedItem = target.getCutoutFrameMeshID();
		}
		
		updateFrameCombo(this.cutoutFrameRow, this.cutoutFrameCombo, this.cutoutFrameComboListener, nodeIDs, selectedItem);
	}
	
	/**
	 * The listener stays off while the model is replaced and the selection is restored, so the
	 * rebuild does not write back into the target.
	 */
	private void updateFrameCombo(LabeledRow row, JComboBox combo, ActionListener listener, List<String> items, String selectedItem)
	{
		combo.removeActionListener(listener);
		
		ComboBoxModel model = new DefaultComboBoxModel();
		// Leading null entry lets the user clear the selection
		List<String> comboItems = new ArrayList<>(items);
		comboItems.add(0, null);
		// The new DefaultComboBoxModel starts with its first entry selected, which is the leading
		// null, until setSelectedItem below replaces it.
		model = new DefaultComboBoxModel(comboItems.toArray());
		
		combo.setModel(model);
		// With no real IDs, the combo holds only the null entry and the whole row is disabled.
		row.setEnabled(!items.isEmpty());
		combo.setSelectedItem(selectedItem);
		combo.addActionListener(listener);
	}
	
	/**
	 * Despite its name, this method syncs the two keyframe-mode combos. The shared mode listener
	 * is detached from both combos first, so setting them does not write either mode back into the
	 * target.
	 */
	private void updateRadioButtons()
	{
		MotionKeyframesGraphic target = getTarget();
		
		this.translationModeCombo.removeActionListener(this.modeComboListener);
		this.rotationModeCombo.removeActionListener(this.modeComboListener);
		
		if(target != null)
		{
			this.translationModeCombo.setSelectedItem(target.getTranslationKeyframeMode());
			this.rotationModeCombo.setSelectedItem(target.getRotationKeyframeMode());
		}
		else
		{
			this.translationModeCombo.setSelectedIndex(0);
			this.rotationModeCombo.setSelectedIndex(0);
		}
		
		this.translationModeCombo.addActionListener(this.modeComboListener);
		this.rotationModeCombo.addActionListener(this.modeComboListener);
	}
}
