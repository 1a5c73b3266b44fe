/*
 * Runs the standalone player. main creates a single app instance and launches it, and the
 * constructor sets the window title, size and icon and can route stderr into the log.
 * createMainPanel builds the grid viewer, the dialogs, the menus and the listeners that start the
 * game. After launch, preload loads the project on a background worker, shows the title image and
 * opening score, and reports loading progress into the viewer. When loading finishes readyToStart
 * is set, and the first key press without modifiers, or click on the grid, calls start, which
 * gives the project to the viewer and begins a new game.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.common.ProgressObserver;
import com.dramero.patchwork.app.common.SimpleApp;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.app.scenecomposer.viewer.AudioPlayerControlDialog;
import com.dramero.patchwork.app.scenecomposer.viewer.CardViewer;
import com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanel;
import com.dramero.patchwork.app.scenecomposer.viewer.LoadGameAction;
import com.dramero.patchwork.app.scenecomposer.viewer.RedoAction;
import com.dramero.patchwork.app.scenecomposer.viewer.SaveGameAction;
import com.dramero.patchwork.app.scenecomposer.viewer.UndoAction;
import com.dramero.patchwork.util.LoggerStream;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Main class for player application.
 */
public class PatchworkPlayerApp extends SimpleApp
{
	public static final String TITLE = "Gorogoa";
	public static final BufferedImage APP_ICON = ResourceManager.getImageResource("system/player_icon_16.png");
	public static final int GRID_SIZE = 800;
	public static final Dimension PREFERRED_SIZE = new Dimension(880, 900);
	
	public static void main(String[] args)
	{
		// Properties are loaded before getInstance, so the constructor sees loaded values when it
		// reads ROUTE_STDERR_TO_LOG.
		loadProperties();
		launchApp(args, getInstance());
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static PatchworkPlayerApp getInstance()
    {
	    if (INSTANCE == null)
	    {
		    INSTANCE = new PatchworkPlayerApp();
	    }
	    return INSTANCE;
    }

	public PatchworkPlayerApp() throws HeadlessException
	{
		super(TITLE, PREFERRED_SIZE.width, PREFERRED_SIZE.height);
		setAppMenuEnabled(false);
		setIconImage(APP_ICON);
		
		// When enabled, everything written to System.err goes into LOGGER at ERROR level.
		if (PatchworkComposerProperties.ROUTE_STDERR_TO_LOG.getBoolean())
		{
			System.setErr(new LoggerStream(LOGGER, Level.ERROR));
		}

		LOGGER.info("Character encoding: " + System.getProperty("file.encoding"));
	}

    @Override
    protected Component createMainPanel(SimpleApp app)
    {
		// Child components
		gridViewer = new GridViewerPanel(PatchworkProject.CARD_DIMENSION, false);
		// The audio dialog controls the grid viewer's own audio player, so gridViewer must be
		// created on the line before.
		audioDialog = new AudioPlayerControlDialog(this, Dialog.ModalityType.APPLICATION_MODAL, gridViewer.getAudioPlayer());
		creditsDialog = new CreditsDialog(this, Dialog.ModalityType.APPLICATION_MODAL);
		creditsDialog.setSize(500, 600);

		createGameMenu();
		createOptionsMenu();

		// Other listeners/actions
		KeyListener startKeyListener = new KeyListener()
		{
			@Override public void keyTyped(KeyEvent e) { }
			@Override public void keyReleased(KeyEvent e) { }
			@Override public void keyPressed(KeyEvent e)
			{
				// Only key presses with no modifiers count, so a press with control held, as in
				// the menu shortcuts, does not start the game.
				if (e.getModifiers() == 0)
				{
					PatchworkPlayerApp.this.keyPressed();
				}
			}
		};
		// Kept in a field so keyPressed can remove it once the game starts; the key listener stays
		// attached, but readyToStart is false after start, so it then does nothing.
		startMouseListener = new MouseListener()
		{
			@Override public void mouseReleased(MouseEvent e) { }
			@Override public void mousePressed(MouseEvent e) { }
			@Override public void mouseExited(MouseEvent e) { }
			@Override public void mouseEntered(MouseEvent e) { }
			@Override
            public void mouseClicked(MouseEvent e)
            {
				keyPressed();
            }
		};
		
		// Set up main area
		addKeyListener(startKeyListener);
		gridViewer.addMouseListener(startMouseListener);
		return gridViewer;
    }

	@Override
	protected void onLaunch()
	{
		preload();
	}


	private void createGameMenu()
    {
	    JMenu gameMenu = addMenu("Game");
		AbstractAction creditsAction = new AbstractAction("Credits...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				creditsDialog.setLocationRelativeTo(PatchworkPlayerApp.this);
				creditsDialog.setVisible(true);
			}
		};
		restartGameAction = new AbstractAction("Restart")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				restart();
			}
		};
		// Restart stays disabled until start has given the viewer a project and begun a game.
		restartGameAction.setEnabled(false);
		AbstractAction quitGameAction = new AbstractAction("Quit")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				exit();
			}
		};
		addMenuItem(gameMenu, restartGameAction, null);
		addMenuSeparator(gameMenu);
		addMenuItem(gameMenu, new SaveGameAction(gridViewer), "shift control S");
		addMenuItem(gameMenu, new LoadGameAction(gridViewer), "shift control O");
		addMenuSeparator(gameMenu);
		addMenuItem(gameMenu, new UndoAction(gridViewer), "control Z");
		addMenuItem(gameMenu, new RedoAction(gridViewer), "control Y");
		addMenuSeparator(gameMenu);
		addMenuItem(gameMenu, creditsAction, null);
		addMenuSeparator(gameMenu);
		addMenuItem(gameMenu, quitGameAction, null);
    }

    private void createOptionsMenu()
    {
	    JMenu optionsMenu = addMenu("Options");
	    AbstractAction fullscreenAction = new AbstractAction("Full Screen")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The event source is the check box menu item, so its selected state after the
				// click decides whether to enter or leave full screen; null passes no display
				// mode, unlike the submenu entries below.
				AbstractButton aButton = (AbstractButton)e.getSource();
				boolean selected = aButton.getModel().isSelected();
				setFullscreen(selected, null);
			}
		};
		fullscreenAction.setEnabled(isFullScreenSupported());
		AbstractAction showHotspotsAction = new AbstractAction("Show Hotspots")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				AbstractButton aButton = (AbstractButton)e.getSource();
				boolean selected = aButton.getModel().isSelected();
				gridViewer.setOptionEnabled(CardViewer.Option.SHOW_HOTSPOTS, selected);
			}
		};
		showHotspotsAction.setEnabled(isFullScreenSupported());
		AbstractAction soundAction = new AbstractAction("Sound...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				audioDialog.setLocationRelativeTo(PatchworkPlayerApp.this);
				audioDialog.setVisible(true);
			}
		};
		addCheckBoxItem(optionsMenu, fullscreenAction, null, false);
		addCheckBoxItem(optionsMenu, showHotspotsAction, null, false);
		addMenuItem(optionsMenu, soundAction, null);
	    
    }

	
    /**
     * Builds a radio group with a Current entry, one entry per compatible display mode, and a None
     * entry that starts selected. For example, a 1024x768 mode is labelled (1024 x 768), and if
     * chooseBestDisplayMode picked it for PREFERRED_SIZE, an HTML label shows it in italics with a
     * trailing asterisk.
     */
    private JMenu createFullScreenSubmenu()
    {
	    JMenu result = addMenu("Full Screen Mode...");
	    List<DisplayMode> modes = getCompatibleDisplayModes();
	    final DisplayMode preferredMode = chooseBestDisplayMode(modes, PREFERRED_SIZE);
	    ButtonGroup buttonGroup = new ButtonGroup();
	    AbstractAction currentAction = new AbstractAction("Current")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	setFullscreen(true, null);
            }
        };
	    addRadioButtonItem(result, currentAction, null, buttonGroup, false);
	    for (DisplayMode mode : modes)
	    {
		    String desc = String.format("(%d x %d)", mode.getWidth(), mode.getHeight());
		    if (mode.equals(preferredMode))
		    {
			    desc = "<html><i>" + desc + "</i> *</html>";
		    }
		    // A final copy lets each anonymous action capture its own mode.
		    final DisplayMode fMode = mode;
		    AbstractAction action = new AbstractAction(desc)
		    {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setFullscreen(true, fMode);
				}
			};
			addRadioButtonItem(result, action, null, buttonGroup, false);
	    }
	    addMenuSeparator(result);
	    AbstractAction action = new AbstractAction("None")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setFullscreen(false, null);
			}
		};
		addRadioButtonItem(result, action, null, buttonGroup, true);
	    return result;
    }

    /**
     * Input is disabled before a BlockingWorker loads and preloads the project off the event
     * thread; progressChanged and done then update the viewer.
     */
    private void preload()
    {
		setInputEnabled(false);
		BlockingWorker<PatchworkProject, Object> worker = new BlockingWorker<PatchworkProject, Object>(null)
		{
			@Override
			protected PatchworkProject doInBackground(ProgressObserver observer) throws Exception
			{
				InputStream projectInputStream = ResourceManager.getInputStream(PatchworkComposerProperties.PROJECT_FILE.getValue());
				// A missing project resource yields a null result, and done still stores it as the
				// project and sets readyToStart.
				if (projectInputStream == null)
				{
					return null;
				}

				final PatchworkProject project = PatchworkProject.loadFromStream(projectInputStream);
				if (project != null)
				{
					project.setPublished(true);
					// invokeAndWait makes the title image, the prologue view and the credits text
					// appear before the long project.preload call begins.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							BufferedImage titleImage = project.getTitleImage();
							gridViewer.setTitleImage(titleImage);
							gridViewer.setShowLoadingPercent(true);
							gridViewer.setInPrologue(true, true);
							creditsDialog.setText(project.getCreditsString());
						}
					});
					
					// invokeLater queues the opening score without blocking, so preloading
					// continues while the score is waiting to play.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							gridViewer.playOpeningScore(project);
						}
					});
					// Progress reported through the observer arrives in progressChanged as a
					// percentage and is shown by the viewer.
					project.preload(observer);
				}
				return project;
			}

			@Override
			protected void progressChanged(int percentComplete)
			{
				gridViewer.setLoadingPercent(percentComplete);
			}

			@Override
			protected void done(PatchworkProject result)
			{
				// Receives the worker's result, possibly null. Setting 100 makes the display
				// complete even if the last progress report was lower, and readyToStart lets the
				// next key press or click begin the game.
				project = result;
				gridViewer.setLoadingPercent(100);
				readyToStart = true;
			}
		};
		worker.execute();
    }

    
    private void restart()
	{
		gridViewer.restart();
	}

	/**
	 * Hides the loading percentage, hands the project to the viewer and begins a new game.
	 * Clearing readyToStart turns later key presses into no-ops, so a game starts only once this
	 * way.
	 */
	private void start()
	{
		gridViewer.setShowLoadingPercent(false);
		gridViewer.setProject(project);
		gridViewer.newGame();
		readyToStart = false;
		restartGameAction.setEnabled(true);
	}

	/**
	 * Shared by the key and mouse listeners. The mouse listener is removed before start, so later
	 * clicks on the grid no longer come here.
	 */
	private void keyPressed()
	{
		if (readyToStart)
		{
			gridViewer.removeMouseListener(startMouseListener);
			start();
		}
	}

	private GridViewerPanel gridViewer;
	private AudioPlayerControlDialog audioDialog;
	private CreditsDialog creditsDialog;
	private AbstractAction restartGameAction;
	
	private PatchworkProject project;
	/**
	 * Set only in the worker's done and cleared in start; it decides whether input starts the
	 * game.
	 */
	private boolean readyToStart = false;
	
	private MouseListener startMouseListener;
	
	private static PatchworkPlayerApp INSTANCE;
	private static final Logger LOGGER = Logger.getLogger(PatchworkPlayerApp.class);

}
