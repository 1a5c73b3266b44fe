/*
 * Provides a Swing editor for a LayeredImage target: a list of its layers beside a preview of the
 * composite or of one selected layer, plus output settings. The list shows layers in reverse,
 * topmost first. The add, delete, promote, demote and edit buttons act on the selected entry
 * through the target's methods, then rebuild the list, re-enable controls and call
 * fireTargetModified. Layers are edited in a modal dialog whose ImageLayerPanel targets the
 * current list selection. Its edits, and those from OutputSettingsPanel, refresh the preview and
 * are passed on as modifications, while setting a new target rebuilds the list and hands the same
 * target to the output settings panel.
 */
package com.dramero.patchwork.app.layeredimage;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.common.ScrollableImagePanel;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.render.RenderAppProperties;
import com.dramero.patchwork.util.TargetableDialog;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class LayeredImagePanel extends TargetablePanel<LayeredImage>
{
	/**
	 * Directories are accepted so the chooser can browse into them; files pass only when FileUtils
	 * reports a jpg or png extension.
	 */
	public static FileFilter IMAGE_FILTER = new FileFilter()
	{
		@Override
		public String getDescription() { return "Images"; }

		@Override
		public boolean accept(File file)
		{
			if (file.isDirectory())
				return true;

			return FileUtils.hasFileExtension(file.getName(), "jpg")
					|| FileUtils.hasFileExtension(file.getName(), "png");
		}
	};

	/**
	 * layerNameOptions goes to the layer editor panel. imagePanel and outputSettingsPanel are
	 * created before makeImageDisplayPanel adds them, and all buttons exist before
	 * updateControlEnabling reads them.
	 */
	public LayeredImagePanel(List<String> layerNameOptions)
	{
		super(new BorderLayout(5, 5));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		split.setDividerLocation(200);

		imagePanel = new ScrollableImagePanel();

		final ImageLayerPanel imageLayerPanel = new ImageLayerPanel(layerNameOptions);
		// Layer edits change the composite, so the preview is recomputed and the edit is reported
		// as a modification of this panel's target.
		imageLayerPanel.addListener(new TargetablePanelListener()
		{
			@Override
			public void targetModified(TargetablePanel<?> source)
			{
				updateImageDisplay();
				repaint();
				fireTargetModified();
			}

			@Override
			public void targetChanged(TargetablePanel<?> source) { }
		});
		imageLayerDialog = new TargetableDialog<ImageLayer>(
				SwingUtilities.getWindowAncestor(this),
				"Edit Image Layer",
				Dialog.ModalityType.APPLICATION_MODAL,
				null,
				imageLayerPanel);

		outputSettingsPanel = new OutputSettingsPanel();
		// Output settings are written into the target itself, so only the preview and a
		// modification event are needed here.
		outputSettingsPanel.addListener(new TargetablePanelListener()
		{
			@Override
			public void targetModified(TargetablePanel<?> source)
			{
				updateImageDisplay();
				fireTargetModified();
			}

			@Override
			public void targetChanged(TargetablePanel<?> source) { }
		});

		split.add(makeLayerListPanel());
		split.add(makeImageDisplayPanel());

		add(split, BorderLayout.CENTER);

		setPreferredSize(new Dimension(620, 480));
		updateControlEnabling();
	}

	/**
	 * Creates one chooser on first use, held in a static field and shared by every panel;
	 * multi-selection lets one approval add several layers.
	 */
	public static JFileChooser getImageFileChooser()
	{
		if (FILE_CHOOSER == null)
		{
			FILE_CHOOSER = new JFileChooser();
			FILE_CHOOSER.setFileSelectionMode(JFileChooser.FILES_ONLY);
			FILE_CHOOSER.setMultiSelectionEnabled(true);
		}
		return FILE_CHOOSER;
	}

	/**
	 * The list is rebuilt before enabling is recomputed, so enabling sees the new list and
	 * selection.
	 */
	@Override
	protected void targetSet()
	{
		updateLayersFromTarget();
		updateControlEnabling();
		outputSettingsPanel.setTarget(getTarget());
	}

	/**
	 * Start folder for the chooser, built from BASE_DIR and IMAGE_INPUT_DIR; together with
	 * getChoosableFileFilters it is a hook subclasses can override.
	 */
	protected File getDefaultImageDir()
	{
		return new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.IMAGE_INPUT_DIR.getValue());
	}

	protected List<FileFilter> getChoosableFileFilters()
	{
		return Collections.emptyList();
	}

	private Component makeLayerListPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(2, 0));

		// Single selection, because every button acts on one layer.
		layerList = new JList();
		layerList.setVisibleRowCount(4);
		layerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		layerList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				onLayerSelection();
			}
		});

		final Icon layerIcon = IconLoader.loadIcon("silk/image.png");
		// Keeps the default text of each row, which DefaultListCellRenderer takes from the layer's
		// toString, and adds the same icon to every row.
		layerList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (component instanceof JLabel)
				{
					JLabel label = (JLabel)component;
					label.setIcon(layerIcon);
				}
				return component;
			}
		});

		// One row of five equal cells for the five layer buttons.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 5, 2, 2));

		addButton = new JButton(IconLoader.loadIcon("silk/image_add.png"));
		addButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onAddLayer();
			}
		});
		buttonPanel.add(addButton);

		deleteButton = new JButton(IconLoader.loadIcon("silk/image_delete.png"));
		deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onDeleteLayer();
			}
		});
		buttonPanel.add(deleteButton);

		promoteButton = new JButton(IconLoader.loadIcon("silk/arrow_up.png"));
		promoteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onPromoteLayer();
			}
		});
		buttonPanel.add(promoteButton);

		demoteButton = new JButton(IconLoader.loadIcon("silk/arrow_down.png"));
		demoteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onDemoteLayer();
			}
		});
		buttonPanel.add(demoteButton);

		editButton = new JButton(IconLoader.loadIcon("silk/image_edit.png"));
		editButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onEditLayer();
			}
		});
		buttonPanel.add(editButton);

		panel.add(new JScrollPane(layerList), BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createTitledBorder("Image Layers"));

		return panel;
	}

	private Component makeImageDisplayPanel()
	{
		JPanel panel = new JPanel(new BorderLayout(0, 5));

		JPanel topPanel = new JPanel(new BorderLayout());

		selectedOnlyCheckbox = new JCheckBox("Show selected layer only");
		selectedOnlyCheckbox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateImageDisplay();
			}
		});

		JButton refreshButton = new JButton(IconLoader.loadIcon("silk/arrow_refresh.png"));
		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRefresh();
			}
		});

		topPanel.add(selectedOnlyCheckbox, BorderLayout.WEST);
		topPanel.add(refreshButton, BorderLayout.EAST);

		imageInfoLabel = new JLabel(" ");

		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(imagePanel, BorderLayout.CENTER);
		panel.add(outputSettingsPanel, BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createTitledBorder("Image"));

		return panel;
	}

	/**
	 * Asks the target to refresh its layers, then redraws even with no target so the preview
	 * clears.
	 */
	private void onRefresh()
	{
		LayeredImage target = getTarget();
		if (target != null)
		{
			target.refresh();
		}

		updateImageDisplay();
	}

	/**
	 * Filters are reset on each call because the chooser is shared, then the image filter and any
	 * subclass filters are added.
	 */
	private void onAddLayer()
	{
		JFileChooser chooser = getImageFileChooser();
		chooser.setCurrentDirectory(getDefaultImageDir());
		chooser.resetChoosableFileFilters();
		chooser.addChoosableFileFilter(IMAGE_FILTER);
		for (FileFilter choosableFilter : getChoosableFileFilters())
			chooser.addChoosableFileFilter(choosableFilter);
		int result = chooser.showOpenDialog(this);
		if (result == JFileChooser.APPROVE_OPTION)
		{
			// Each chosen file becomes its own layer on top of the stack; every addLayer call
			// invalidates the target and fires its change event.
			for (File file : chooser.getSelectedFiles())
			{
				ImageLayer newLayer = new ImageLayer(file);
				getTarget().addLayer(newLayer);
			}

			updateLayersFromTarget();
			updateControlEnabling();
			fireTargetModified();
		}
	}

	/**
	 * The list rebuild, enabling and modification event run even when nothing was selected or the
	 * dialog was cancelled.
	 */
	private void onDeleteLayer()
	{
		ImageLayer selectedLayer = (ImageLayer)layerList.getSelectedValue();
		if (selectedLayer != null)
		{
			int result = JOptionPane.showConfirmDialog(this,
					"Delete layer \"" + selectedLayer + "\"?",
					"Confirm Delete", JOptionPane.OK_CANCEL_OPTION);

			if (result == JOptionPane.OK_OPTION)
			{
				getTarget().removeLayer(selectedLayer);
			}
		}

		updateLayersFromTarget();
		updateControlEnabling();
		fireTargetModified();
	}

	/**
	 * The list's first row is the last layer, so promoting moves the entry up one row;
	 * updateLayersFromTarget restores the selection afterwards.
	 */
	private void onPromoteLayer()
	{
		ImageLayer selectedLayer = (ImageLayer)layerList.getSelectedValue();
		if (selectedLayer != null)
		{
			getTarget().promoteLayer(selectedLayer);
		}

		updateLayersFromTarget();
		updateControlEnabling();
		fireTargetModified();
	}

	private void onDemoteLayer()
	{
		ImageLayer selectedLayer = (ImageLayer)layerList.getSelectedValue();
		if (selectedLayer != null)
		{
			getTarget().demoteLayer(selectedLayer);
		}

		updateLayersFromTarget();
		updateControlEnabling();
		fireTargetModified();
	}

	/**
	 * The dialog's panel already targets the selected layer, set in onLayerSelection.
	 */
	private void onEditLayer()
	{
		imageLayerDialog.showDialog();
	}

	/**
	 * Keeps the edit dialog's target in step with the list; a cleared selection gives it null.
	 */
	private void onLayerSelection()
	{
		imageLayerDialog.getTargetablePanel().setTarget((ImageLayer)layerList.getSelectedValue());
		updateImageDisplay();
		updateControlEnabling();
	}

	/**
	 * With the checkbox ticked, the selected layer's processed image is shown unscaled; otherwise
	 * the target's composite, scaled if an output size is set. No target or no selection leaves
	 * the preview empty.
	 */
	private void updateImageDisplay()
	{
		BufferedImage image = null;
		LayeredImage target = getTarget();
		if (target != null)
		{
			if (selectedOnlyCheckbox.isSelected())
			{
				ImageLayer selectedLayer = (ImageLayer)layerList.getSelectedValue();
				if (selectedLayer != null)
					image = selectedLayer.getProcessedImage();
			}
			else
			{
				image = target.getCompositeImage();
			}
		}

		if (image != null)
			imageInfoLabel.setText("Image Size: " + image.getWidth() + " x " + image.getHeight());
		else
			imageInfoLabel.setText(" ");

		imagePanel.setImage(image);
	}

	/**
	 * Indices are in reversed list order: index 0 is the top layer, so promote is off there, and
	 * the last index is the bottom layer, so demote is off there. Example with 3 layers: index 1
	 * enables both, index 0 only demote, index 2 only promote.
	 */
	private void updateControlEnabling()
	{
		int selectedLayerIndex = layerList.getSelectedIndex();

		LayeredImage target = getTarget();

		addButton.setEnabled(target != null);
		deleteButton.setEnabled(selectedLayerIndex >= 0);
		promoteButton.setEnabled(selectedLayerIndex > 0);
		demoteButton.setEnabled(target != null && selectedLayerIndex >= 0
				&& selectedLayerIndex < target.getLayers().size() - 1);
		editButton.setEnabled(selectedLayerIndex >= 0);
	}

	private void updateLayersFromTarget()
	{
		// The selection is read first because replacing the model clears it; afterwards it is
		// restored by value and scrolled into view.
		ImageLayer restoreLayer = (ImageLayer)layerList.getSelectedValue();

		// list shows the topmost layer first
		DefaultListModel listModel = new DefaultListModel();
		LayeredImage target = getTarget();
		if (target != null)
		{
			List<ImageLayer> layers = target.getLayers();
			// Runs from the last layer down, so the layer drawn on top appears first.
			for (int i = layers.size() - 1; i >= 0; --i)
			{
				ImageLayer layer = layers.get(i);
				listModel.addElement(layer);
			}
		}
		layerList.setModel(listModel);

		if (restoreLayer != null)
			layerList.setSelectedValue(restoreLayer, true);

		updateImageDisplay();
		updateControlEnabling();
	}

	private JButton addButton;
	private JButton deleteButton;
	private JButton promoteButton;
	private JButton demoteButton;
	private JButton editButton;
	private JList layerList;
	private JCheckBox selectedOnlyCheckbox;
	private JLabel imageInfoLabel;
	private final ScrollableImagePanel imagePanel;
	private final TargetableDialog<ImageLayer> imageLayerDialog;
	private final OutputSettingsPanel outputSettingsPanel;

	/**
	 * Created lazily by getImageFileChooser and shared by all instances.
	 */
	private static JFileChooser FILE_CHOOSER;
}
