/*
 * Edits one CardLink through a chooser for the linked card, a direction combo, an originator check
 * box, a list of scene layer states to attach to, and a predicate section with an operator combo,
 * a formula field and a predicate table. getMainArea builds every control and its listener once,
 * and targetSet then loads the current CardLink into those controls. Each listener writes its
 * control's value straight back to the target and calls fireTargetModified. updateEnabling enables
 * the originator row only for the UNDER and OVER directions, and the formula row only for the
 * FORMULA operator.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.table.CardLinkPredicateTable;
import com.dramero.patchwork.util.LabeledRowPanel;
import com.dramero.patchwork.util.LabeledRowPanel.LabeledRow;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Panel for editing a CardLink.
 */
public class CardLinkPanel extends ProjectComponentPanel<CardLink> {

  /**
   * The button for selecting the card to attach to.
   */
  private TreeChooserButton otherCardButton;

  /**
   * The combo-box for selecting the direction.
   */
  private JComboBox directionCombo;

  /**
   * The listener for the direction combo-box.
   */
  private ActionListener directionComboListener;

  /**
   * The check box indicating whether or not this card link is the originator card link.
   */
  private JCheckBox originatorCheckBox;

  /**
   * The listener for the check box.
   */
  private ActionListener checkBoxListener;

  /**
   * The check-boxes row.
   */
  private LabeledRowPanel.LabeledRow checkBoxRow;

  /**
   * The combo-box for selecting the predicate operator.
   */
  private JComboBox operatorCombo;

  /**
   * The listener for the predicate operator combo-box.
   */
  private ActionListener operatorComboListener;

  /**
   * The text field for specifying the formula.
   */
  private JTextField operatorFormulaField;

  /**
   * The field listener.
   */
  private FormulaFieldListener formulaFieldListener;

  /**
   * The row containing the formula field.
   */
  private LabeledRowPanel.LabeledRow formulaRow;

  /**
   * The list of attached-to SceneLayerStates.
   */
  private ProjectComponentList<SceneLayerState> stateList;

  /**
   * The panel that displays and allows editing of predicates.
   */
  private CardLinkPredicateTable predicateTable;

  @Override
  protected JComponent getMainArea() {

    otherCardButton = new TreeChooserButton() {
      @Override
      protected void selectionChanged(ProjectComponent selection) {
        // The cast to Card holds because Card is the only type enabled on this chooser just below.
        getTarget().setOtherCard((Card)selection);
        fireTargetModified();
      }
    };
    // Only nodes of these classes can be picked in the tree, so other component types are shown
    // but not selectable.
    Set<Class<?>> types = new HashSet<Class<?>>();
    types.add(Card.class);
    otherCardButton.setEnabledTypes(types);

    // The combo lists every GridDirection constant in declaration order, and index 0 is what
    // targetSet falls back to when there is no target.
    directionCombo = new JComboBox(GridDirection.values());
    directionComboListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CardLink target = getTarget();
        if (target != null) {
          target.setDirection((GridDirection) directionCombo.getSelectedItem());
          // A new direction can change whether the originator row applies, so enabling is
          // refreshed before listeners hear of the change.
          updateEnabling();
          fireTargetModified();
        }
      }
    };

    originatorCheckBox = new JCheckBox();
    checkBoxListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CardLink target = getTarget();
        if (target != null) {
          target.setOriginator(originatorCheckBox.isSelected());
          fireTargetModified();
        }
      }
    };
    // Kept in a field so that updateEnabling can toggle the whole row, label included, and not
    // just the check box.
    checkBoxRow = new LabeledRowPanel.LabeledRow("Originator:", originatorCheckBox, true);

    operatorCombo = new JComboBox(Predicate.Operator.values());
    operatorComboListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        CardLink target = getTarget();
        if (target != null) {
          target.setPredicateOperator((Predicate.Operator) operatorCombo.getSelectedItem());
          // Switching to or away from FORMULA enables or disables the formula row, so enabling is
          // refreshed before listeners are told.
          updateEnabling();
          fireTargetModified();
        }
      }
    };

    operatorFormulaField = new JTextField(20);
    formulaFieldListener = new FormulaFieldListener();
    // The focus listener is attached once here, while the action listener for Enter is attached in
    // targetSet, so the formula is committed either way.
    operatorFormulaField.addFocusListener(formulaFieldListener);

    stateList = new ProjectComponentList<SceneLayerState>("Attach to States", SceneLayerState.class, 2, false) {
      @Override
      protected void selectionChanged(List<SceneLayerState> selected) {
        CardLink target = getTarget();
        if (target != null) {
          // The attached states are replaced wholesale by the current selection, so deselecting an
          // item detaches it; with A and C attached, selecting A and B leaves exactly A and B.
          target.clearAttachedStates();
          for (SceneLayerState state : selected) {
            target.addAttachedState(state);
          }
          fireTargetModified();
        }
      }
    };

    predicateTable = new CardLinkPredicateTable();
    // Edits made in the predicate table are reported as modifications of this panel; targetChanged
    // is ignored because this panel sets the table's target itself.
    predicateTable.addListener(new TargetablePanelListener() {
      public void targetModified(TargetablePanel<?> source) {
        fireTargetModified();
      }

      public void targetChanged(TargetablePanel<?> source) {
      }
    });

    List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();

    rows.add(new LabeledRow("Other Card:", otherCardButton, true));
    rows.add(new LabeledRow("Direction:", directionCombo, true));
    rows.add(checkBoxRow);

    List<LabeledRowPanel.LabeledRow> predicateRows = new ArrayList<LabeledRowPanel.LabeledRow>();
    predicateRows.add(new LabeledRow("Predicate Rule:", operatorCombo));
    formulaRow = new LabeledRow("Predicate Formula:", operatorFormulaField, true);
    // Starts disabled; updateEnabling enables it once a target with the FORMULA operator is
    // loaded.
    formulaRow.setEnabled(false);
    predicateRows.add(formulaRow);

    // The operator and formula rows sit on top and the predicate table fills the rest of the
    // titled box.
    JPanel predicatePanel = new JPanel(new BorderLayout(5, 5));
    predicatePanel.add(new LabeledRowPanel(predicateRows), BorderLayout.NORTH);
    predicatePanel.add(predicateTable, BorderLayout.CENTER);
    Border titleBorder = BorderFactory.createTitledBorder("Predicates");
    Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    Border outerBorder = BorderFactory.createCompoundBorder(titleBorder, emptyBorder);
    predicatePanel.setBorder(outerBorder);

    // The link settings go at the top, the state list takes the spare height, and the predicate
    // box sits at the bottom.
    JPanel result = new JPanel(new BorderLayout(0, 10));
    result.add(new LabeledRowPanel(rows), BorderLayout.NORTH);
    result.add(stateList, BorderLayout.CENTER);
    result.add(predicatePanel, BorderLayout.SOUTH);
    return result;
  }

  /**
   * Loads the current target into every control, or resets them when the target is null, and then
   * pushes the target on to the predicate table.
   */
  protected void targetSet() {

    super.targetSet();
    CardLink target = getTarget();

    // Cleared first so that a null target, or a target with no enclosing Scene, leaves the list
    // empty.
    stateList.clear();

    // clear all listeners
    operatorCombo.removeActionListener(operatorComboListener);
    // Listeners are detached while the controls are loaded, so programmatic changes such as
    // setSelectedItem on the combos are not written back to the target as edits or reported as
    // modifications.
    operatorFormulaField.removeActionListener(formulaFieldListener);
    directionCombo.removeActionListener(directionComboListener);
    originatorCheckBox.removeActionListener(checkBoxListener);

    if (target != null) {
      // The choice root is the first element of the target's path, so any card from the top of the
      // tree can be picked, while the tree opens at the enclosing Scene.
      otherCardButton.setChoiceRoot(target.getPath().get(0));
      otherCardButton.setExpandRoot(target.getAncestorByType(Scene.class));
      otherCardButton.setSelected(target.getOtherCard());
      directionCombo.setSelectedItem(target.getDirection());
      originatorCheckBox.setSelected(target.isOriginating());
      operatorCombo.setSelectedItem(target.getPredicateOperator());
      operatorFormulaField.setText(target.getPredicateFormula());

      // Every layer of the enclosing Scene contributes its states as candidates, and the target's
      // current attached states are passed in as the initial selection.
      List<SceneLayerState> states = new ArrayList<SceneLayerState>();
      Scene scene = target.getAncestorByType(Scene.class);
      if (scene != null) {
        for (SceneLayer sceneLayer : scene.getSceneLayers()) {
          states.addAll(sceneLayer.getStates());
        }
        stateList.setContents(states, target.getAttachedStates());
      }
    }
    else {
      otherCardButton.setChoiceRoot(null);
      otherCardButton.setExpandRoot(null);
      otherCardButton.setSelected(null);
      directionCombo.setSelectedIndex(0);
      originatorCheckBox.setSelected(false);
      operatorFormulaField.setText(null);
    }

    // re-add listeners
    operatorCombo.addActionListener(operatorComboListener);
    // Only the action listener is re-added here; the focus listener from getMainArea stays
    // attached throughout.
    operatorFormulaField.addActionListener(formulaFieldListener);
    directionCombo.addActionListener(directionComboListener);
    originatorCheckBox.addActionListener(checkBoxListener);

    // set the predicate table target
    predicateTable.setTarget(target);

    // Enabling is recomputed from the values just loaded into the combos.
    updateEnabling();
  }

  private void updateEnabling() {

    // For example, a direction of OVER enables the originator row and any other direction disables
    // it, which leaves the stored originator flag unchanged.
    checkBoxRow.setEnabled(directionCombo.getSelectedItem() == GridDirection.UNDER || directionCombo.getSelectedItem() == GridDirection.OVER);
    formulaRow.setEnabled(operatorCombo.getSelectedItem() == Predicate.Operator.FORMULA);
  }

  /**
   * Called when the formual field has been changed.
   */
  private void onFormulaChanged() {

    CardLink target = getTarget();
    if (target != null) {
      String text = operatorFormulaField.getText();
      // Empty or whitespace-only text is stored as null, so both "" and "  " clear the formula;
      // any other text is stored untrimmed.
      if (text != null && text.trim().isEmpty()) {
        text = null;
      }

      target.setPredicateFormula(text);
      fireTargetModified();
    }
  }

  /**
   * Interface listener watching the formula text field.
   */
  private class FormulaFieldListener implements ActionListener, FocusListener {

    /**
     * {@inheritDoc}
     */
    public void focusGained(FocusEvent e) {
    }

    /**
     * {@inheritDoc}
     */
    public void focusLost(FocusEvent e) {
      // Leaving the field commits its text even when Enter was not pressed.
      onFormulaChanged();
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {
      // Pressing Enter commits the text immediately.
      onFormulaChanged();
    }
  }
}
