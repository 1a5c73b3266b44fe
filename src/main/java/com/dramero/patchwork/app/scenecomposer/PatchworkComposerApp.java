/*
 * Builds and runs the desktop Patchwork Composer as a single shared Swing application on top of
 * SimpleApp. main loads properties and launches the one instance, whose createMainPanel hook
 * builds the composer panel and then the app, View and Game menus that act on it. onLaunch and
 * onSave hand project setup and saving to that panel. Publishing and preloading run in background
 * workers that report to a progress monitor, and the window's save-required flag follows the
 * panel's set of modified projects.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.common.ProgressObserver;
import com.dramero.patchwork.app.common.SimpleApp;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.viewer.CardViewer;
import com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanel;
import com.dramero.patchwork.app.scenecomposer.viewer.LoadGameAction;
import com.dramero.patchwork.app.scenecomposer.viewer.RedoAction;
import com.dramero.patchwork.app.scenecomposer.viewer.SaveGameAction;
import com.dramero.patchwork.app.scenecomposer.viewer.UndoAction;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Component;
import java.awt.DisplayMode;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.ProgressMonitor;

public class PatchworkComposerApp extends SimpleApp {
    /**
     * Only the private constructor reads this, so it must be assigned before the first getInstance
     * call to change the title passed to SimpleApp.
     */
    public static String TITLE = "Patchwork Composer";
    public static final Rectangle4d BLENDER_VIEWPORT = new Rectangle4d(-0.45, -0.45, 0.9, 0.9);
    public static final Rectangle4d CAMERA_VIEWPORT = new Rectangle4d(-0.5, -0.5, 1.0, 1.0);
    public static Rectangle4d CANONICAL_RECT = new Rectangle4d(0, 0, 1.0, 1.0);

    private PatchworkComposerPanel mainPanel;

    public static void main(String[] args) {
        loadProperties();
        // getInstance creates the app at this point, so its constructor runs after loadProperties
        // has finished.
        launchApp(args, getInstance());
    }

    // ------ Singleton instance

    private static PatchworkComposerApp INSTANCE;

    public static PatchworkComposerApp getInstance() {
        // The instance is built lazily on the first call, and every later call returns the same
        // object, so all callers share one window and one mainPanel.
        if (INSTANCE == null) {
            INSTANCE = new PatchworkComposerApp();
        }
        return INSTANCE;
    }

    // ------ getters

    public PatchworkComposerPanel getMainPanel() {
        // Stays null until createMainPanel has run.
        return mainPanel;
    }

    // ------- Implemented Methods

    @Override
    protected Component createMainPanel(SimpleApp app) {
        mainPanel = new PatchworkComposerPanel() {
            @Override
            protected void projectsModified(Set<PatchworkProject> modifiedProjects) {
                // The save-required flag is set whenever at least one project is modified and
                // cleared when the set is empty, e.g. two modified projects give true and none
                // give false.
                setSaveRequired(!modifiedProjects.isEmpty());
            }
        };

        AbstractAction resaveAction = new AbstractAction("Force Resave") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes true, while the regular onSave path passes false, so this menu item is
                // the only route that forces a save.
                mainPanel.save(true);
            }
        };
        AbstractAction publishAction = new AbstractAction("Publish...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                publish();
            }
        };
        AbstractAction preloadAction = new AbstractAction("Preload...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                preload();
            }
        };
        AbstractAction exportAction = new AbstractAction("Export AS3...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                mainPanel.exportAS3();
            }
        };
        addAppMenuItem(resaveAction, null);
        addAppMenuItem(publishAction, null);
        addAppMenuItem(preloadAction, null);
        addAppMenuItem(exportAction, null);
        // The menus are built after mainPanel is assigned because both builders read its grid
        // viewer.
        createViewMenu();
        createGameMenu();

        return mainPanel;
    }

    @Override
    protected void onSave() {
        mainPanel.save(false);
    }

    @Override
    protected void onLaunch() {
        mainPanel.initProject();

    }

    // ====== Private Methods

    private PatchworkComposerApp() throws HeadlessException {
        super(TITLE, 1240, 1000);
    }

    // ------ Menu Building

    private void createViewMenu() {
        // All five toggle actions capture this same viewer, so each only flips one display option
        // on the grid viewer and never touches other views.
        final GridViewerPanel locationViewer = mainPanel.getGridViewer();

        JMenu viewMenu = addMenu("View");

        AbstractAction showHotspotsAction = new AbstractAction("Toggle Hotspots") {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationViewer.toggleOption(CardViewer.Option.SHOW_HOTSPOTS);
            }
        };
        AbstractAction showRefsAction = new AbstractAction("Toggle Ref Shapes") {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationViewer.toggleOption(CardViewer.Option.SHOW_REFS);
            }
        };
        AbstractAction showBoundariesAction = new AbstractAction("Toggle Boundaries") {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationViewer.toggleOption(CardViewer.Option.SHOW_BOUNDARIES);
            }
        };
        AbstractAction showMarginsAction = new AbstractAction("Toggle Margins") {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationViewer.toggleOption(CardViewer.Option.SHOW_MARGINS);
            }
        };
        AbstractAction showBackgroundAction = new AbstractAction("Toggle Background") {
            @Override
            public void actionPerformed(ActionEvent e) {
                locationViewer.toggleOption(CardViewer.Option.SHOW_BACKGROUND);
            }
        };


        // The full-screen submenu comes first, then a separator, then the toggles bound to alt
        // shortcuts.
        viewMenu.add(createFullScreenSubmenu());
        addMenuSeparator(viewMenu);
        addMenuItem(viewMenu, showHotspotsAction, "alt H");
        addMenuItem(viewMenu, showRefsAction, "alt R");
        addMenuItem(viewMenu, showBoundariesAction, "alt B");
        addMenuItem(viewMenu, showMarginsAction, "alt M");
        addMenuItem(viewMenu, showBackgroundAction, "alt G");
    }

    private JMenu createFullScreenSubmenu() {
        JMenu result = addMenu("Full Screen Mode...");
        List<DisplayMode> modes = getCompatibleDisplayModes();
        // The mode closest to the player's preferred size is picked from the compatible list so
        // its entry can be highlighted below.
        DisplayMode preferredMode = chooseBestDisplayMode(modes, PatchworkPlayerApp.PREFERRED_SIZE);
        final ButtonGroup buttonGroup = new ButtonGroup();
        AbstractAction currentAction = new AbstractAction("Current") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null mode asks setFullscreen to keep the current display mode.
                setFullscreen(true, null);
            }
        };
        // Every entry shares buttonGroup, so only one full-screen choice shows as selected at a
        // time, and "None" is the only entry added with the last flag true.
        addRadioButtonItem(result, currentAction, null, buttonGroup, false);
        for (DisplayMode mode : modes) {
            String desc = String.format("(%d x %d)", mode.getWidth(), mode.getHeight());
            if (mode.equals(preferredMode)) {
                // Swing renders HTML in menu text, so a preferred 1280 x 800 mode shows as an
                // italic "(1280 x 800)" followed by an asterisk.
                desc = "<html><i>" + desc + "</i> *</html>";
            }
            // Each action keeps its own loop mode, so picking an entry switches to that mode and
            // not to the last one in the list.
            final DisplayMode fMode = mode;
            AbstractAction action = new AbstractAction(desc) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setFullscreen(true, fMode);
                }
            };
            addRadioButtonItem(result, action, null, buttonGroup, false);
        }
        addMenuSeparator(result);
        AbstractAction action = new AbstractAction("None") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setFullscreen(false, null);
            }
        };
        addRadioButtonItem(result, action, null, buttonGroup, true);
        return result;
    }

    private void createGameMenu() {
        final GridViewerPanel gridViewer = mainPanel.getGridViewer();
        JMenu gameMenu = addMenu("Game");
        // The four game actions all work on the same grid viewer, and shift+control keeps the game
        // save and load shortcuts apart from the plain save and open keys.
        addMenuItem(gameMenu, new SaveGameAction(gridViewer), "shift control S");
        addMenuItem(gameMenu, new LoadGameAction(gridViewer), "shift control O");
        addMenuSeparator(gameMenu);
        addMenuItem(gameMenu, new UndoAction(gridViewer), "control Z");
        addMenuItem(gameMenu, new RedoAction(gridViewer), "control Y");
    }

    // ------------ Publishing

    private void publish() {
        MyWorker worker = new MyWorker(this, "Publishing Resources...") {
            @Override
            protected Object doInBackground(ProgressObserver observer) {
                // Failures are printed and not rethrown, so the worker always returns null and a
                // failed publish shows no error dialog.
                try {
                    mainPanel.publish(observer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };
        worker.execute();
    }

    private void preload() {
        MyWorker worker = new MyWorker(this, "Loading...") {
            @Override
            protected Object doInBackground(ProgressObserver observer) {
                try {
                    // Preload failures are likewise only printed, leaving the UI running whatever
                    // was loaded before the error.
                    mainPanel.preload(observer);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };
        worker.execute();
    }

    // ------------ Private Classes

    private abstract class MyWorker extends BlockingWorker<Object, Object> {
        MyWorker(Component parent, String description) {
            // The monitor spans 0 to 100 with an empty note, and its parent component decides
            // where the progress dialog appears.
            super(new ProgressMonitor(parent, description, "", 0, 100));
        }
    }
}
