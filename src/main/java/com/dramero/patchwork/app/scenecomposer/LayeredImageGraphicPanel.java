/*
 * Edits a LayeredImageGraphic. The panel places margins and common settings beside a pivot section
 * and an embedded LayeredImagePanel for the graphic's layered image. The pivot can come from a
 * node in a COLLADA file or from a manual point, and the manual point is editable only while no
 * node is selected. Each user edit writes to the target and calls fireTargetModified, and
 * modifications reported by the embedded panel are passed on the same way. targetSet reloads all
 * controls, with the combo listeners detached so that loading is not treated as an edit. The class
 * also supplies a scan-import auto-crop region and image file filters keyed to the scene and
 * scene-location IDs.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.layeredimage.LayeredImagePanel;
import com.dramero.patchwork.app.scanimport.ScanImportPanel;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class LayeredImageGraphicPanel extends LocationLayerGraphicPanel<LayeredImageGraphic>
{
	private ColladaFileComboBox filenameCombo;
	private ActionListener filenameComboListener;
	private JComboBox nodeNameCombo;
	private ActionListener nodeNameComboListener;
	private PointPanel pivotPanel;
	private PointPanel manualPivotPanel;
	private LayeredImagePanel layeredImagePanel;

	
	public LayeredImageGraphicPanel() { }
	
	public LayeredImageGraphicPanel(boolean showHeaderLabel)
	{
		super(showHeaderLabel);
	}
	
	
	@Override
	protected void targetSet()
	{
		super.targetSet();
		LayeredImageGraphic target = getTarget();
		// Detached so that setSelectedItem below does not call setPivotFilename with the value
		// just read from the target.
		filenameCombo.removeActionListener(filenameComboListener);
		if (target != null) {
			layeredImagePanel.setTarget(target.getLayeredImage());
			filenameCombo.setColladaParentDir(target.getIODirectory(IOFileType.COLLADA));
			filenameCombo.setSelectedItem(target.getPivotFilename());
		}
		else {
			layeredImagePanel.setTarget(null);
			filenameCombo.setColladaParentDir(null);
			// With no target, updatePointPanels does nothing, so the manual point is cleared here
			// instead.
			manualPivotPanel.setValue(null);
		}
		filenameCombo.addActionListener(filenameComboListener);
		updatePointPanels();
		updateNodeNameCombo();
	}

	@Override
	protected JComponent getMainArea()
	{
		filenameCombo = new ColladaFileComboBox();
		filenameComboListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			LayeredImageGraphic target = getTarget();
			if (target == null)
				return;
			// The node list is rebuilt after the filename is stored, because the target's pivot
			// node names are read afterwards.
			target.setPivotFilename((String) filenameCombo.getSelectedItem());
			updateNodeNameCombo();
			fireTargetModified();
		}};

		nodeNameCombo = new JComboBox();
		nodeNameComboListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			LayeredImageGraphic target = getTarget();
			if (target == null)
				return;
			target.setPivotNodeName((String) nodeNameCombo.getSelectedItem());
			// Refreshing the point panels also switches the manual point on or off, depending on
			// whether a node is now selected.
			updatePointPanels();
			fireTargetModified();
		}};
		
		// The layer name options offered to the embedded panel are the constant names of
		// IOFileType.
		List<String> layerNameOptions = new ArrayList<String>();
		for (IOFileType type : IOFileType.values())
			layerNameOptions.add(type.name());
		
		manualPivotPanel = new PointPanel() {
		@Override
		protected void valueChanged() {
			LayeredImageGraphic target = getTarget();
			if (target == null)
				return;
			target.setManualPivotPoint(manualPivotPanel.getValue());
			fireTargetModified();
		}
		@Override
		protected Range<Integer> getRange() {
			// Each point is given the range -1000 to 10000.
			return new Range<Integer>(-1000, 10000);
		}};
		
		pivotPanel = new PointPanel()
		{
			@Override
			// This class is for display only, no need for a listener
			protected void valueChanged() {}
			@Override
			protected Range<Integer> getRange() {
				return new Range<Integer>(-1000, 10000);
			}
		};
		
		JButton updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			LayeredImageGraphic target = getTarget();
			if (target == null)
				return;
			// The target recomputes its pivot point, and then the displayed points are refreshed
			// from it.
			target.updatePivotPoint();
			updatePointPanels();
			fireTargetModified();
		}});
		pivotPanel.setEnabled(false);
		
		layeredImagePanel = new LayeredImagePanel(layerNameOptions)
		{
			@Override
			protected File getDefaultImageDir()
			{
				// Qualified with the outer instance so that the call reaches this panel's graphic
				// rather than a getTarget of the anonymous LayeredImagePanel.
				LayeredImageGraphic target = LayeredImageGraphicPanel.this.getTarget();
				return (target == null ? null :
					target.getIODirectory(IOFileType.LAYER_SCANS));
			}
			@Override
			protected List<FileFilter> getChoosableFileFilters() {
				// The filters are rebuilt from the current target on each call, so they follow
				// target changes.
				return getFileFilters();
			}
		};
		layeredImagePanel.addListener(new TargetablePanelListener()
		{
			public void targetModified(TargetablePanel<?> source) {
				fireTargetModified();
			}
			public void targetChanged(TargetablePanel<?> source) {
				// No need to do anything
			}
		});
		
		// Update the node name combo, which calls updatePointPanels()
		updateNodeNameCombo();

		List<LabeledRow> pivotRows = new ArrayList<LabeledRow>();
		pivotRows.add(new LabeledRow("COLLADA File: ", filenameCombo, true));
		pivotRows.add(new LabeledRow("Pivot Node: ", nodeNameCombo, true));
		pivotRows.add(new LabeledRow("Pivot Point: ", pivotPanel, true));
		pivotRows.add(new LabeledRow("Manual Point: ", manualPivotPanel, true));
		JPanel updatePanel = new JPanel(new BorderLayout());
		updatePanel.add(updateButton, BorderLayout.EAST);
		pivotRows.add(new LabeledRow("", updatePanel, true));
		
		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.add(getMarginsPanel());
		leftPanel.add(new LabeledRowPanel("Pivot", pivotRows));
		leftPanel.add(getCommonSettingsPanel());
		
		JPanel result = new JPanel(new BorderLayout(10, 10));
		result.add(leftPanel, BorderLayout.WEST);
		result.add(layeredImagePanel, BorderLayout.CENTER);
		return result;
	}
	

	@Override
	protected ScanImportPanel getScanImportPanel()
	{
		// Return an autocrop region corresponding to the entire target
		return new ScanImportPanel()
		{
			@Override
			protected Rectangle4d getAutoCropRegion()
			{
				// The region is measured in grid units of twice CARD_SIZE. The float cast keeps
				// fractions: a 300-wide output on a 200-unit grid gives a width of 1.5 rather than
				// 1.
				int gridSize = PatchworkProject.CARD_SIZE*2;
				LayeredImageGraphic target = LayeredImageGraphicPanel.this.getTarget();
				if (target != null) {
					Rectangle4d outputBounds = target.getOutputBounds();
					// The region starts at x 0, offset down by the cell margin.
					return new Rectangle4d(0, TraceImagePrintable.CELL_MARGIN,
							outputBounds.getWidth()/(float) gridSize,
							outputBounds.getHeight()/(float) gridSize);
				}
				// With no target, the scan-import panel's default region is used.
				return super.getAutoCropRegion();
			}
		};
	}
	
	private void updateNodeNameCombo()
	{
		LayeredImageGraphic target = getTarget();
		nodeNameCombo.removeActionListener(nodeNameComboListener);
		// Without a target, the combo is left with an empty model, no selection and the control
		// disabled.
		ComboBoxModel model = new DefaultComboBoxModel<Object>();
		String selectedItem = null;
		nodeNameCombo.setEnabled(false);
		if (target != null) {
			List<String> nodeNames = target.getPivotNodeNames();
			// A leading null entry stands for no node, and selecting it enables the manual point.
			// This inserts into the list returned by getPivotNodeNames.
			nodeNames.add(0, null);
			model = new DefaultComboBoxModel<Object>(nodeNames.toArray());
			nodeNameCombo.setEnabled(!nodeNames.isEmpty());
			selectedItem = target.getPivotNodeName();
		}
		nodeNameCombo.setModel(model);
		// Set while the listener is detached, so loading the stored node name does not write it
		// back.
		nodeNameCombo.setSelectedItem(selectedItem);
		nodeNameCombo.addActionListener(nodeNameComboListener);
		updatePointPanels();
	}
	
	private void updatePointPanels()
	{
		LayeredImageGraphic target = getTarget();
		if (target != null) {
			pivotPanel.setValue(target.getPivotPointBeforeOffset());
			manualPivotPanel.setValue(target.getManualPivotPoint());
			// A manual pivot applies only when no pivot node is selected, so the panel is editable
			// only in that case.
			manualPivotPanel.setEnabled(nodeNameCombo.getSelectedItem() == null);
		}
	}
	
	private List<FileFilter> getFileFilters()
	{
		List<FileFilter> result = new ArrayList<FileFilter>();
		LayeredImageGraphic target = getTarget();
		if (target != null) {
			final String sceneID = target.getAncestorByType(Scene.class).getID();
			// The location filter's prefix is the scene ID, a dot and the location ID: for scene
			// "intro" and location "hall" it is "intro.hall".
			final String sceneLocationID = sceneID+"."+target.getAncestorByType(SceneLocation.class).getID();
			result.add(new FileFilter() {
				@Override
				public String getDescription() {
					return "Images for \""+sceneID+"\"";
				}
				@Override
				public boolean accept(File f) {
					// && binds tighter than ||, so directories always pass, which keeps folders
					// browsable. A file passes only if it is an image whose name starts with the
					// ID: "intro_01.png" passes the scene filter but not the "intro.hall" filter.
					return f.isDirectory() || LayeredImagePanel.IMAGE_FILTER.accept(f)
							&& f.getName().startsWith(sceneID);
				}});
			result.add(new FileFilter() {
				@Override
				public String getDescription() {
					return "Images for \""+sceneLocationID+"\"";
				}
				@Override
				public boolean accept(File f) {
					return f.isDirectory() || LayeredImagePanel.IMAGE_FILTER.accept(f)
							&& f.getName().startsWith(sceneLocationID);
				}});
		}
		
		// An empty list is returned when there is no target.
		return result;
	}
}
