/*
 * Edits one Predicate through a subject chooser, a card-status combo, a grid-coords editor and two
 * checkboxes, writing each change straight into the target and calling fireTargetModified.
 * getMainArea runs from the ProjectComponentPanel constructor, before this class's own
 * initialisation, so the fields it assigns must keep having no initialisers or they would be reset
 * to null afterwards. targetSet loads the target's values into the controls with the action
 * listeners detached, then re-attaches them and recomputes which controls are enabled.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/** Custom panel for displaying the state of a predicate. */
public class PredicatePanel extends ProjectComponentPanel<Predicate> {
	
	/** Create the main area of the panel. */
	@Override
	protected JComponent getMainArea() {
		
		// Picking a subject stores it on the predicate at once; the choice root and the expanded
		// node are set per target in targetSet.
		subjectButton = new TreeChooserButton() {
			@Override
			protected void selectionChanged(ProjectComponent selection) {
				PredicatePanel.this.getTarget().setPredicateSubject(selection);
				PredicatePanel.this.fireTargetModified();
			}
		};
		// Only cards, locations, layer states, card links and location transitions can be picked
		// as a subject.
		Set<Class<?>> types = new HashSet<>();
		types.add(Card.class);
		types.add(SceneLocation.class);
		types.add(SceneLayerState.class);
		types.add(CardLink.class);
		types.add(LocationTransition.class);
		subjectButton.setEnabledTypes(types);
		
		negatedCheckbox = new JCheckBox();
		// The listeners are kept in fields so targetSet can detach and re-attach the same
		// instances; until the first targetSet they are not registered at all.
		negatedListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Predicate target = getTarget();
				if(target != null) {
					target.setNegated(negatedCheckbox.isSelected());
					fireTargetModified();
				}
			}
		};
		
		mouseOverCheckbox = new JCheckBox();
		mouseOverListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Predicate target = getTarget();
				if(target != null) {
					target.setMouseOverOnly(mouseOverCheckbox.isSelected());
					fireTargetModified();
				}
			}
		};
		
		cardStatusCombo = new JComboBox<>(Predicate.CardStatus.values());
		cardStatusListener = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Predicate target = getTarget();
				if(target != null) {
					target.setCardStatus((Predicate.CardStatus)cardStatusCombo.getSelectedItem());
					// Re-evaluated before notifying, because choosing or leaving AT_COORDS
					// switches the coords editor on or off.
					updateEnabling();
					fireTargetModified();
				}
			}
		};
		
		requiredCoordsSpinners = new GridCoordsPanel() {
			@Override protected void valueChanged() {
				Predicate target = PredicatePanel.this.getTarget();
				if(target != null) {
					target.setRequiredCoords(requiredCoordsSpinners.getValue());
					PredicatePanel.this.fireTargetModified();
				}
			}
		};
		
		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<>();
		rows.add(new LabeledRowPanel.LabeledRow("Subject:", subjectButton, true));
		rows.add(new LabeledRowPanel.LabeledRow("Card Requirement:", cardStatusCombo));
		rows.add(new LabeledRowPanel.LabeledRow("Required Coords:", requiredCoordsSpinners));
		rows.add(new LabeledRowPanel.LabeledRow("Negated:", negatedCheckbox));
		rows.add(new LabeledRowPanel.LabeledRow("Mouse-Over Only:", mouseOverCheckbox));
		
		return new LabeledRowPanel(rows);
		
	}
	
	/** Update components after selecting a target. */
	@Override
	protected void targetSet() {
		super.targetSet();
		Predicate target = getTarget();
		
		// Detached while loading, since JComboBox.setSelectedItem fires action events and would
		// otherwise write the loaded value back and report a modification; removing before adding
		// also keeps exactly one registration per control across repeated calls.
		negatedCheckbox.removeActionListener(negatedListener);
		mouseOverCheckbox.removeActionListener(mouseOverListener);
		cardStatusCombo.removeActionListener(cardStatusListener);
		
		// With a null target the controls keep whatever they last showed; only the coords editor
		// is disabled, by updateEnabling.
		if(target != null) {
			// Subjects are offered from the whole enclosing project, with the enclosing card's
			// branch expanded.
			subjectButton.setChoiceRoot(target.getAncestorByType(PatchworkProject.class));
			subjectButton.setExpandRoot(target.getAncestorByType(Card.class));
			subjectButton.setSelected(target.getPredicateSubject());
			negatedCheckbox.setSelected(target.isNegated());
			mouseOverCheckbox.setSelected(target.isMouseOverOnly());
			cardStatusCombo.setSelectedItem(target.getCardStatus());
			requiredCoordsSpinners.setValue(target.getRequiredCoords());
		}
		
		negatedCheckbox.addActionListener(negatedListener);
		mouseOverCheckbox.addActionListener(mouseOverListener);
		cardStatusCombo.addActionListener(cardStatusListener);
		
		updateEnabling();
	}
	
	/** Update enabling of components. */
	private void updateEnabling() {
		Predicate target = getTarget();
		
		if(target != null) {
			// For example, status AT_COORDS enables the coords editor and any other status
			// disables it; the stored coords are left untouched either way.
			requiredCoordsSpinners.setEnabled(target.getCardStatus() == Predicate.CardStatus.AT_COORDS);
		}
		else {
			requiredCoordsSpinners.setEnabled(false);
		}
	}
	
	/** Combo box displaying the card status required by this predicate. */
	private JComboBox cardStatusCombo;
	/** Listener reacting to changes in cardStatusCombo. */
	private ActionListener cardStatusListener;
	/** Panel for editing the required grid coords if cardStatusCombo is AT_COORDS. */
	private GridCoordsPanel requiredCoordsSpinners;
	/** Checkbox to set the negated state of the predicate. */
	private JCheckBox negatedCheckbox;
	/** Listener reacting to changes in negatedCheckbox. */
	private ActionListener negatedListener;
	/** Checkbox to set the mouse-over-only state of the predicate. */
	private JCheckBox mouseOverCheckbox;
	/** Listener reacting to changes in mouseOverCheckbox. */
	private ActionListener mouseOverListener;
	/** Button to open a popup menu for selecting the predicate subject. */
	private TreeChooserButton subjectButton;
	
}
