/*
 * Edits a Card's starting location through a tree chooser that accepts only SceneLocation nodes.
 * getMainArea builds the chooser once, and targetSet roots it at the current card, so only
 * locations beneath that card can be chosen.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The panel used for editing a Card object.
 */
public class CardPanel extends ProjectComponentPanel<Card> {

  /**
   * Button for choosing the starting location, set up by {@link #getMainArea}.
   */
  private TreeChooserButton startLocationButton;

  @Override
  protected JComponent getMainArea() {

    startLocationButton = new TreeChooserButton() {
      @Override
      protected void selectionChanged(ProjectComponent selection) {
        // The cast to SceneLocation holds because that is the only type enabled below.
        getTarget().setStartingLocation((SceneLocation) selection);
        fireTargetModified();
      }
    };
    // Only the width is fixed at 200 pixels; the button keeps its own preferred height.
    startLocationButton.setPreferredSize(new Dimension(200, startLocationButton.getPreferredSize().height));
    Set<Class<?>> types = new HashSet<Class<?>>();
    types.add(SceneLocation.class);
    startLocationButton.setEnabledTypes(types);

    List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
    rows.add(new LabeledRowPanel.LabeledRow("Starting Location:", startLocationButton, true));
    return new LabeledRowPanel(rows);
  }

  protected void targetSet() {

    super.targetSet();
    Card target = getTarget();
    if (target != null) {
      // Using the card as both the choice root and the expand root limits choices to locations
      // under this card.
      startLocationButton.setChoiceRoot(target);
      startLocationButton.setExpandRoot(target);
      startLocationButton.setSelected(target.getStartingLocation());
    }
    else {
      // With no target, the chooser is emptied so that nothing from an earlier card remains
      // selectable.
      startLocationButton.setChoiceRoot(null);
      startLocationButton.setExpandRoot(null);
      startLocationButton.setSelected(null);
    }
  }
}
