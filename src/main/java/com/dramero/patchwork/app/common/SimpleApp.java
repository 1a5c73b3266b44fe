/*
 * Base frame for an application whose subclass supplies the main panel; launchApp loads and parses
 * application properties, then builds and shows the frame on the event thread. The frame owns a
 * menu bar with an optional Application menu holding Save and Exit, a Save action whose enabled
 * state serves as the unsaved-changes flag, and a single-thread executor for background tasks. A
 * glass pane blocks mouse input while a BlockingWorker runs. Closing the window goes through exit,
 * which asks about saving while Save is enabled, and the frame can switch the default screen
 * device into full-screen with a chosen display mode.
 */
package com.dramero.patchwork.app.common;

import com.dramero.patchwork.app.ApplicationProperties;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.MathUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MouseInputListener;

@SuppressWarnings("serial")
public abstract class SimpleApp extends JFrame {
	/**
	 * SwingWorker that blocks frame input while it runs and hands the task a ProgressObserver that
	 * maps completed/total onto the worker's 0 to 100 progress. Once the task ends, input is
	 * re-enabled before the result or failure goes to the subclass hooks on the event thread.
	 */
	public abstract class BlockingWorker<T, V> extends SwingWorker<T, V> {
		private final ProgressObserver observer = new ProgressObserver() {
			@Override
			public void setProgress(int completed, int total, String message) {
				// Example: 3 of 8 gives (int)(100 * 0.375) = 37, and a total of 0 counts as 100 so
				// nothing is divided by zero; SwingWorker.setProgress rejects values outside 0 to
				// 100, so completed must lie between 0 and total.
				int progress = total == 0 ? 100 : (int) (100 * ((float) completed / total));
				BlockingWorker.this.setProgress(progress);
			}

			@Override
			public boolean hasBeenCancelled() {
				return isCancelled();
			}
		};
		
		public BlockingWorker(final ProgressMonitor progressMonitor) {
			// Progress events are delivered on the event thread; a cancel in the monitor is only
			// noticed at the next progress update, and cancel(false) does not interrupt the task,
			// which must poll hasBeenCancelled to stop.
			addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("progress".equals(evt.getPropertyName())) {
						int percentComplete = (int) evt.getNewValue();
						progressChanged(percentComplete);

						if (progressMonitor != null) { // progressMonitor is optional
							if (progressMonitor.isCanceled()) {
								cancel(false);
							}
							progressMonitor.setProgress(percentComplete);
						}
					}
				}
			});
		}

		@Override
		protected final T doInBackground() throws Exception {
			// invokeAndWait holds the worker thread until input is disabled on the event thread,
			// so the task never starts while the frame still accepts clicks.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					SimpleApp.this.setInputEnabled(false);		
				}
			});
			
			return doInBackground(observer);
		}
		
		@Override
		protected final void done() {
			// done runs on the event thread, so input comes back before the result is read.
			SimpleApp.this.setInputEnabled(true);
			try {
				// A cancelled worker passes null instead of calling get, which would throw
				// CancellationException; a task failure arrives from get wrapped in
				// ExecutionException and, like an exception from done(result), goes to
				// handleException.
				T result = isCancelled() ? null : get();
				BlockingWorker.this.done(result);
			} catch (Exception e) {
				handleException(e);
			}
		}
		
		protected abstract T doInBackground(ProgressObserver observer) throws Exception;
		
		protected void progressChanged(int percentComplete) {}
		
		protected void done(T result) throws Exception {}
		
		protected void handleException(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected static final void loadProperties() {
		ApplicationProperties.load();
	}
	
	/**
	 * Properties are loaded before the command-line arguments are parsed, and the frame is built
	 * later on the event thread; an exception during launch is printed, not rethrown.
	 */
	protected static final void launchApp(String[] args, final SimpleApp app) {
		loadProperties();
		ApplicationProperties.parseArgs(args);
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					app.launch();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only creates state; nothing is built or shown until launch, so setAppMenuEnabled only has an
	 * effect when called before launchApp.
	 */
	public SimpleApp(String title, int width, int height) throws HeadlessException {
		super(title);
		this.title = title;
		this.launchSize = new Dimension(width, height);
		// One worker thread, so tasks given to executeInBackground run one at a time in submission
		// order.
		this.appThread = Executors.newSingleThreadExecutor();
		this.menuBar = new JMenuBar();
		
		blockerPanel = new BlockerPanel();
		setGlassPane(blockerPanel);
		
		// Saving clears the unsaved-changes state unless saveAlwaysEnabled keeps Save permanently
		// enabled.
		saveAction = new AbstractAction("Save", IconLoader.loadIcon("silk/disk.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSave();
				if (!saveAlwaysEnabled) {
					setSaveRequired(false);
				}
			}
		};
		
		// A new frame has no unsaved changes. inputEnabled starts true so the first
		// setInputEnabled(false) actually blocks, since that method ignores calls that change
		// nothing.
		saveAction.setEnabled(false);
		inputEnabled = true;
	}
	
	protected abstract Component createMainPanel(SimpleApp context);
	
	protected void onLaunch() {}
	
	protected void onSave() {}
	
	// Unsaved changes are always present
	public boolean isSaveAlwaysEnabled() {
		return saveAlwaysEnabled;
	}
	
	public void setSaveAlwaysEnabled(boolean saveAlwaysEnabled) {
		this.saveAlwaysEnabled = saveAlwaysEnabled;
		// Turning the flag on enables Save at once; turning it off leaves Save as it is.
		if (saveAlwaysEnabled) setSaveRequired(true);
	}
	
	protected final void setSaveRequired(boolean saveRequired) {
		// Example: title "Editor" becomes "Editor *". With saveAlwaysEnabled the asterisk never
		// appears, but Save still follows saveRequired, so passing false disables it.
		setTitle(saveRequired && !saveAlwaysEnabled ? title + " *" : title);
		saveAction.setEnabled(saveRequired);
	}
	
	protected final void executeInBackground(Runnable task) {
		appThread.execute(task);
	}
	
	protected final void setAppMenuEnabled(boolean enabled) {
		appMenuEnabled = enabled;
	}
	
	/**
	 * appMenu exists only after launch has built it with the app menu enabled, so call this from
	 * createMainPanel or onLaunch. The first call adds two separators after Save, giving Save,
	 * separator, separator, Exit; each item then goes at 2 + count, so items sit between the
	 * separators in call order, for example Save, separator, item1, item2, separator, Exit.
	 */
	protected final void addAppMenuItem(Action action, String keystroke) {
		if (appMenuItemsAdded == 0) {
			appMenu.add(new JSeparator(), 1);
			appMenu.add(new JSeparator(), 2);
		}
		
		JMenuItem menuItem = new JMenuItem(action);
		if (keystroke != null) menuItem.setAccelerator(KeyStroke.getKeyStroke(keystroke));
		appMenu.add(menuItem, 2 + appMenuItemsAdded);
		appMenuItemsAdded++;
	}
	
	protected final void addMenuItem(JMenu menu, Action action, String keystroke) {
		JMenuItem menuItem = new JMenuItem(action);
		if (keystroke != null) menuItem.setAccelerator(KeyStroke.getKeyStroke(keystroke));
		menu.add(menuItem);
	}
	
	protected final void addMenuSeparator(JMenu menu) {
		menu.add(new JSeparator());
	}
	
	protected final void addCheckBoxItem(JMenu menu, Action action, String keystroke, boolean selected) {
		JMenuItem menuItem = new JCheckBoxMenuItem(action);
		menuItem.setSelected(selected);
		if (keystroke != null) menuItem.setAccelerator(KeyStroke.getKeyStroke(keystroke));
		menu.add(menuItem);
	}
	
	protected final void addRadioButtonItem(JMenu menu, Action action, String keystroke, ButtonGroup group, boolean selected) {
		JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
		menuItem.setSelected(selected);
		// ButtonGroup.add deselects a selected button if the group already has a selection, so
		// only the first item passed selected = true stays selected.
		group.add(menuItem);
		if (keystroke != null) menuItem.setAccelerator(KeyStroke.getKeyStroke(keystroke));
		menu.add(menuItem);
	}
	
	protected final JMenu addMenu(String menuName) {
		JMenu menu = new JMenu(menuName);
		menuBar.add(menu);
		return menu;
	}
	
	protected void setInputEnabled(boolean enabled) {
		// Skipping unchanged states keeps a second block from saving the wait cursor as the cursor
		// to restore.
		if (inputEnabled == enabled) return;
		
		if (enabled) {
			blockerPanel.unBlock();
		} else {
			blockerPanel.block();
		}
		
		inputEnabled = enabled;
	}
	
	protected void exit() {
		// An enabled Save means unsaved changes, so with saveAlwaysEnabled the prompt always
		// appears; No exits without saving.
		if (saveAction.isEnabled()) {
			int paneResult = JOptionPane.showConfirmDialog(this, "Save changes?", "Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION);
			// Closing the dialog gives CLOSED_OPTION, which aborts the exit like cancel.
			if (paneResult == JOptionPane.CANCEL_OPTION || paneResult == JOptionPane.CLOSED_OPTION) return;
			if (paneResult == JOptionPane.YES_OPTION) onSave();
		}
		
		// shutdownNow tries to interrupt a running background task and drops queued ones before
		// the JVM exits.
		appThread.shutdownNow();
		System.exit(0);
	}
	
	protected boolean isFullScreenSupported() {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return device.isFullScreenSupported();
	}
	
	// dispMode may be null to keep the current display mode
	protected void setFullscreen(boolean fullscreen, DisplayMode dispMode) {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		if (!device.isFullScreenSupported()) return;
		// The mode in effect before the first switch is kept so that leaving full-screen can
		// restore it.
		if (initialDisplayMode == null) initialDisplayMode = device.getDisplayMode();
		// Returns early only when both the full-screen state and the requested mode already match
		// the current ones.
		if (isFullscreen == fullscreen && CompareUtilities.equals(dispMode, currentDisplayMode)) return;
		
		if (fullscreen) {
			try {
				// setUndecorated is only allowed on a frame that is not displayable, so the frame
				// is hidden and disposed first; setVisible(true) at the end makes it displayable
				// again.
				setVisible(false);
				dispose();
				setUndecorated(true);
				device.setFullScreenWindow(this);

				if (device.isDisplayChangeSupported() && dispMode != null) {
					device.setDisplayMode(dispMode);
					currentDisplayMode = dispMode; 
				}
				setResizable(false);
				setAlwaysOnTop(false);
				setVisible(true);
			} catch (Throwable t) {
				// Any failure while entering full-screen falls through to the windowed branch
				// below, which restores the initial mode and an ordinary frame.
				fullscreen = false;
			}
		}
		
		if (!fullscreen) {
			// Leaving full-screen, or failing to enter it, restores the recorded mode and returns
			// to a decorated, resizable, centred window of launchSize.
			if (device.isDisplayChangeSupported() && initialDisplayMode != null) {
				device.setDisplayMode(initialDisplayMode);
				currentDisplayMode = initialDisplayMode;
			}
			
			setVisible(false);
			dispose();
			setUndecorated(false);
			device.setFullScreenWindow(null);
			setLocationRelativeTo(null);
			setResizable(true);
			setSize(launchSize);
			setVisible(true);
		}
		
		isFullscreen = fullscreen;
		repaint();
	}
	
	/**
	 * Keeps only modes with the current refresh rate and bit depth, so a switch changes resolution
	 * alone; at 60 Hz and 32 bits, for example, a 75 Hz mode is dropped.
	 */
	protected List<DisplayMode> getCompatibleDisplayModes() {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		DisplayMode[] modes = device.getDisplayModes();
		DisplayMode currentMode = device.getDisplayMode();
		
		ArrayList<DisplayMode> result = new ArrayList<DisplayMode>(modes.length);
		for (DisplayMode mode : modes) {
			if (mode.getRefreshRate() == currentMode.getRefreshRate() && mode.getBitDepth() == currentMode.getBitDepth()) {
				result.add(mode);
			}
		}
		
		return result;
	}
	
	/**
	 * Skips modes smaller than preferredSize in either dimension and modes whose aspect ratio
	 * MathUtils.epsilonEquals, with tolerance 0.1, does not match the current one's. It returns
	 * null when none remain.
	 */
	protected DisplayMode chooseBestDisplayMode(List<DisplayMode> modes, Dimension preferredSize) {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		DisplayMode currentMode = device.getDisplayMode();
		float currentAspect = (float) currentMode.getWidth() / currentMode.getHeight();
		
		DisplayMode bestMode = null;
		for (DisplayMode mode : modes) {
			float modeAspect = (float) mode.getWidth() / mode.getHeight();
			if (mode.getWidth() < preferredSize.width || mode.getHeight() < preferredSize.height) continue;
			if (!MathUtils.epsilonEquals(modeAspect, currentAspect, 0.1)) continue;
			
			if (bestMode == null) {
				bestMode = mode;
			} else if (mode.getHeight() < bestMode.getHeight() || mode.getWidth() < bestMode.getWidth()) {
				bestMode = mode;
			}
		}
		
		return bestMode;
	}
	
	private void launch() {
		// The window's close button goes through exit so unsaved changes get a prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public @Override void windowClosing(WindowEvent event) {
				exit();
			}
		});
		
		setJMenuBar(menuBar);
		// The Application menu is built before createMainPanel runs, so the main panel can add
		// items to it; onLaunch runs after the frame is visible.
		if (appMenuEnabled) createAppMenu();
		setContentPane(createContentPane());
		// pack makes the frame displayable and lays it out before setSize imposes the launch size.
		pack();
		setSize(launchSize);
		setLocationRelativeTo(null);
		setVisible(true);
		onLaunch();
	}
	
	private void createAppMenu() {
		AbstractAction exitAction = new AbstractAction("Exit") {
			public @Override void actionPerformed(ActionEvent e) {
				exit();
			}
		};
		
		// Save at index 0 and Exit at index 1 are the positions addAppMenuItem counts on.
		appMenu = addMenu("Application");
		addMenuItem(appMenu, saveAction, "control S");
		addMenuItem(appMenu, exitAction, null);
	}
	
	private Container createContentPane() {
		// A 1x1 GridLayout stretches the main panel over the whole content pane.
		JPanel panel = new JPanel(new GridLayout(1, 1));
		panel.add(createMainPanel(this));
		return panel;
	}
	
	private final String title;
	private final JMenuBar menuBar;
	private final Dimension launchSize;
	private final ExecutorService appThread;
	private final AbstractAction saveAction;
	private JMenu appMenu;
	private BlockerPanel blockerPanel;
	private boolean saveAlwaysEnabled;
	private boolean appMenuEnabled = true;
	private boolean inputEnabled;
	private int appMenuItemsAdded; 
	private DisplayMode initialDisplayMode, currentDisplayMode;
	private boolean isFullscreen;
	
	/**
	 * Transparent glass pane that, while visible, shows a wait cursor and takes the frame's mouse
	 * events, beeping on each press. Registering its own mouse listeners is what makes it
	 * intercept events; without them, events would pass through to the components beneath.
	 */
	private static class BlockerPanel extends JPanel implements MouseInputListener {
		public BlockerPanel() {
			super();
			
			addMouseListener(this);
			addMouseMotionListener(this);
			
			setOpaque(false);
			setLayout(null);
		}
		
		public void block() {
			// The cursor is saved so unBlock can restore it.
			oldCursor = getCursor();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			setVisible(true);
		}
		
		public void unBlock() {
			setCursor(oldCursor);
			setVisible(false);
		}
		
		// MouseListener or MouseMotionListener
		public @Override void mouseMoved(MouseEvent e) {}
		public @Override void mouseDragged(MouseEvent e) {}
		public @Override void mouseClicked(MouseEvent e) {}
		public @Override void mouseEntered(MouseEvent e) {}
		public @Override void mouseExited(MouseEvent e) {}
		public @Override void mousePressed(MouseEvent e) {
			Toolkit.getDefaultToolkit().beep();
		}
		public @Override void mouseReleased(MouseEvent e) {}
		
		
		private Cursor oldCursor;
	}
}
