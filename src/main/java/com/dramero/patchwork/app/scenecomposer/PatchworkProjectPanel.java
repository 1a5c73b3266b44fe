/*
 * Edits a project's opening settings. Four tree chooser buttons pick the starting card, the
 * prologue end state, the epilogue begin state and the opening score, and a combo picks the title
 * image. Each control writes its choice into the target and calls fireTargetModified. Below them,
 * a scrolling table holds one directory for each IOFileType, filled with that type's default input
 * directory. targetSet copies the target's values into the controls and refills the title image
 * choices.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.table.IOTypeTable;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PatchworkProjectPanel extends ProjectComponentPanel<PatchworkProject>
{
	public PatchworkProjectPanel()
    {
		setPreferredSize(new Dimension(500, 150));
    }
	
	@Override
    protected JComponent getMainArea()
    {
		// Sub-components
		startingCardButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				// The cast assumes the selection is a Card, matching the type enabled for this
				// button just below; the other three buttons follow the same pattern with their
				// own types.
				getTarget().setStartingCard((Card)selection);
				fireTargetModified();
			}
		};
		startingCardButton.setEnabledTypes(Card.class);
		prologueEndStateButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				getTarget().setPrologueEndState((SceneLayerState)selection);
				fireTargetModified();
			}
		};
		prologueEndStateButton.setEnabledTypes(SceneLayerState.class);
		epilogueBeginStateButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				getTarget().setEpilogueBeginState((SceneLayerState)selection);
				fireTargetModified();
			}
		};
		epilogueBeginStateButton.setEnabledTypes(SceneLayerState.class);
		openingScoreButton = new TreeChooserButton()
		{
			@Override
			protected void selectionChanged(ProjectComponent selection)
			{
				getTarget().setOpeningScore((SoundSequence)selection);
				fireTargetModified();
			}
		};
		openingScoreButton.setEnabledTypes(SoundSequence.class);
		titleImageCombo = new JComboBox();
		comboListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Null is a valid selection here and comes from the empty first combo entry.
				getTarget().setTitleImageFilename((String)titleImageCombo.getSelectedItem());
				fireTargetModified();
			}
		};
		dirChooser = new JFileChooser();
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setMultiSelectionEnabled(false);
		// Every IOFileType is mapped to the absolute path of its default input directory, giving
		// the table its starting values.
		Map<IOFileType, String> defaults = new EnumMap<IOFileType, String>(IOFileType.class);
		for (IOFileType type : IOFileType.values())
		{
			defaults.put(type, type.getDefaultInputDir().getAbsolutePath());
		}
		dirTable = new IOTypeTable(defaults);

		List<LabeledRow> rows = new ArrayList<LabeledRow>();
		rows.add(new LabeledRow("Starting Card:", startingCardButton, true));
		rows.add(new LabeledRow("Prologue End State:", prologueEndStateButton, true));
		rows.add(new LabeledRow("Epilogue Begin State:", epilogueBeginStateButton, true));
		rows.add(new LabeledRow("Opening Score:", openingScoreButton, true));
		rows.add(new LabeledRow("Title Image:", titleImageCombo, true));
		JScrollPane scroller = new JScrollPane(dirTable);
		scroller.getViewport().setBackground(Color.WHITE);
		
		// Pack subcomponents into container and return it
		JPanel result = new JPanel(new BorderLayout(10, 10));
		// The labelled rows sit at the top and the directory table fills the remaining space, with
		// 10-pixel gaps.
		result.add(new LabeledRowPanel("Initial", rows), BorderLayout.NORTH);
		result.add(scroller, BorderLayout.CENTER);
		return result;
    }

	@Override
	protected void targetSet()
	{
		super.targetSet();
		PatchworkProject target = getTarget();
		// With no target, the controls keep whatever they showed before.
		if (target != null)
		{
			// Each chooser is rooted and expanded at the first element of the target's path, so
			// that path must not be empty; each chooser then shows the target's current value.
			startingCardButton.setChoiceRoot(target.getPath().get(0));
			startingCardButton.setExpandRoot(target.getPath().get(0));
			startingCardButton.setSelected(target.getStartingCard());
			prologueEndStateButton.setChoiceRoot(target.getPath().get(0));
			prologueEndStateButton.setExpandRoot(target.getPath().get(0));
			prologueEndStateButton.setSelected(target.getPrologueEndState());
			epilogueBeginStateButton.setChoiceRoot(target.getPath().get(0));
			epilogueBeginStateButton.setExpandRoot(target.getPath().get(0));
			epilogueBeginStateButton.setSelected(target.getEpilogueBeginState());
			openingScoreButton.setChoiceRoot(target.getPath().get(0));
			openingScoreButton.setExpandRoot(target.getPath().get(0));
			openingScoreButton.setSelected(target.getOpeningScore());
			updateImageCombos(target);
		}
	}

	private void updateImageCombos(PatchworkProject target)
	{
		// The listener is detached while the model and selection are replaced; otherwise
		// setSelectedItem would fire it, write back to the target and mark it modified.
		titleImageCombo.removeActionListener(comboListener);
		File animParentDir = target.getIODirectory(IOFileType.LAYER_SCANS);
		File[] files = animParentDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File pathname)
			{
				// Only plain files whose names end in .png are kept; the check is case-sensitive,
				// so a .PNG file is skipped.
				return !pathname.isDirectory() && pathname.getName().endsWith(".png");
			}
		});
		// listFiles returns null when the directory is missing or unreadable
		if (files == null)
		{
			files = new File[0];
		}
		List<String> names = new ArrayList<String>(files.length);
		for (File file : files)
		{
			names.add(file.getName());
		}
		// The leading null entry lets the user choose no title image. For example, a directory
		// holding a.png, notes.txt and a subfolder yields [null, a.png], with files in whatever
		// order listFiles returns them.
		names.add(0, null);
		titleImageCombo.setModel(new DefaultComboBoxModel(names.toArray()));
		// A stored name that is not in the list leaves the selection on the null entry, which the
		// new model selects first.
		titleImageCombo.setSelectedItem(target.getTitleImageFilename());
		titleImageCombo.addActionListener(comboListener);
	}

	private TreeChooserButton startingCardButton;
	private TreeChooserButton prologueEndStateButton;
	private TreeChooserButton epilogueBeginStateButton;
	private TreeChooserButton openingScoreButton;
	private JComboBox titleImageCombo;
	/**
	 * Kept in a field so updateImageCombos can detach it and attach it again.
	 */
	private ActionListener comboListener;
	private IOTypeTable dirTable;
	private JFileChooser dirChooser;
}
