/*
 * Builds the editor for a SceneLocation. getMainArea creates the controls, and each one writes a
 * user edit straight into the current target and then calls fireTargetModified. Callbacks read
 * getTarget() when they fire, so they act on whichever location is current at that moment.
 * targetSet reloads the controls from a newly chosen location and roots the choosers at that
 * location's Card, Scene or PatchworkProject ancestor. The state table groups the location's
 * transitions and card links under the layer states they are attached to.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.table.IOTypeTable;
import com.dramero.patchwork.app.scenecomposer.table.ProjectComponentTable;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Editor panel for a SceneLocation project component.
 */
@SuppressWarnings("serial")
public class SceneLocationPanel extends ProjectComponentPanel<SceneLocation> {
	/**
	 * Pointed at the location's filename-format map in targetSet; its edit callback only signals
	 * that the target changed.
	 */
	private IOTypeTable filePatternTable;
	private JButton autoLoadButton;
	private TreeChooserButton backgroundButton, ambientSoundButton;
	private MarginsPanel marginsPanel;
	/**
	 * Offers the other locations of the same Scene; the target itself is removed from the choices
	 * in targetSet.
	 */
	private ProjectComponentList<SceneLocation> otherLocationList;
	private ProjectComponentTable<SceneLocation> stateTable;

	protected JComponent getMainArea() {
		otherLocationList = new ProjectComponentList<SceneLocation>("Show Other Locations", SceneLocation.class, 1, false) {
			// Replaces the whole show-other-locations set with the current selection instead of
			// applying additions and removals one by one. Without a target, nothing is written or
			// fired.
			protected void selectionChanged(List<SceneLocation> selected) {
				SceneLocation target = getTarget();
				if (target != null) {
					target.clearShowOtherLocations();
					for (SceneLocation location : selected) {
						target.addShowOtherLocation(location);
					}
					fireTargetModified();
				}
			}
		};

		// Defaults cover only the image file types. An EnumMap keeps its keys in enum declaration
		// order, so the table rows follow that order.
		Map<IOFileType, String> defaults = new EnumMap<IOFileType, String>(IOFileType.class);
		for (IOFileType type : IOFileType.values()) {
			if (type.isImageType()) {
				defaults.put(type, type.getDefaultFilenamePattern());
			}
		}

		filePatternTable = new IOTypeTable(defaults) {
			protected void targetChanged(Map<IOFileType, String> targetMap) {
				fireTargetModified();
			}

			@Override
			protected String onEdit(IOFileType key, String currentValue) {
				JTextField editField = new JTextField(20);
				editField.setText(currentValue);
				int paneResult = JOptionPane.showConfirmDialog(this, editField, "Enter File Pattern", JOptionPane.OK_CANCEL_OPTION);
				if (paneResult == JOptionPane.OK_OPTION) {
					return editField.getText().trim();
				} else {
					return currentValue;
				}
			}
		};
		JScrollPane scroller = new JScrollPane(filePatternTable);
		scroller.getViewport().setBackground(Color.WHITE);
		scroller.setPreferredSize(new Dimension(400, 110));

		autoLoadButton = new JButton("Auto Load");
		autoLoadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getTarget() != null) {
					// Loads the images into the model and then signals a single change for the
					// whole load.
					getTarget().autoLoadImages();
					fireTargetModified();
				}
			}
		});

		backgroundButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				// The cast matches the SceneLocation type passed to setEnabledType below.
				getTarget().setBackgroundLocation((SceneLocation) selection);
				fireTargetModified();
			}
		};
		backgroundButton.setEnabledType(SceneLocation.class);

		ambientSoundButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				// The cast matches the SoundClip type passed to setEnabledType below.
				getTarget().setAmbientSound((SoundClip) selection);
				fireTargetModified();
			}
		};
		ambientSoundButton.setEnabledType(SoundClip.class);

		marginsPanel = new MarginsPanel("Render Margins") {
			@Override
			protected void marginsChanged() {
				// Margin edits copy the panel's region into the target; clearing resets the target
				// to the canonical rectangle instead (see onMarginsCleared).
				onMarginChange();
			}

			@Override
			protected void marginsCleared() {
				onMarginsCleared();
			}
		};

		// Only the Del button column is shown, and isRowRemovable limits it to transition and
		// card-link rows.
		stateTable = new ProjectComponentTable<SceneLocation>(EnumSet.of(ProjectComponentTable.ButtonColumn.Del), "State", true) {
			@Override
			protected void getRows(SceneLocation target, List<ProjectComponent> tableRows) {
				// Rows are emitted per state: the state, then its attached transitions, then its
				// attached card links. For example, states A and B with transition T attached to
				// both give the rows A, T, B, T. A link attached to no state gets no row.
				for (SceneLayer layer : target.getParentComponent().getSceneLayers()) {
					for (SceneLayerState state : layer.getStates(true)) {
						tableRows.add(state);
						for (LocationTransition transition : target.getTransitions()) {
							if (transition.getAttachedStates().contains(state)) {
								tableRows.add(transition);
							}
						}
						for (CardLink cardLink : target.getCardLinks()) {
							if (cardLink.getAttachedStates().contains(state)) {
								tableRows.add(cardLink);
							}
						}
					}
				}
			}

			@Override
			protected int getLabelGenerations(int row, List<ProjectComponent> tableRows) {
				return 2;
			}

			@Override
			protected boolean isSectionHeaderRow(int row, List<ProjectComponent> tableRows) {
				// State rows act as group headers, matching the grouping built in getRows.
				ProjectComponent component = tableRows.get(row);
				return (component instanceof SceneLayerState);
			}

			@Override
			protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows) {
				ProjectComponent component = tableRows.get(row);
				return !(component instanceof SceneLayerState);
			}
		};

		List<LabeledRowPanel.LabeledRow> generalRows = new ArrayList<LabeledRowPanel.LabeledRow>();
		generalRows.add(new LabeledRowPanel.LabeledRow("Background Location:", backgroundButton, true));
		generalRows.add(new LabeledRowPanel.LabeledRow("Ambient Sound:", ambientSoundButton, true));

		JPanel patternPanel = new JPanel(new BorderLayout(5, 5));
		patternPanel.setBorder(BorderFactory.createTitledBorder("Image Patterns (scene, loc, layer)"));
		patternPanel.add(scroller, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(autoLoadButton, BorderLayout.EAST);
		patternPanel.add(bottomPanel, BorderLayout.SOUTH);

		// Stacks the margins, general, other-location and pattern sections vertically.
		final JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.add(marginsPanel);
		leftPanel.add(new LabeledRowPanel("General", generalRows));
		leftPanel.add(otherLocationList);
		leftPanel.add(patternPanel);
		return leftPanel;
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		SceneLocation location = this.getTarget();

		// Cleared before the null check, so with no target this list is empty, while the other
		// controls keep their previous values.
		otherLocationList.clear();
		if (location != null) {
			filePatternTable.setTargetMap(location.getFilenameFormats());

			// Background choices are limited to the enclosing Card and open expanded at the Scene.
			// Ambient sounds are chosen from the whole project.
			backgroundButton.setChoiceRoot(location.getAncestorByType(Card.class));
			backgroundButton.setExpandRoot(location.getAncestorByType(Scene.class));
			backgroundButton.setSelected(location.getBackgroundLocation());

			ambientSoundButton.setChoiceRoot(location.getAncestorByType(PatchworkProject.class));
			ambientSoundButton.setExpandRoot(location.getAncestorByType(Scene.class));
			ambientSoundButton.setSelected(location.getAmbientSound());

			marginsPanel.setMarginsRegion(location.getMarginsRegion());

			// The Scene's list is copied into a new ArrayList, so removing the target does not
			// touch the list the scene returned. For example, locations [L1, L2, L3] with target
			// L2 offer [L1, L3].
			Scene card = location.getAncestorByType(Scene.class);
			if (card != null) {
				List<SceneLocation> locations = new ArrayList<SceneLocation>(card.getLocations());
				locations.remove(location);
				otherLocationList.setContents(locations, location.getShowOtherLocations());
			}
		}

		// Runs even when the location is null, so the state table always follows the current
		// target.
		stateTable.setTarget(location);
	}

	private void onMarginChange() {
		SceneLocation target = this.getTarget();
		if (target != null) {
			target.setMarginsRegion(this.marginsPanel.getMarginsRegion());
			fireTargetModified();
		}
	}

	/**
	 * After storing the canonical rectangle, the target's value is read back into the panel so the
	 * panel shows what the target now holds.
	 */
	protected void onMarginsCleared() {
		SceneLocation target = this.getTarget();
		if (target != null) {
			target.setMarginsRegion(PatchworkComposerApp.CANONICAL_RECT);
			this.marginsPanel.setMarginsRegion(target.getMarginsRegion());
			fireTargetModified();
		}
	}
}
