/*
 * Launches a 700 by 600 window titled by TITLE whose main panel is a SketchConvertPanel.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.app.common.SimpleApp;

import java.awt.Component;
import java.awt.HeadlessException;

public class SketchConvertApp extends SimpleApp {
  /**
   * The constructor passes the current value to SimpleApp, so changing TITLE afterwards does not
   * retitle an existing window.
   */
  public static String TITLE = "Sketch Converter";
  
  /*
   * Main
   */
  public static void main(final String[] args) {
    launchApp(args, new SketchConvertApp());
  }

  /*
   * Constructors
   */
  public SketchConvertApp() throws HeadlessException {
    super(TITLE, 700, 600);
  }

  /*
   * Protected methods
   */
  @Override
  protected Component createMainPanel(final SimpleApp app) {
    mainPanel = new SketchConvertPanel();
    return mainPanel;
  }

  /*
   * Members
   */
  private SketchConvertPanel mainPanel;
}
