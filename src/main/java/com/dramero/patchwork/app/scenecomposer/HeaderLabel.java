package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Displays the header for the property panel.
 */
public class HeaderLabel extends JLabel{

  /**
   * The target ProjectComponent.
   */
  private ProjectComponent target;

  /**
   * Constructor.
   */
  public HeaderLabel(boolean editable) {

    // SwingConstants resolves through JLabel, which implements it.
    setHorizontalAlignment(SwingConstants.LEFT);
    setBackground(Color.WHITE);
    setOpaque(true);

    // This draws a one-pixel black line along the bottom and a five-pixel white padding inside it.
    setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK),
        BorderFactory.createMatteBorder(5, 5, 5, 5, Color.WHITE)));

    // Starts out showing a single space, which keeps the label at text height while it has no
    // target.
    update();
  }

  /**
   * Sets the target ProjectComponent.
   * @param projectComponent the target ProjectComponent
   */
  public void setTarget(ProjectComponent projectComponent) {
    target = projectComponent;
    update();
  }

  /**
   * Forces an update of this label.
   */
  public void update() {
    if (target == null) {
      setText(" ");
      setIcon(null);
    }
    else {
      // Called again after edits, so the label shows renames and icon changes without a new
      // target.
      setText(target.getDisplayName(true));
      setIcon(target.getIcon());
    }
  }
}
