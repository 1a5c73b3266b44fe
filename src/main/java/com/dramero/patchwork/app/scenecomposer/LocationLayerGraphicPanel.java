/*
 * Provides an abstract Swing editor base for location layer graphics: subclasses place the
 * "Graphic" settings block from getCommonSettingsPanel and the margins editor from
 * getMarginsPanel, and both builders create the controls they wire. Each control's listener reads
 * the current target when the event fires, writes the new value into it and calls
 * fireTargetModified. In the other direction, targetSet copies the target's values into the
 * controls, with listeners detached so that loading is not reported as an edit. The same panel
 * also offers three flows that share one file chooser: save a copy of image 0, print it as a faint
 * trace, and import an aligned scan.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.layeredimage.LayeredImagePanel;
import com.dramero.patchwork.app.scanimport.ScanImportPanel;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.graphic.InterpFunction;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.AbstractViewpoint;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.OKCancelDialog;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The type bound T is not used directly here; every handler still casts getTarget() to
 * LocationLayerGraphic.
 */
public abstract class LocationLayerGraphicPanel <T extends LocationLayerGraphic> extends ProjectComponentPanel<T>
{
	/**
	 * Becomes true only at the end of getCommonSettingsPanel, and targetSet reads it so that it
	 * does not touch controls that have not been created yet and are still null.
	 */
	private boolean commonSettingsInUse;
	private JCheckBox movingWindowCheckbox;
	/**
	 * The listeners are kept in fields so that targetSet and updateFlipCheckBoxes can detach them
	 * and reattach the same instances around programmatic updates.
	 */
	private ActionListener movingWindowCheckBoxListener;
	private PointPanel sourceGridOffsetPanel;
	private PointPanel sourcePixelOffsetPanel;
	private JCheckBox flipHorizontalCheckBox;
	private JCheckBox flipVerticalCheckBox;
	private ActionListener flipListener;
	private TreeChooserButton overrideViewpointButton;
	private JComboBox interpFunctionCombo;
	private ActionListener interpFunctionListener;
	private JCheckBox interactiveAnimCheckBox;
	private ActionListener interactiveAnimListener;
	private JButton hazeColorButton;
	private JSpinner hazeAmountSpinner;
	private ChangeListener hazeAmountListener;
	private JSpinner marginFadeSpinner;
	private ChangeListener marginFadeListener;
	private MarginsPanel marginsPanel;
	/**
	 * Shared by saveImage and onImportTrace, and created in getCommonSettingsPanel, so both flows
	 * rely on that method having run; the buttons that start them are made there too.
	 */
	private JFileChooser fileChooser;
	private ScanImportPanel scanImportPanel;
	/**
	 * Built once with its panel, then refilled and reused for each import.
	 */
	private OKCancelDialog scanImportDialog;

	public LocationLayerGraphicPanel()
	{
		super();
	}

	public LocationLayerGraphicPanel(boolean showHeaderLabel)
	{
		super(showHeaderLabel);
	}

	/**
	 * Runs after the superclass has set the new target. It refreshes the margins editor only if
	 * getMarginsPanel was called, and the common controls only if getCommonSettingsPanel was
	 * called.
	 */
	@Override
	protected void targetSet()
	{
		super.targetSet();

		final LocationLayerGraphic target = (LocationLayerGraphic)getTarget();

		if (marginsPanel != null)
		{
			if (target != null)
				marginsPanel.setMarginsRegion(target.getMarginsRegion());
			else
				marginsPanel.setMarginsRegion(new Rectangle4d(0, 0, 1, 1));
		}

		if (commonSettingsInUse)
		{
			// Detaching first stops the setSelected and setValue calls below from firing the
			// listeners, which would write the same values back and call fireTargetModified for a
			// mere load.
			movingWindowCheckbox.removeActionListener(movingWindowCheckBoxListener);
			interpFunctionCombo.removeActionListener(interpFunctionListener);
			hazeAmountSpinner.removeChangeListener(hazeAmountListener);
			marginFadeSpinner.removeChangeListener(marginFadeListener);
			interactiveAnimCheckBox.removeActionListener(interactiveAnimListener);
			if (target != null)
			{
				movingWindowCheckbox.setSelected(target.isMovingWindow());
				sourceGridOffsetPanel.setValue(target.getSourceGridOffset());
				sourcePixelOffsetPanel.setValue(target.getSourcePixelOffset());
				interactiveAnimCheckBox.setSelected(target.isInteractiveWhenAnimating());
				interpFunctionCombo.setSelectedItem(target.getInterpFunction());
				hazeColorButton.setBackground(target.getHazeColor());
				hazeAmountSpinner.setValue(Double.valueOf(target.getHazeAmount()));
				marginFadeSpinner.setValue(Double.valueOf(target.getMarginFade()));
				// The viewpoint chooser's tree starts at the first element of the target's path
				// and opens at the enclosing SceneLocation.
				overrideViewpointButton.setChoiceRoot(target.getPath().get(0));
				overrideViewpointButton.setExpandRoot(target.getAncestorByType(SceneLocation.class));
				overrideViewpointButton.setSelected(target.getOverrideViewpoint());
			}
			movingWindowCheckbox.addActionListener(movingWindowCheckBoxListener);
			interpFunctionCombo.addActionListener(interpFunctionListener);
			hazeAmountSpinner.addChangeListener(hazeAmountListener);
			marginFadeSpinner.addChangeListener(marginFadeListener);
			interactiveAnimCheckBox.addActionListener(interactiveAnimListener);
			// The flip boxes go through their own helper, which also detaches flipListener and
			// clears both boxes when there is no target.
			updateFlipCheckBoxes();
		}
	}

	/**
	 * Creates every common control, its listener, the file chooser and the scan import dialog,
	 * then returns the laid-out block. Call it once before relying on targetSet to sync these
	 * controls, because a second call replaces all the fields.
	 */
	protected final JComponent getCommonSettingsPanel()
	{
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		scanImportPanel = getScanImportPanel();
		// The dialog owner is looked up from this panel's window at the moment this method runs.
		scanImportDialog = new OKCancelDialog(
				SwingUtilities.getWindowAncestor(this),
				"Align Scan",
				scanImportPanel,
				Dialog.ModalityType.APPLICATION_MODAL,
				new Dimension(700, 700));

		movingWindowCheckbox = new JCheckBox();
		// Each listener below follows the same pattern: it fetches the target at event time, does
		// nothing when the target is null, and otherwise stores the control's value and notifies.
		movingWindowCheckBoxListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setMovingWindow(movingWindowCheckbox.isSelected());
					fireTargetModified();
				}
			}
		};

		sourceGridOffsetPanel = new PointPanel()
		{
			@Override
			protected void valueChanged()
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					Point value = sourceGridOffsetPanel.getValue();
					target.setSourceGridOffset(value);
					fireTargetModified();
				}
			}

			@Override
			protected Range<Integer> getRange()
			{
				// The grid offset is limited to -2..2 in columns and rows, while the pixel offset
				// below allows -1000..1000.
				return new Range<Integer>(-2, 2);
			}
		};

		sourcePixelOffsetPanel = new PointPanel()
		{
			@Override
			protected void valueChanged()
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					Point value = sourcePixelOffsetPanel.getValue();
					target.setSourcePixelOffset(value);
					fireTargetModified();
				}
			}

			@Override
			protected Range<Integer> getRange()
			{
				return new Range<Integer>(-1000, 1000);
			}
		};

		flipHorizontalCheckBox = new JCheckBox("Horizontal");
		flipVerticalCheckBox = new JCheckBox("Vertical");
		// Both flip boxes share this listener, so a click on either box writes both flags from the
		// current state of the two boxes.
		flipListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setFlipHorizontal(flipHorizontalCheckBox.isSelected());
					target.setFlipVertical(flipVerticalCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		overrideViewpointButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					// Reads the selection back from the button and casts it to AbstractViewpoint.
					target.setOverrideViewpoint((AbstractViewpoint)overrideViewpointButton.getSelected());
					fireTargetModified();
				}
			}
		};

		interactiveAnimCheckBox = new JCheckBox();
		interactiveAnimListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setInteractiveWhenAnimating(interactiveAnimCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		// The items are all the InterpFunction values, so targetSet can select the target's
		// function directly by object.
		interpFunctionCombo = new JComboBox<InterpFunction>(InterpFunction.values());
		interpFunctionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setInterpFunction((InterpFunction)interpFunctionCombo.getSelectedItem());
					fireTargetModified();
				}
			}
		};

		// The model runs from 0.0 to 1.0 in steps of 0.05 and holds Double values; the listener
		// narrows them to float, so 0.35 is stored as 0.35f. The margin fade spinner below uses
		// the same scheme.
		hazeAmountSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((JSpinner.DefaultEditor)hazeAmountSpinner.getEditor()).getTextField().setColumns(4);
		hazeAmountListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setHazeAmount(((Double)hazeAmountSpinner.getValue()).floatValue());
					fireTargetModified();
				}
			}
		};

		marginFadeSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((JSpinner.DefaultEditor)marginFadeSpinner.getEditor()).getTextField().setColumns(4);
		marginFadeListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setMarginFade(((Double)marginFadeSpinner.getValue()).floatValue());
					fireTargetModified();
				}
			}
		};

		hazeColorButton = new JButton("Choose...");
		hazeColorButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// JColorChooser.showDialog returns null when the user cancels, which leaves both
				// the button background and the target unchanged.
				Color hazeColor = JColorChooser.showDialog(LocationLayerGraphicPanel.this, "Haze Color", ((LocationLayerGraphic)getTarget()).getHazeColor());
				if (hazeColor != null)
				{
					// The button background mirrors the chosen colour, matching what targetSet
					// shows when it loads the target.
					hazeColorButton.setBackground(hazeColor);
					((LocationLayerGraphic)getTarget()).setHazeColor(hazeColor);
					fireTargetModified();
				}
			}
		});

		final JButton saveButton = new JButton("Save a Copy...");
		saveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				saveACopy();
			}
		});

		final JButton printButton = new JButton("Print Trace", IconLoader.loadIcon("silk/printer.png"));
		printButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrintTrace();
			}
		});

		final JButton importButton = new JButton("Import Trace", IconLoader.loadIcon("silk/page_white_picture.png"));
		importButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onImportTrace();
			}
		});

		// The rows are laid out in the order they are added here, from top to bottom.
		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
		rows.add(new LabeledRowPanel.LabeledRow("Moving Window:", movingWindowCheckbox));
		rows.add(new LabeledRowPanel.LabeledRow("Interactive Anim:", interactiveAnimCheckBox));
		rows.add(new LabeledRowPanel.LabeledRow("Interp Function:", interpFunctionCombo));
		JPanel hazePanel = new JPanel(new BorderLayout(5, 0));
		hazePanel.add(hazeAmountSpinner, BorderLayout.WEST);
		hazePanel.add(hazeColorButton, BorderLayout.CENTER);
		rows.add(new LabeledRowPanel.LabeledRow("Haze:", hazePanel));
		rows.add(new LabeledRowPanel.LabeledRow("Margin Fade:", marginFadeSpinner));
		rows.add(new LabeledRowPanel.LabeledRow("Source Offset (cols, rows):", sourceGridOffsetPanel));
		rows.add(new LabeledRowPanel.LabeledRow("Source Offset (x, y):", sourcePixelOffsetPanel));
		JPanel flipPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		flipPanel.add(flipHorizontalCheckBox);
		flipPanel.add(flipVerticalCheckBox);
		rows.add(new LabeledRowPanel.LabeledRow("Flip Image:", flipPanel));

		// Set only after every control and listener above exists, so targetSet never meets a null
		// control.
		commonSettingsInUse = true;

		JPanel result = new JPanel(new BorderLayout());
		result.add(new LabeledRowPanel(rows), BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(saveButton);
		bottomPanel.add(printButton);
		bottomPanel.add(importButton);
		result.add(bottomPanel, BorderLayout.SOUTH);

		Border titleBorder = BorderFactory.createTitledBorder("Graphic");
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		result.setBorder(BorderFactory.createCompoundBorder(titleBorder, emptyBorder));

		return result;
	}

	/**
	 * Builds the margins editor and keeps it in marginsPanel so targetSet can refresh it. When the
	 * margins are cleared, the target is set to null and the editor then reloads whatever region
	 * the target reports afterward.
	 */
	protected final JComponent getMarginsPanel()
	{
		marginsPanel = new MarginsPanel()
		{
			@Override
			protected void marginsChanged()
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setMarginsRegion(marginsPanel.getMarginsRegion());
					fireTargetModified();
				}
			}

			@Override
			protected void marginsCleared()
			{
				LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
				if (target != null)
				{
					target.setMarginsRegion(null);
					marginsPanel.setMarginsRegion(target.getMarginsRegion());
					fireTargetModified();
				}
			}
		};

		return marginsPanel;
	}

	/**
	 * A factory that subclasses can override; getCommonSettingsPanel calls it once and the result
	 * is reused for every import.
	 */
	protected ScanImportPanel getScanImportPanel()
	{
		return new ScanImportPanel();
	}

	/**
	 * Supplies image index 0 of the target as the fill image for scan alignment, or null when
	 * there is no target.
	 */
	protected BufferedImage getTraceFillImage()
	{
		LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
		if (target == null)
			return null;
		return target.getImage(0);
	}

	/**
	 * Wraps image 0 in a single-page TraceImagePrintable at the given opacity. A null return when
	 * there is no target makes onPrintTrace stop before any printer dialog appears.
	 */
	protected Printable getTracePrintable(float alpha)
	{
		LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
		if (target == null)
			return null;
		return new TraceImagePrintable(Collections.singletonList(target.getImage(0)), alpha);
	}

	protected void saveACopy()
	{
		LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
		if (target == null)
			return;
		File snapshotDir = PatchworkComposerProperties.getIODirectory(IOFileType.SNAPSHOT);
		BufferedImage snapshot = target.getImage(0);
		// The suggested name is the target's getIDPath(3) plus ".png", placed in the snapshot
		// directory.
		String filename = target.getIDPath(3) + ".png";
		saveImage(snapshot, snapshotDir, filename);
	}

	/**
	 * Resets the chooser to the image filter only and suggests directory/filename, then asks for
	 * confirmation before overwriting an existing file. A null image still shows the dialogs but
	 * writes nothing, and an IOException is only printed.
	 */
	private void saveImage(BufferedImage image, File directory, String filename)
	{
		fileChooser.resetChoosableFileFilters();
		fileChooser.addChoosableFileFilter(LayeredImagePanel.IMAGE_FILTER);
		fileChooser.setSelectedFile(new File(directory, filename));

		int result = fileChooser.showSaveDialog(SwingUtilities.getRoot(this));
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			if (file.exists())
			{
				int confirm = JOptionPane.showConfirmDialog(this, "File exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION)
					return;
			}
			if (image != null)
				try
				{
					ImageUtils.saveImage(image, file);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
		}
	}

	/**
	 * Asks for an opacity prefilled with 0.3. Cancel returns null and unparsable text throws, and
	 * in both cases 0.3 is kept and printing continues. The value is then clamped, so "1.5"
	 * becomes 1.0 and "-2" becomes 0.0.
	 */
	private void onPrintTrace()
	{
		float traceAlpha = 0.3f;
		String alphaStr = JOptionPane.showInputDialog(this, "Trace Opacity:", traceAlpha);
		if (alphaStr != null)
			try
			{
				traceAlpha = Float.parseFloat(alphaStr);
			}
			catch (NumberFormatException e)
			{
			}
		traceAlpha = MathUtils.clamp(traceAlpha, 0.0f, 1.0f);

		final Printable printable = getTracePrintable(traceAlpha);
		if (printable == null)
			return;

		// The printer dialog runs on the calling thread, and only an approved job is handed to a
		// SwingWorker so that job.print() runs off the event thread; a PrinterException there is
		// only printed.
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(printable);
		boolean ok = job.printDialog();
		if (ok)
		{
			SwingWorker<Object, Object> printTask = new SwingWorker<Object, Object>()
			{
				@Override
				protected Object doInBackground() throws Exception
				{
					try
					{
						job.print();
					}
					catch (PrinterException ex)
					{
						ex.printStackTrace();
					}
					return null;
				}

				@Override
				protected void done()
				{

				}
			};

			printTask.execute();
		}
	}

	/**
	 * Opens the chooser in the raw scans directory and reads the chosen file with ImageIO. The
	 * read returns null for an unsupported format, or leaves the image null after an IOException,
	 * and in either case the flow stops without a message. Otherwise it shows the align dialog and
	 * offers to save the result.
	 */
	private void onImportTrace()
	{
		LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
		if (target == null)
			return;

		File rawScanDir = PatchworkComposerProperties.getIODirectory(IOFileType.RAW_SCANS);
		fileChooser.resetChoosableFileFilters();
		fileChooser.addChoosableFileFilter(LayeredImagePanel.IMAGE_FILTER);
		fileChooser.setCurrentDirectory(rawScanDir);

		int result = fileChooser.showOpenDialog(SwingUtilities.getRoot(this));
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = fileChooser.getSelectedFile();
			BufferedImage image = null;
			try
			{
				image = ImageIO.read(file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if (image != null)
			{
				scanImportPanel.setRawScanImage(image);
				// The fill image comes from the overridable getTraceFillImage, so a subclass
				// decides which image the scan is aligned against.
				scanImportPanel.setFillImage(getTraceFillImage());

				OKCancelDialog.Result dialogResult = scanImportDialog.showOKCancelDialog(this);
				if (dialogResult == OKCancelDialog.Result.OK)
				{
					// After OK, the processed image is offered under the same getIDPath(3) name in
					// the layer scans directory; a null result skips the save.
					BufferedImage processedImage = scanImportPanel.getProcessedImage();
					if (processedImage != null)
					{
						File outputDir = PatchworkComposerProperties.getIODirectory(IOFileType.LAYER_SCANS);
						String filename = target.getIDPath(3) + ".png";
						saveImage(processedImage, outputDir, filename);
					}
				}
			}
		}
	}

	/**
	 * Uses the same detach, set and reattach order as targetSet, so loading the target does not
	 * trigger flipListener.
	 */
	private void updateFlipCheckBoxes()
	{
		LocationLayerGraphic target = (LocationLayerGraphic)getTarget();
		flipHorizontalCheckBox.removeActionListener(flipListener);
		flipVerticalCheckBox.removeActionListener(flipListener);
		if (target != null)
		{
			flipHorizontalCheckBox.setSelected(target.isFlipHorizontal());
			flipVerticalCheckBox.setSelected(target.isFlipVertical());
		}
		else
		{
			flipHorizontalCheckBox.setSelected(false);
			flipVerticalCheckBox.setSelected(false);
		}
		flipHorizontalCheckBox.addActionListener(flipListener);
		flipVerticalCheckBox.addActionListener(flipListener);
	}
}
