/*
 * Builds the form for editing a sprite sequence graphic: an "Animation" group of a name combo,
 * spinners, checkboxes and a read-only duration field, stacked above the panels from
 * getMarginsPanel and getCommonSettingsPanel. Each of the six field listeners writes its control's
 * value into the current target and then calls fireTargetModified. targetSet loads a newly
 * assigned target into the controls, with the listeners detached so that loading is not echoed
 * back as edits. The trace and scan-import hooks give the target's sprite sheet and its image to
 * printing and fill code.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.app.scanimport.ScanImportPanel;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class SpriteSequenceGraphicPanel extends LocationLayerGraphicPanel<SpriteSequenceGraphic>
{
	private JComboBox sequenceNameCombo;
	private JCheckBox croppedCheckBox;
	/**
	 * Each listener is kept in a field so targetSet can detach it while loading values and attach
	 * the same instance again afterwards.
	 */
	private ActionListener croppedListener;
	private JCheckBox tracksCameraCheckBox;
	private ActionListener tracksCameraListener;
	private JSpinner fpsSpinner;
	private JSpinner sheetWidthSpinner;
	private JSpinner shadowAlphaSpinner;
	private JTextField durationField;
	private ActionListener comboListener;
	private ChangeListener fpsSpinnerListener;
	private ChangeListener sheetWidthSpinnerListener;
	private ChangeListener shadowAlphaSpinnerListener;

	@Override
	protected JComponent getMainArea()
	{
		sequenceNameCombo = new JComboBox();
		// Writes the chosen directory name into the target as its animation name.
		comboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SpriteSequenceGraphic target = getTarget();
				if(target != null)
				{
					target.setAnimationName((String)sequenceNameCombo.getSelectedItem());
					fireTargetModified();
				}
			}
		};

		croppedCheckBox = new JCheckBox();
		croppedListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SpriteSequenceGraphic target = getTarget();
				if(target != null)
				{
					target.setPreCropped(croppedCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		tracksCameraCheckBox = new JCheckBox();
		tracksCameraListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SpriteSequenceGraphic target = getTarget();
				if(target != null)
				{
					target.setTracksCamera(tracksCameraCheckBox.isSelected());
					fireTargetModified();
				}
			}
		};

		// The model holds Doubles from 1 to 30 in steps of 1, starting at 12; the listener casts
		// getValue to Double, so targetSet must pass a double, hence its cast.
		fpsSpinner = new JSpinner(new SpinnerNumberModel(12d, 1d, 30d, 1.0));
		fpsSpinnerListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				getTarget().setFramesPerSecond(((Double)fpsSpinner.getValue()).floatValue());
				fireTargetModified();
			}
		};

		// Shows the target's duration in milliseconds; it is filled only in targetSet.
		durationField = new JTextField(5);
		durationField.setEnabled(false);

		// The float 0.3f widens to double, so the all-double constructor is chosen and the model
		// yields Doubles, as the listener's cast requires; the range is 0 to 1 in steps of 0.1.
		shadowAlphaSpinner = new JSpinner(new SpinnerNumberModel(0.3f, 0d, 1d, 0.1));
		((JSpinner.DefaultEditor)shadowAlphaSpinner.getEditor()).getTextField().setColumns(4);
		shadowAlphaSpinnerListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				getTarget().setShadowAlpha(((Double)shadowAlphaSpinner.getValue()).floatValue());
				fireTargetModified();
			}
		};

		// Integer model from 300 to 1000 in steps of 50, starting at 650; the listener casts
		// getValue to Integer.
		sheetWidthSpinner = new JSpinner(new SpinnerNumberModel(650, 300, 1000, 50));
		sheetWidthSpinnerListener = new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e) {
				getTarget().setMaxSheetWidth((Integer) sheetWidthSpinner.getValue());
				fireTargetModified();
			}
		};

		// The two buttons call the target directly and, unlike the field listeners, fire no
		// modification event.
		JButton updateFromFramesButton = new JButton("Update From Frames");
		updateFromFramesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SpriteSequenceGraphic target = getTarget();
				if(target == null)
					return;

				target.updateFromFrameImages();
			}
		});

		JButton publishButton = new JButton("Publish");
		publishButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SpriteSequenceGraphic target = getTarget();
				if(target == null)
					return;

				target.publish();
			}
		});

		JPanel result = new JPanel();
		result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));

		List<LabeledRow> animRows = new ArrayList<LabeledRow>();
		animRows.add(new LabeledRow("Sequence Name:", sequenceNameCombo));
		animRows.add(new LabeledRow("Frames per Second:", fpsSpinner));
		animRows.add(new LabeledRow("Duration:", durationField));
		animRows.add(new LabeledRow("Pre-Cropped:", croppedCheckBox));
		animRows.add(new LabeledRow("Tracks Camera:", tracksCameraCheckBox));
		animRows.add(new LabeledRow("Shadow Alpha:", shadowAlphaSpinner));
		animRows.add(new LabeledRow("Max Sheet Width:", sheetWidthSpinner));

		// A Swing component has one parent, so adding southPanel to animPanel below removes it
		// from this panel; the buttons end up under the animation rows.
		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(updateFromFramesButton);
		southPanel.add(publishButton);
		add(southPanel, BorderLayout.SOUTH);

		JPanel animPanel = new JPanel(new BorderLayout());
		animPanel.add(new LabeledRowPanel(animRows), BorderLayout.CENTER);
		animPanel.add(southPanel, BorderLayout.SOUTH);
		Border titleBorder = BorderFactory.createTitledBorder("Animation");
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		animPanel.setBorder(BorderFactory.createCompoundBorder(titleBorder, emptyBorder));

		// Sections stack top to bottom in this order along the BoxLayout's Y axis.
		result.add(animPanel);
		result.add(getMarginsPanel());
		result.add(getCommonSettingsPanel());

		return result;
	}

	@Override
	protected void targetSet()
	{
		super.targetSet();

		SpriteSequenceGraphic target = getTarget();
		// Setting a model, selection or value would fire these listeners and write the loaded
		// values straight back into the target, so they are removed first.
		sequenceNameCombo.removeActionListener(comboListener);
		fpsSpinner.removeChangeListener(fpsSpinnerListener);
		shadowAlphaSpinner.removeChangeListener(shadowAlphaSpinnerListener);
		sheetWidthSpinner.removeChangeListener(sheetWidthSpinnerListener);
		croppedCheckBox.removeActionListener(croppedListener);
		tracksCameraCheckBox.removeActionListener(tracksCameraListener);
		if(target != null)
		{
			// Only subdirectories of the animation root whose names do not start with "." are
			// listed, and each one's name becomes a sequence choice.
			File animParentDir = target.getIODirectory(IOFileType.ANIMATION_ROOT);
			File[] files = animParentDir.listFiles(new FileFilter()
			{
				public boolean accept(File pathname)
				{
					return pathname.isDirectory() && !pathname.getName().startsWith(".");
				}
			});

			// listFiles returns null when the directory does not exist or cannot be read, and no
			// names are listed then.
			if(files == null)
				files = new File[0];
			List<String> names = new ArrayList<String>(files.length);
			for(File file : files)
			{
				names.add(file.getName());
			}
			// A fresh model is built on every call, so names from an earlier target do not remain.
			sequenceNameCombo.setModel(new DefaultComboBoxModel(names.toArray()));

			sequenceNameCombo.setSelectedItem(target.getAnimationName());
			// Cast to double so the spinner receives a Double matching its model.
			fpsSpinner.setValue((double)target.getFramesPerSecond());
			durationField.setText(Integer.toString(target.getDurationInMillis()));
			croppedCheckBox.setSelected(target.isPreCropped());
			tracksCameraCheckBox.setSelected(target.tracksCamera());
			shadowAlphaSpinner.setValue((double)target.getShadowAlpha());
			sheetWidthSpinner.setValue(target.getMaxSheetWidth());
		}
		// Listeners are attached again whether or not a target was loaded.
		sequenceNameCombo.addActionListener(comboListener);
		fpsSpinner.addChangeListener(fpsSpinnerListener);
		shadowAlphaSpinner.addChangeListener(shadowAlphaSpinnerListener);
		sheetWidthSpinner.addChangeListener(sheetWidthSpinnerListener);
		croppedCheckBox.addActionListener(croppedListener);
		tracksCameraCheckBox.addActionListener(tracksCameraListener);
	}

	/**
	 * Writes the target's frame images into the snapshot directory from
	 * PatchworkComposerProperties; does nothing when there is no target.
	 */
	@Override
	protected void saveACopy()
	{
		SpriteSequenceGraphic target = getTarget();
		if(target == null)
			return;

		File snapshotDir = PatchworkComposerProperties.getIODirectory(IOFileType.SNAPSHOT);
		target.saveFrameImages(snapshotDir);
	}

	@Override
	protected ScanImportPanel getScanImportPanel()
	{
		ScanImportPanel result = new ScanImportPanel();
		// Scans imported for a sprite sequence are set to fit the scan to fill.
		result.setFitScanToFill(true);

		return result;
	}

	/**
	 * Returns the target's sprite sheet itself as the Printable after setting its print alpha;
	 * null when there is no target or no sheet.
	 */
	@Override
	protected Printable getTracePrintable(float alpha)
	{
		SpriteSequenceGraphic target = getTarget();
		if(target == null)
			return null;

		SpriteSheet printable = target.getSpriteSheet();
		if(printable == null)
			return null;
		printable.setPrintAlpha(alpha);
		return printable;
	}

	/**
	 * Returns the sprite sheet's image, or null when there is no target or no sheet.
	 */
	@Override
	protected BufferedImage getTraceFillImage()
	{
		SpriteSequenceGraphic target = getTarget();
		if(target == null)
			return null;

		SpriteSheet spriteSheet = target.getSpriteSheet();
		return spriteSheet == null ? null : spriteSheet.getSheetImage();
	}
}
