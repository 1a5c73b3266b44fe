package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A labeled row panel used to select and name a new child to add to a parent.
 */
public class AddChildPanel extends LabeledRowPanel {

  /**
   * Text field for the ID.
   */
  private final JTextField idField = new JTextField(20);

  /**
   * Radio buttons mapped to child types.
   */
  private final Map<JRadioButton, Class<? extends ProjectComponent>> radioButtonMap = new HashMap<JRadioButton, Class<? extends ProjectComponent>>();

  /**
   * Builds the panel.
   * @param parent the parent to which to add new children
   */
  public AddChildPanel(ProjectComponent parent) {

    Map<Class<? extends ProjectComponent>, Icon> childTypes = parent.getAddableChildTypes();
    List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();

    rows.add(new LabeledRow("id: ", idField));

    ButtonGroup buttonGroup = new ButtonGroup();
    Class<? extends ProjectComponent> defaultType = null;
    int i = 0;
    for (Map.Entry<Class<? extends ProjectComponent>, Icon> entry : childTypes.entrySet()) {
      JRadioButton button = new JRadioButton();
      Class<? extends ProjectComponent> type = entry.getKey();
      radioButtonMap.put(button, type);
      buttonGroup.add(button);
      // The first entry in the map's iteration order becomes the selected button and supplies the
      // default ID; with a HashMap-backed map that order is not the insertion order.
      if (i == 0) {
        button.setSelected(true);
        defaultType = type;
      }
      rows.add(new LabeledRow(button, new JLabel(type.getSimpleName(), entry.getValue(), SwingConstants.LEFT)));
      i++;
    }

    // With no addable child types there are no radio buttons, so the ID falls back to "child" and
    // getChildType later returns null.
    String desiredID = defaultType == null ? "child" : defaultType.getSimpleName().toLowerCase();
    // The parent adjusts the wanted name so that the suggested ID does not clash with an existing
    // child.
    idField.setText(parent.newUniqueChildID(desiredID));

    setRows(rows);
  }

  /**
   * Retrieves the ID that has been chosen for the new child.
   * @return the chosen new ID, trimmed of whitespace
   */
  public String getID() {
    // The trimmed text may be empty or may duplicate an existing ID; nothing here checks that.
    return idField.getText().trim();
  }

  /**
   * Retrieves the type of the newly-selected child.
   * @return the new child type
   */
  public Class<? extends ProjectComponent> getChildType() {
    // The ButtonGroup allows at most one selection, so the first selected button found is the only
    // one.
    for (Map.Entry<JRadioButton, Class<? extends ProjectComponent>> entry : radioButtonMap.entrySet()) {
      JRadioButton button = entry.getKey();
      if (button.isSelected()) {
        return entry.getValue();
      }
    }
    // Reached only when no type buttons exist, since the first button starts selected and the
    // group keeps one selected.
    return null;
  }
}
