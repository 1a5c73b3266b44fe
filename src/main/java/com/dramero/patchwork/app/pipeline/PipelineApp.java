/*
 * Builds the pipeline window, where a user picks scene layers or image outputs in a tree and cards
 * in a list, then renders, generates or prints them. Long work is queued on a single-thread
 * executor, appThread. Progress callbacks from RenderControl and GeneratorControl are reposted to
 * the Swing event thread. There they update the progress bars, renderingLayerIDs,
 * isRenderJobRunning and isGenerating. After each such change, updateButtonEnabling recomputes
 * which buttons are usable from those flags and the current selections.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.app.ApplicationProperties;
import com.dramero.patchwork.generate.GeneratorControl;
import com.dramero.patchwork.generate.GeneratorProgressObserver;
import com.dramero.patchwork.render.RenderQuality;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderControl.RenderCondition;
import com.dramero.patchwork.render.control.RenderProgressObserver;
import com.dramero.patchwork.util.Collection.CollectionUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class PipelineApp extends JFrame {
	public PipelineApp() throws HeadlessException {
		super(TITLE);
		// Holds the layers of the current render job that are still waiting for their completion
		// callback. It is only touched on the event thread, and while it is non-empty isRendering
		// is true.
		renderingLayerIDs = new HashSet<ImageOutputLayerID>();
		
		// Because there is one worker thread, card loading, renders, generation and printing run
		// one at a time in submission order, and beginRendering relies on that order.
		this.appThread = Executors.newSingleThreadExecutor();
		this.renderControl = RenderControl.getInstance();
		this.generatorControl = GeneratorControl.getInstance();
		this.printControl = new PrintControl(appThread, renderControl);
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Closing the window goes through exit, which stops the executor and ends the JVM; dispose
		// alone would leave the worker thread behind.
		addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent event ) {
				exit();
			}
		} );
		
		setContentPane(createContentPane());
		// Must follow setContentPane, because it reads the tree, list and buttons that
		// createContentPane creates.
		updateButtonEnabling();
		
		// Registering the observer and fetching card IDs run on the worker, so the window appears
		// without waiting for the generator. The IDs are sorted alphabetically; if fetching fails,
		// the list stays empty and the stack trace is printed.
		appThread.submit(new Runnable() {
			@Override
			public void run() {
				renderControl.addRenderProgressObserver(renderProgressObserver);
				try {
					List<String> cardIDs = new ArrayList<String>(generatorControl.getCardIDs());
					Collections.sort(cardIDs);
					cardList.setListData(cardIDs.toArray());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		pack();
		// Coming after pack, this replaces the packed size with a fixed 700x600 window centred on
		// screen.
		setSize(new Dimension(700, 600));
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private JComponent createContentPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createMainPanel(), BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return panel;
	}
	
	private JComponent createMainPanel() {
		// One row of two equal columns: the tree above the card list on the left, render status on
		// the right.
		JPanel panel = new JPanel(new GridLayout(1, 2));
		
		// Input scene tree
		sceneTree = new InputSceneTree(appThread, renderControl);
		sceneTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				onTreeSelectionChanged();
			}
		});
		JScrollPane treeScroller = new JScrollPane(sceneTree);
		addTitleBorder(treeScroller, "Input Scenes");
		
		// Card list
		cardList = new JList();
		cardList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				onListSelectionChanged();
			}
		});
		// A short list at SOUTH leaves the rest of the left column's height to the scene tree.
		cardList.setVisibleRowCount(4);
		JScrollPane listScroller = new JScrollPane(cardList);
		addTitleBorder(listScroller, "Cards");
		
		// combine
		JPanel treeAndListPanel = new JPanel(new BorderLayout());
		treeAndListPanel.add(treeScroller, BorderLayout.CENTER);
		treeAndListPanel.add(listScroller, BorderLayout.SOUTH);
		
		panel.add(treeAndListPanel);
		panel.add(createRenderStatusPanel());
		return panel;
	}
	
	private JComponent createRenderStatusPanel() {
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		
		// image
		imagePanel = new ImageDisplayPanel(appThread, renderControl);
		addTitleBorder(imagePanel, "Output Image");
		
		// progress bars
		JPanel progressBarPanel = new JPanel(new GridLayout(2, 1, 10, 10));
		totalProgressBar = new JProgressBar();
		totalProgressBar.setStringPainted(true);
		totalProgressBar.setString("");
		totalProgressBar.setEnabled(false);
		secondaryProgressBar = new JProgressBar();
		secondaryProgressBar.setStringPainted(true);
		secondaryProgressBar.setString("");
		secondaryProgressBar.setEnabled(false);
		progressBarPanel.add(totalProgressBar);
		progressBarPanel.add(secondaryProgressBar);
		addTitleBorder(progressBarPanel, "Progress");
		
		// combine lower panels
		JComponent settingsPanel = createRenderSettingsPanel();
		JPanel bottomPanel = new JPanel(new BorderLayout(0, 10));
		bottomPanel.add(settingsPanel, BorderLayout.CENTER);
		bottomPanel.add(progressBarPanel, BorderLayout.SOUTH);
		
		// combine
		panel.add(imagePanel, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		
		return panel;
	}
	
	private JComponent createRenderSettingsPanel() {
		// properties-only choice
		propertiesOnlyCheck = new JCheckBox();	
		
		// quality choice
		qualityCombo = new JComboBox(RenderQuality.values());
		// MODERATE is the default, and the choice is only read when a render starts.
		qualityCombo.setSelectedItem(RenderQuality.MODERATE);
		
		// combine
		JPanel panel = new JPanel(new GridLayout(2, 2, 10, 5));
		JLabel label = new JLabel("Quality:");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(qualityCombo);
		label = new JLabel("Properties Only:");
		label.setHorizontalAlignment(JLabel.RIGHT);
		panel.add(label);
		panel.add(propertiesOnlyCheck);
		addTitleBorder(panel, "Render Settings", 5);
		
		return panel;
	}
	
	private JComponent createButtonPanel() {
		// update button
		updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// IF_NOT_CURRENT skips layers whose render image is already current, while the
				// Render button's ALWAYS re-renders everything selected.
				beginRendering(RenderCondition.IF_NOT_CURRENT);
			}
		});
		
		// render button
		renderButton = new JButton("Render");
		renderButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				beginRendering(RenderCondition.ALWAYS);
			}
		});
		
		// generate button
		generateButton = new JButton("Generate");
		generateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				beginGenerating();
			}
		});
		
		// print button
		printButton = new JButton("Print");
		printButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				beginPrinting();
			}
		});
		
		// close button
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				exit();
			}
		});
		
		// combine
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(updateButton);
		buttonPanel.add(renderButton);
		buttonPanel.add(printButton);
		buttonPanel.add(generateButton);
		buttonPanel.add(closeButton);
		return buttonPanel;
	}
	
	private void addTitleBorder(JComponent component, String title) {
		addTitleBorder(component, title, 0);
	}
	
	/**
	 * Puts an etched, left-titled border outside an empty margin of interiorMargin pixels per
	 * side; 0 adds no spacing.
	 */
	private void addTitleBorder(JComponent component, String title, int interiorMargin) {
		Border margin = BorderFactory.createEmptyBorder(interiorMargin, interiorMargin, interiorMargin, interiorMargin);
		Border titleBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title,
												TitledBorder.LEFT, TitledBorder.ABOVE_TOP);
		component.setBorder(BorderFactory.createCompoundBorder(titleBorder, margin));
	}
	
	/**
	 * A lone selected output with no layers, or a lone layer with no outputs, is shown directly.
	 * Any other selection falls back to lastRendereredID. For example, one output plus one layer
	 * gives sizes 1 and 1, so neither first branch matches and the last rendered image is shown;
	 * if that is null, the panel is left unchanged.
	 */
	private void updateImagePanel() {
		Set<ImageOutputID> imageOutputIDs = sceneTree.getSelectedImageOutputs();
		Set<ImageOutputLayerID> layerIDs = sceneTree.getSelectedLayers();
		if (imageOutputIDs.size() == 1 && layerIDs.size() == 0) {
			imagePanel.showImage(CollectionUtils.first(imageOutputIDs));
		}
		else if (imageOutputIDs.size() == 0 && layerIDs.size() == 1) {
			imagePanel.showImage(CollectionUtils.first(layerIDs));
		}
		else if (lastRendereredID instanceof ImageOutputID) {
			imagePanel.showImage((ImageOutputID)lastRendereredID);
		}
		else if (lastRendereredID instanceof ImageOutputLayerID) {
			imagePanel.showImage((ImageOutputLayerID)lastRendereredID);
		}
	}

	private void updateButtonEnabling() {
		boolean validTreeSelection = !sceneTree.getSelectedLayers().isEmpty() || !sceneTree.getSelectedImageOutputs().isEmpty();
		// Render and Update need no tracked layers pending, no queued job, no generation running
		// and a non-empty tree selection; Print needs only the selection.
		boolean renderEnabled = !isRendering() && !isRenderJobRunning && !isGenerating && validTreeSelection;
		renderButton.setEnabled(renderEnabled);
		updateButton.setEnabled(renderEnabled);
		printButton.setEnabled(validTreeSelection);
		boolean validCardSelection = cardList.getSelectedValues().length > 0;
		// Generate needs the same idle state plus at least one selected card.
		generateButton.setEnabled(!isRendering() && !isRenderJobRunning && !isGenerating && validCardSelection);
	}
	
	private void onTreeSelectionChanged() {
		updateButtonEnabling();
		updateImagePanel();
	}
	
	private void onListSelectionChanged() {
		updateButtonEnabling();
	}
	
	private void beginRendering(final RenderCondition renderCondition) {
		// The buttons stay disabled while a render runs, so a second render does not start while
		// renderingLayerIDs still holds entries from the first.
		assert renderingLayerIDs.isEmpty() : "renderingLayerIDs not empty";

		propertiesOnlyCheck.isSelected();
		// The chosen quality applies to the renders queued below.
		renderControl.setRenderQuality((RenderQuality)qualityCombo.getSelectedItem());
		
		// disable buttons
		isRenderJobRunning = true;
		beginProgressReporting(totalProgressBar, 0, renderingLayerIDs.size());
		secondaryProgressBar.setString("");
		updateButtonEnabling();
		
		// The selections are copied on the event thread, so changing the tree later does not alter
		// a queued job.
		final List<ImageOutputID> imagesToRender = new ArrayList<ImageOutputID>(sceneTree.getSelectedImageOutputs());
		final List<ImageOutputLayerID> layersToRender = new ArrayList<ImageOutputLayerID>(sceneTree.getSelectedLayers());
		
		// begin renders on the app thread, stopping at the first exception
		appThread.submit(new Runnable() {
			@Override
			public void run() {
				// remove current layers when possible
				final Set<ImageOutputLayerID> allLayers = new HashSet<ImageOutputLayerID>();
				allLayers.addAll(layersToRender);
				try {
					// If isRenderImageCurrent throws partway, the layers not yet checked stay in
					// the set and are rendered.
					if (renderCondition == RenderCondition.IF_NOT_CURRENT) {
						Iterator<ImageOutputLayerID> iter = allLayers.iterator();
						while (iter.hasNext()) {
							if (renderControl.isRenderImageCurrent(iter.next())) {
								iter.remove();
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// If nothing is left to render, renderingLayerIDs is left empty.
				if (allLayers.isEmpty() && imagesToRender.isEmpty()) {
					return;
				}
				// The IDs are added on the event thread, where renderingLayerIDs is read. This
				// post is queued before any getRenderImage call below, so completion callbacks
				// find their IDs already tracked.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						renderingLayerIDs.addAll(allLayers);
					}
				});

				// Layers are rendered before image outputs, and the first failure ends the whole
				// job.
				for (final ImageOutputLayerID id : allLayers) {
					try {
						renderControl.getRenderImage(id, renderCondition);
					}
					catch (Throwable e) {
						e.printStackTrace();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Dropping all of this job's layers makes isRendering false again,
								// so the buttons can re-enable.
								renderingLayerIDs.removeAll(allLayers);
								endProgressReporting(totalProgressBar);
								updateButtonEnabling();
							}
						});
						return;
					}
				}
				// Image outputs are not tracked in renderingLayerIDs, so a failure here only stops
				// the loop; the follow-up task still clears isRenderJobRunning.
				for (final ImageOutputID id : imagesToRender) {
					try {
						renderControl.getRenderImage(id, renderCondition);
					}
					catch (Throwable e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		// The executor is single-threaded, so this runs once the render task above has ended, however
		// it ended, and its update is queued after the task's own callbacks.
		appThread.submit(new Runnable() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						isRenderJobRunning = false;
						updateButtonEnabling();
					}
				});
			}
		});
	}
	
	private void beginGenerating() {
		final List<String> cardFilenames = new ArrayList<String>();
		// The list was filled from getCardIDs as Strings, so each selection is cast back to
		// String.
		for (Object selection : cardList.getSelectedValues()) {
			cardFilenames.add((String)selection);
		}
		
		if (cardFilenames.isEmpty()) { return; }
		
		secondaryProgressBar.setString("");
		// isGenerating is cleared when the callback for the last card arrives. If generate
		// throws, it is cleared on the event thread and the buttons are re-enabled.
		isGenerating = true;
		updateButtonEnabling();
		appThread.submit(new Runnable() {
			@Override public void run() {
				try {
					// Runs on the worker; per-card progress arrives through
					// generatorProgressObserver.
					generatorControl.generate(cardFilenames, generatorProgressObserver);
				} catch (Throwable e) {
					e.printStackTrace();
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							endProgressReporting(totalProgressBar);
							isGenerating = false;
							updateButtonEnabling();
						}
					});
				}
			}
		});
	}
	
	private void beginPrinting() {
		// Layers come first, then image outputs, in one Object list. printLayerImages shows its
		// dialog on the calling event thread.
		List<Object> toPrint = new ArrayList<Object>();
		toPrint.addAll(sceneTree.getSelectedLayers());
		toPrint.addAll(sceneTree.getSelectedImageOutputs());
		printControl.printLayerImages(toPrint);
	}
	
	private void onRenderImageStarted(ImageOutputLayerID id) {
		// Callbacks arriving while nothing is tracked are ignored, such as renders outside a job
		// or after a failure cleared the set.
		if (!isRendering()) { return; }
		beginProgressChunk(totalProgressBar, id.toString());
	}
	
	private void onRenderImageComplete(ImageOutputLayerID id) {
		if (!isRendering()) { return; }
		renderingLayerIDs.remove(id);
		lastRendereredID = id;
		// The bar value is the number of layers still pending. With 3 tracked, the first
		// completion sets it to 2, and the last one empties the set and shows Done.
		endProgressChunk(totalProgressBar, renderingLayerIDs.size());
		if (renderingLayerIDs.isEmpty()) {
			endProgressReporting(totalProgressBar);
		}
		updateButtonEnabling();
		imagePanel.reloadImage(id);
	}
	
	/**
	 * Starts of image outputs are not shown; their completion only reloads the displayed image.
	 */
	private void onRenderImageStarted(ImageOutputID id) {
	}

	private void onRenderImageComplete(ImageOutputID id) {
		imagePanel.reloadImage(id);
	}
	
	private void onRenderObjectStarted(String objectID, int objectIndex, int totalObjectCount) {
		// Index 0 resets the secondary bar's range. With 5 objects the max is 5; completing index
		// 2 sets the value to 3, and completing index 4 shows Done.
		if (objectIndex == 0) {
			beginProgressReporting(secondaryProgressBar, 0, totalObjectCount);
		}
		beginProgressChunk(secondaryProgressBar, objectID);
	}
	
	private void onRenderObjectComplete(String objectID, int objectIndex, int totalObjectCount) {
		endProgressChunk(secondaryProgressBar, objectIndex + 1);
		if (objectIndex == totalObjectCount - 1) {
			endProgressReporting(secondaryProgressBar);
		}
	}
	
	private void onGenerationStarted(String cardID, int cardIndex, int totalCardCount) {
		// Generation drives totalProgressBar the same way, and the last card's completion also
		// clears isGenerating.
		if (cardIndex == 0) {
			beginProgressReporting(totalProgressBar, 0, totalCardCount);
		}
		beginProgressChunk(totalProgressBar, cardID);
	}
	
	private void onGenerationComplete(String cardID, int cardIndex, int totalCardCount) {
		endProgressChunk(totalProgressBar, cardIndex + 1);
		if (cardIndex == totalCardCount - 1) {
			endProgressReporting(totalProgressBar);
			isGenerating = false;
			updateButtonEnabling();
		}
	}
	
	private void beginProgressReporting(JProgressBar bar, int min, int max) {
		bar.setString("");
		bar.setMinimum(min);
		bar.setMaximum(max);
		bar.setEnabled(true);
	}
	
	private void beginProgressChunk(JProgressBar bar, String chunkDescription) {
		bar.setString(chunkDescription);
	}
	
	private void endProgressChunk(JProgressBar bar, int chunksComplete) {
		bar.setString("");
		bar.setValue(chunksComplete);
	}
	
	/**
	 * A zero range with value 0 empties the bar, which is then disabled with the text Done.
	 */
	private void endProgressReporting(JProgressBar bar) {
		bar.setString("Done");
		bar.setMinimum(0);
		bar.setMaximum(0);
		bar.setValue(0);
		bar.setEnabled(false);
	}
	
	/**
	 * Covers only the layers still tracked, while isRenderJobRunning covers the whole queued job,
	 * including its image outputs.
	 */
	private boolean isRendering() {
		return !renderingLayerIDs.isEmpty();
	}
	
	private void exit() {
		// shutdownNow interrupts a running task and drops queued ones; System.exit then ends the
		// JVM either way.
		appThread.shutdownNow();
		System.exit(0);
	}
	
	/**
	 * Set by beginGenerating and cleared when the last card completes or when generate throws.
	 */
	private boolean isGenerating = false;
	private boolean isRenderJobRunning = false;
	private final ExecutorService appThread;
	private final RenderControl renderControl;
	private final GeneratorControl generatorControl;
	private final PrintControl printControl;
	
	// UI
	private JButton renderButton;
	private JButton updateButton;
	private JButton generateButton;
	private JButton printButton;
	private JCheckBox propertiesOnlyCheck;
	private JComboBox qualityCombo;
	private JProgressBar totalProgressBar;
	private JProgressBar secondaryProgressBar;
	private ImageDisplayPanel imagePanel;
	private InputSceneTree sceneTree;
	private JList cardList;
	
	private final Set<ImageOutputLayerID> renderingLayerIDs;
	/**
	 * Set only when a layer render completes, so it holds an ImageOutputLayerID, or null before
	 * any completes.
	 */
	private Object lastRendereredID;
	
	/**
	 * The controls may call these methods off the event thread. Each one reposts to the event
	 * thread, so the handlers can touch Swing components and the fields above without locking.
	 */
	private final RenderProgressObserver renderProgressObserver = new RenderProgressObserver() {
		@Override
		public void imageRenderStarted(final ImageOutputLayerID id) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderImageStarted(id);
				}
			});
		}

		@Override
		public void imageRenderStarted(final ImageOutputID id) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderImageStarted(id);
				}
			});
		}
		
		@Override
		public void imageRenderComplete(final ImageOutputLayerID id) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderImageComplete(id);
				}
			});
		}
		
		@Override
		public void imageRenderComplete(final ImageOutputID id) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderImageComplete(id);
				}
			});
		}

		@Override
		public void objectRenderComplete(final String objectID, final int objectIndex, final int totalObjectCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderObjectComplete(objectID, objectIndex, totalObjectCount);
				}
			});
		}

		@Override
		public void objectRenderStarted(final String objectID, final int objectIndex, final int totalObjectCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onRenderObjectStarted(objectID, objectIndex, totalObjectCount);
				}
			});
		}
	};
	
	/**
	 * Reposts card progress to the event thread for the same reason as the render observer.
	 */
	private GeneratorProgressObserver generatorProgressObserver = new GeneratorProgressObserver() {
		@Override
		public void cardGenerationStarted(final String cardID, final int cardIndex, final int totalCardCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onGenerationStarted(cardID, cardIndex, totalCardCount);
				}
			});
		}
		
		@Override
		public void cardGenerationComplete(final String cardID, final int cardIndex, final int totalCardCount) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onGenerationComplete(cardID, cardIndex, totalCardCount);
				}
			});
		}
	};
	
	public static String TITLE = "Pipeline Application";
	/**
	 * Properties are loaded, then arguments parsed, before the window is built on the event
	 * thread; constructor exceptions are printed.
	 */
	public static void main(String[] args) {
		ApplicationProperties.load();
		ApplicationProperties.parseArgs(args);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					new PipelineApp();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
