package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.util.DialogBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Simple dialog used to display credit information.
 */
public class CreditsDialog extends DialogBase {

  /**
   * A common label used for the credits dialog.
   */
  private final JLabel mainLabel = new JLabel();


  public CreditsDialog(Window owner, Dialog.ModalityType modalityType) {
    super(owner, "Credits", modalityType, null);

    mainLabel.setOpaque(true);
    mainLabel.setBackground(Color.WHITE);
    mainLabel.setHorizontalAlignment(SwingConstants.CENTER);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(mainLabel), BorderLayout.CENTER);
    setMainComponent(panel);
  }

  /**
   * Sets new credits text into the dialog.
   *
   * @param text text to set
   */
  public void setText(String text) {
    mainLabel.setText(toHTML(text));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Iterable<?> getButtons() {
    // This dialog has no buttons of its own.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateControlEnabling() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onButtonPress(Object key) {
  }


  /**
   * Converts text with line separators to HTML.
   *
   * @param input string to convert
   *
   * @return HTML from input string
   */
  private String toHTML(String input) {
    String result = null;
    if (input != null) {
      StringBuilder text = new StringBuilder();
      // The text is split on the platform line separator, so text using other line endings stays
      // on one line.
      String NL = System.getProperty("line.separator");
      // Trailing empty lines are lost because split drops trailing empty strings, but every kept
      // line ends in a break tag.
      String[] lines = input.split(NL);
      for (String line : lines) {
        text.append(line + "<br>");
      }
      result = text.toString();
    }
    // For null input the label text is set to null instead of to an HTML wrapper.
    if (result != null) {
      result = "<html><body><center>" + result + "</center></body></html>";
    }
    return result;
  }

}
