/*
 * Runs a Swing tool for importing animation sprite sheets: main hands a new instance to launchApp,
 * and the window is 700 by 600 and titled TITLE. The SimpleApp hooks supply the content:
 * createMainPanel builds a directory chooser and an Open menu item bound to Ctrl+O and returns a
 * SpriteSheetAnimationPanel. doOpen passes the chosen directory to that panel's setTarget, and
 * onSave hands saving to the panel. mainPanel and fileChooser are assigned only in
 * createMainPanel, so doOpen and onSave rely on it having run first.
 */
package com.dramero.patchwork.app.animimport;

import com.dramero.patchwork.app.common.SimpleApp;
import com.dramero.patchwork.render.RenderResourceIO;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Main application for importing animation sprite sheets
 */
public class AnimImportApp extends SimpleApp {

    /**
     * Main entry point for the application
     */
    public static void main(String[] args) {
        launchApp(args, new AnimImportApp());
    }

    /**
     * Constructor
     * 
     * @throws HeadlessException
     */
    public AnimImportApp() throws HeadlessException {
        super(TITLE, 700, 600);
        setSaveAlwaysEnabled(true);
    }
    
    /**
     * @see com.dramero.patchwork.app.common.SimpleApp#createMainPanel(com.dramero.patchwork.app.common.SimpleApp)
     */
    @Override
    protected Component createMainPanel(SimpleApp app) {
        fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(RenderResourceIO.getInstance().getAnimInputDir());
        
        final AbstractAction openAction = new AbstractAction("Open...") {

            @Override
            public void actionPerformed(ActionEvent e) {
                doOpen();
            }
        };
        // The key stroke string "control O" makes Ctrl+O trigger the same action as the menu
        // entry.
        addAppMenuItem(openAction, "control O");

        mainPanel = new SpriteSheetAnimationPanel();
        return mainPanel;
    }

    /**
     * @see com.dramero.patchwork.app.common.SimpleApp#onSave()
     */
    @Override
    protected void onSave() {
        mainPanel.save();
    }

    /**
     * Let the user pick an animation directory and load it
     */
    private void doOpen() {
        // The chooser is set up again on every open, allowing one directory only, whose name
        // becomes the base name of the sheets the panel loads.
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setFileFilter(null);
        fileChooser.setMultiSelectionEnabled(false);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            mainPanel.setTarget(fileChooser.getSelectedFile());
        }
    }

    private SpriteSheetAnimationPanel mainPanel;
    private JFileChooser fileChooser;

    public static String TITLE = "Animation Import Application";
}
