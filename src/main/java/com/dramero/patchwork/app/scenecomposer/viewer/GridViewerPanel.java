/*
 * Shows a project's cards on a two-by-two playing grid with one shelf of three cells on the west
 * side and one on the east. Users click hotspots, select cells and drag cards between cells, and
 * it runs the linked-card capture rules and the animations that go with them. One map from card to
 * viewer is shared by every grid, shelf, hover and drag operation, and a simulation clock drives
 * both the audio player and the per-tick drag updates. Call setProject before newGame or loadGame.
 * The card state manager is switched off during bulk rebuilds, and the game-state history is reset
 * after each one, so undo never crosses a reset.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.animation.AbstractAnimation;
import com.dramero.patchwork.animation.Animation;
import com.dramero.patchwork.animation.RampInterpFunction;
import com.dramero.patchwork.animation.SineInterpFunction;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponentListener;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;
import com.dramero.patchwork.util.ClickOrDragEvent;
import com.dramero.patchwork.util.ClickOrDragSensor;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.TargetablePanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Uses a ProjectComponent as its target: setting a target resolves the enclosing card, places it
 * if it is free and selects it, through the targetSet hook.
 */
public class GridViewerPanel extends TargetablePanel<ProjectComponent>
	{
	public static final Cursor HOTSPOT_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/**
	 * Drives the simulation clock; every tick callback also raises a dragged card's shadow by 2,
	 * whatever elapsedTicks is.
	 */
	public static final int MILLIS_PER_TICK = 20;
	/**
	 * Cells per shelf, shared by the shelf model and the layout so that both agree on shelf
	 * geometry.
	 */
	public static final int SHELF_SIZE = 3;

	public enum SoundLayer
		{
		SCORE, AMBIENT, SFX
		}

	/**
	 * DROP ends a user drag, HOP moves a displaced card into an empty cell, and
	 * PROLOGUE_TRANSITION lifts the single prologue card and sets it back down when the grid
	 * expands.
	 */
	private enum CardAnimationType
		{
		DROP, HOP, PROLOGUE_TRANSITION
		}

	/**
	 * With 2000 ms, the prologue card rises during the first 400 ms (0 to 0.2), stays lifted until
	 * 1200 ms (0.6), then moves and drops over the last 800 ms.
	 */
	private static long PROLOGUE_ANIM_DURATION = 2000;
	private static final float PROLOGUE_LIFT_END = 0.2f;
	private static final float PROLOGUE_DROP_START = 0.6f;
	/**
	 * Every move animation shares these curves; getLocation shapes the fraction with one of them,
	 * then applies EASE_TO to x and EASE_FROM to y.
	 */
	private static SineInterpFunction EASE_TO_FUNC = new SineInterpFunction(0, 1);
	private static SineInterpFunction EASE_FROM_FUNC = new SineInterpFunction(-1, 0);
	private static SineInterpFunction EASE_THROUGH_FUNC = new SineInterpFunction(-1, 1);

	/**
	 * Builds a fixed two-by-two grid, its shelves, layout and painter. In edit mode the grid is
	 * drawn fully at once and the viewpoint controls are off. The audio player starts here, but
	 * the clock it runs on is started only later, by targetSet, loadGame or playOpeningScore.
	 */
	public GridViewerPanel(Dimension cardSize, boolean editMode)
		{
		this.cardSize = cardSize;
		this.editMode = editMode;

		saveFileChooser = new JFileChooser();
		saveFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		saveFileChooser.setMultiSelectionEnabled(false);
		saveFileChooser.resetChoosableFileFilters();
		saveFileChooser.addChoosableFileFilter(GameSaveData.SAVE_GAME_FILE_FILTER);

		loadingProgressPainter = new LoadingProgressPainter();
		playingGrid = new PlayingGrid(2, 2);
		cardShelves = new CardShelves(EnumSet.of(GridDirection.WEST, GridDirection.EAST), SHELF_SIZE);
		layout = new PlayingGridLayout(2, 2, SHELF_SIZE, cardSize);

		gridPainter = new PlayingGridPainter(layout, this, editMode);
		gridPainter.setInterpFunc(new RampInterpFunction(0.2f, 1.0f));
		if (editMode) gridPainter.setFractionComplete(1.0f);

		cardViewers = new HashMap<Card, CardViewer>();
		listeners = new ArrayList<GridViewerListener>();
		cardMoveAnimations = new ArrayList<CardMoveAnimation>();

		// Kept off until a project's viewers exist; setProject turns it on again.
		cardStateManager = new CardStateManager(this);
		cardStateManager.setEnabled(false);

		gameStateHistory = new GameStateHistory(this, 32);
		simulationClock = new SimulationClock(MILLIS_PER_TICK);
		audioPlayer = new LayeredAudioPlayer(simulationClock);
		audioPlayer.start();

		instructionAnimation = new InstructionAnimation()
			{
			protected void repaintRequired()
				{
				GridViewerPanel.this.repaint();
				}
			};
		// The instruction animation is confined to cell (1,1); resizing recomputes this through
		// updateInstructionAnimation.
		instructionAnimation.setBoundaryRect(layout.getCellBounds(this, new GridCoords(1, 1)));

		setLayout(layout);

		// Only plain left-button presses, without Shift or Ctrl, reach the click/drag sensor.
		final Filter<MouseEvent> eventFilter = new Filter<MouseEvent>()
			{
			public boolean accept(MouseEvent event)
				{
				return event.getButton() == MouseEvent.BUTTON1 && !event.isShiftDown() && !event.isControlDown();
				}
			};

		// Every click and drag phase the sensor reports is routed to onClickOrDrag.
		clickOrDragSensor = new ClickOrDragSensor(this, 2, 200, eventFilter)
			{
			protected void eventOccurred(ClickOrDragEvent event)
				{
				onClickOrDrag(event);
				}
			};

		// Exits reach only a mouse listener, so the adapter is added as both kinds.
		MouseAdapter hoverListener = new MouseAdapter()
			{
			@Override
			public void mouseMoved(MouseEvent e)
				{
				onMouseMoved(e.getPoint());
				}

			@Override
			public void mouseExited(MouseEvent e)
				{
				onMouseExit();
				}
			};
		addMouseMotionListener(hoverListener);
		addMouseListener(hoverListener);

		cardViewpointControls = new CardViewpointControls(this);
		cardViewpointControls.setEnabled(!editMode);

		// Starts with the top-left cell selected, so the first targeted card is placed there.
		selectedGridCoords = new GridCoords(0, 0);

		// Each clock tick grows the dragged card's shadow, drops finished move animations and
		// refreshes hover state.
		simulationClock.addListener(new SimulationClockListener()
			{
			public void tick(int elapsedTicks, long elapsedTime)
				{
				updateDragAnimation(elapsedTicks, elapsedTime);
				}
			});

		// Only resizes matter, because they move cell (1,1) and so the instruction animation's
		// bounds.
		addComponentListener(new ComponentListener()
			{
			public void componentShown(ComponentEvent e)
				{
				}

			public void componentResized(ComponentEvent e)
				{
				updateInstructionAnimation();
				}

			public void componentMoved(ComponentEvent e)
				{
				}

			public void componentHidden(ComponentEvent e)
				{
				}
			});
		}

	public SimulationClock getSimulationClock()
		{
		return simulationClock;
		}

	public GameStateHistory getGameStateHistory()
		{
		return gameStateHistory;
		}

	public CardViewer getSelectedCardViewer()
		{
		return selectedCardViewer;
		}

	public LayeredAudioPlayer getAudioPlayer()
		{
		return audioPlayer;
		}

	public boolean isEditMode()
		{
		return editMode;
		}

	public void setOptionEnabled(CardViewer.Option option, boolean enabled)
		{
		for (CardViewer cardViewer : cardViewers.values())
			{
			cardViewer.setOptionEnabled(option, enabled);
			}
		}
		
	/**
	 * Each viewer's flag is flipped on its own, so mixed states stay mixed: if A is on and B is
	 * off, afterwards A is off and B is on.
	 */
	public void toggleOption(CardViewer.Option option)
		{
		for (CardViewer cardViewer : cardViewers.values())
			{
			boolean wasEnabled = cardViewer.isOptionEnabled(option);
			cardViewer.setOptionEnabled(option, !wasEnabled);
			}
		}
		
	/**
	 * Passing the current project again, as restart does, still deletes every viewer and creates
	 * new ones, because deleteCard removes each viewer from the map. The new viewers are not
	 * placed on the grid here.
	 */
	public void setProject(PatchworkProject project)
		{
		cardStateManager.setEnabled(false);

		if (this.project != null)
			{
			this.project.removeListener(projectListener);
			for (Card card : this.project.getCards())
				{
				deleteCard(card);
				}
			}

		this.project = project;

		if (this.project != null)
			{
			this.project.addListener(projectListener);
			for (Card card : project.getCards())
				{
				createCardViewer(card);
				}
			}

		revalidate();

		cardStateManager.setEnabled(true);
		}

	public PatchworkProject getProject()
		{
		return project;
		}

	public void setLoadingPercent(int percentComplete)
		{
		loadingProgressPainter.setPercentComplete(percentComplete);
		repaint();
		}

	public void setShowLoadingPercent(boolean showLoadingPercent)
		{
		loadingProgressPainter.setVisible(showLoadingPercent);
		repaint();
		}

	public void setTitleImage(BufferedImage titleImage)
		{
		loadingProgressPainter.setTitleImage(titleImage);
		}

	public boolean isInPrologue()
		{
		return inPrologue;
		}

	/**
	 * Does nothing unless the flag changes. Entering the prologue collapses the layout to one cell
	 * and hides the grid drawing. Leaving it without animation expands to two by two and draws the
	 * grid fully. Leaving it with animation grows the grid over 2000 ms, floats the origin card
	 * back into place and loops the instruction animation. Dragging is allowed only outside the
	 * prologue. The history is reset afterwards so undo cannot cross the change.
	 */
	public void setInPrologue(boolean inPrologue, boolean animate)
		{
		if (inPrologue != this.inPrologue)
			{
			this.inPrologue = inPrologue;

			instructionAnimation.stop();

			if (inPrologue)
				{
				// Collapse the grid to a single cell
				layout.setRows(1);
				layout.setColumns(1);
				gridPainter.setFractionComplete(0.0f);
				}
			else if (animate)
				{
				CardViewer cardViewer = cardViewers.get(playingGrid.getTopCard(GridCoords.ORIGIN));
				// Read before the layout grows to two by two, so the card starts from where it was
				// drawn in the single-cell layout.
				Point location = layout.getCellLocation(this, GridCoords.ORIGIN);
				// Taken off the grid first; the animation's stop handler re-adds it with
				// addCardToGrid, which returns early for a card that is still on the grid.
				if (cardViewer != null) removeCardFromGrid(cardViewer, false);
				layout.setRows(2);
				layout.setColumns(2);

				GridInitAnimation gridAnimation = new GridInitAnimation();
				gridAnimation.setDurationInMillis(PROLOGUE_ANIM_DURATION);
				gridAnimation.start();
	
				if (cardViewer != null)
					{
					CardMoveAnimation shuffleAnim = new CardMoveAnimation(CardAnimationType.PROLOGUE_TRANSITION, cardViewer, location, GridCoords.ORIGIN);
					cardMoveAnimations.add(shuffleAnim);
					shuffleAnim.start();
					}
					
				updateInstructionAnimation();
				instructionAnimation.setLoop(true);
				// The loop period is four times the prologue duration: 8000 ms.
				instructionAnimation.setDurationInMillis(PROLOGUE_ANIM_DURATION * 4);
				instructionAnimation.start();
				}
			else
				{
				layout.setRows(2);
				layout.setColumns(2);
				gridPainter.setFractionComplete(1.0f);
				}

			clickOrDragSensor.setDragEnabled(!inPrologue);
			repaint();

			gameStateHistory.clear();
			gameStateHistory.captureCurrentState();
			}
		}

	public CardViewer getCardViewer(Card card)
		{
		return cardViewers.get(card);
		}

	public Collection<CardViewer> getCardViewers()
		{
		return cardViewers.values();
		}

	public boolean isOnGrid(Card card)
		{
		return playingGrid.getCoords(card) != null;
		}

	public GridCoords getCoords(Card card)
		{
		return playingGrid.getCoords(card);
		}

	/**
	 * Expects the card to have a viewer in the map.
	 */
	public boolean isInPlay(Card card)
		{
		return cardViewers.get(card).isInPlay();
		}

	public boolean isMouseOver(Card card)
		{
		return CompareUtilities.equals(cardViewers.get(card), mouseOverCard);
		}

	/**
	 * Scans the captured lists of every viewer in both directions, so its cost grows with the
	 * number of viewers.
	 */
	public boolean isCaptured(Card card)
		{
		CardViewer cardViewer = cardViewers.get(card);

		for (CardViewer otherCardViewer : cardViewers.values())
			{
			if (otherCardViewer.isUnderCapturedCard(cardViewer) || otherCardViewer.isOverCapturedCard(cardViewer))
				{
				return true;
				}
			}

		return false;
		}

	/**
	 * Null when the card is not on the grid; otherwise whatever the grid reports beneath that
	 * cell's top card.
	 */
	public Card getUnderCard(Card card)
		{
		GridCoords coords = playingGrid.getCoords(card);
		if (coords == null) return null;
		return playingGrid.getUnderCard(coords);
		}

	/**
	 * Calls equals on underCard, so underCard must not be null.
	 */
	public boolean isOver(Card overCard, Card underCard)
		{
		return underCard.equals(getUnderCard(overCard));
		}

	/**
	 * Checks isRunning, because a stopped animation may stay in the list until the next tick
	 * removes it.
	 */
	public boolean isCardMoveInProgress()
		{
		if (isDragInProgress()) return true;

		for (CardMoveAnimation animation : cardMoveAnimations)
			{
			if (animation.isRunning()) return true;
			}

		return false;
		}

	public boolean isDragInProgress()
		{
		return draggingCard != null;
		}

	/**
	 * Viewers stay in the map and keep their captured links; only their container panels, in-play
	 * flags and grid or shelf places are cleared. The selected cell is left as it is.
	 */
	public void clearGrid()
		{
		for (CardViewer cardViewer : getCardViewers())
			{
			remove(cardViewer.getPanel());
			cardViewer.setInPlay(false);
			playingGrid.removeCard(cardViewer.getCard());
			ShelfCoords shelfCoords = cardShelves.getCoords(cardViewer.getCard());
			if (shelfCoords != null) cardShelves.removeCard(shelfCoords);
			}

		setSelectedCard(null);
		}

	/**
	 * Starts the clock if needed, because the audio player runs on it.
	 */
	public void playOpeningScore(PatchworkProject project)
		{
		if (project != null)
			{
			SoundSequence openingScore = project.getOpeningScore();
			if (openingScore != null)
				{
				if (!simulationClock.isRunning()) simulationClock.start();
				audioPlayer.playSequence(openingScore, true);
				}
			}
		}
		
	/**
	 * The order matters: viewers are rebuilt first, then all audio layers stop so the opening
	 * score does not play over leftover sounds, and newGame places the starting card last.
	 */
	public void restart()
		{
		// Reset the project to start a game
		
		setProject(project);

		// Start the score right away
		
		if (project != null)
			{
			audioPlayer.stopAllLayers();
			playOpeningScore(project);
			newGame();
			}
		}
		
	/**
	 * Selects the origin cell before setTarget, so targetSet places the starting card there. With
	 * no starting card set, the first card in sort order is used; with no cards at all the target
	 * is null and targetSet returns at once. setInPrologue also resets the history, but it is
	 * captured again at the end so the snapshot includes the placed starting card.
	 */
	public void newGame()
		{
		cardStateManager.setEnabled(false);

		clearGrid();
		setSelectedGridCoords(GridCoords.ORIGIN);

		if (project != null)
			{
			Card startingCard = project.getStartingCard();
			if (startingCard == null)
				{
				List<Card> cards = new ArrayList<Card>(project.getCards());
				Collections.sort(cards);
				startingCard = CollectionUtils.first(cards);
				}

			boolean inPrologue = project.getPrologueEndState() != null;
			setInPrologue(inPrologue, true);

			setTarget(startingCard);
			}

		setSelectedCard(null);

		cardStateManager.setEnabled(true);

		gameStateHistory.clear();
		gameStateHistory.captureCurrentState();
		}

	/**
	 * Tries SaveGame1.sav, SaveGame2.sav and so on in the save directory and suggests the first
	 * name not on disk; for example, if 1 and 2 exist it suggests SaveGame3.sav. Choosing an
	 * existing file needs a Yes answer, and any other answer cancels the save.
	 */
	public void saveGame()
		{
		File saveDir = PatchworkComposerProperties.SAVEGAME_DIR.getFile();
		int saveIndex = 1;
		String stem = "SaveGame";
		while(true)
			{
			if(!(new File(saveDir, FileUtils.addExtension(stem+saveIndex, "sav"))).exists()) break;
			saveIndex++;
			}
		String filename = FileUtils.addExtension(stem+saveIndex, "sav");
		saveFileChooser.setSelectedFile(new File(saveDir, filename));

		int result = saveFileChooser.showSaveDialog(SwingUtilities.getRoot(this));
		if (result == JFileChooser.APPROVE_OPTION)
			{
			File file = saveFileChooser.getSelectedFile();
			if (file.exists())
				{
				int confirm = JOptionPane.showConfirmDialog(this, "File exists. Overwrite?", "Confirm Overwrite",
						JOptionPane.YES_NO_OPTION);

				if (confirm != JOptionPane.YES_OPTION) return;
				}

			GameSaveData saveData = getGameSaveData();
			saveData.writeToFile(file);
			}
		}

	/**
	 * A parse or read failure is printed and leaves saveData null, so the current game stays
	 * untouched. The history is reset around a successful load so undo begins at the loaded state.
	 */
	public void loadGame()
		{
		saveFileChooser.setCurrentDirectory(PatchworkComposerProperties.SAVEGAME_DIR.getFile());

		int result = saveFileChooser.showOpenDialog(SwingUtilities.getRoot(this));
		if (result == JFileChooser.APPROVE_OPTION)
			{
			File file = saveFileChooser.getSelectedFile();
			if (file.exists())
				{
				GameSaveData saveData = null;

				try
					{
					saveData = GameSaveData.loadFromFile(file);
					}
				catch (IOException e)
					{
					e.printStackTrace();
					}
				catch (ParserConfigurationException e)
					{
					e.printStackTrace();
					}
				catch (SAXException e)
					{
					e.printStackTrace();
					}

				if (saveData != null)
					{
					gameStateHistory.clear();
					loadGame(saveData);
					gameStateHistory.captureCurrentState();
					}
				}
			}
		}

	public GameSaveData getGameSaveData()
		{
		return new GameSaveData(this);
		}

	/**
	 * The steps run in order over the whole list: every viewer must exist before step 3 looks up
	 * viewers of under and over cards, and links must be restored before step 4 places cards,
	 * since addCardToGrid applies capture rules. Only cards saved with grid coordinates are
	 * placed. The state manager stays off until everything is restored.
	 */
	public void loadGame(GameSaveData saveData)
		{
		cardStateManager.setEnabled(false);

		instructionAnimation.stop();
		clearGrid();
		audioPlayer.stopAllLayers();

		List<CardSaveData> cardSaves = saveData.getCardSaveData(project);

		// 1) Create cardViewers and prepare them for display (txtr, anim, layer states)

		for (CardSaveData cardSaveData : cardSaves)
			{
			Card card = cardSaveData.getCard();
			CardViewer cardViewer = createCardViewer(card);
			cardViewer.prepareForDisplay();
			cardViewer.setTarget(null);
			cardViewer.resetStates();
			cardViewer.setStates(cardSaveData.getLayerStates(), false);
			}

		// 2) Send them to their starting locations

		for (CardSaveData cardSaveData : cardSaves)
			{
			Card card = cardSaveData.getCard();
			CardViewer cardViewer = getCardViewer(card);

			SceneLocation savedLocation = cardSaveData.getSceneLocation();
			if (savedLocation != null)
				{
				cardViewer.setTarget(savedLocation);
				}
			else
				{
				cardViewer.setTarget(card.getStartingLocation());
				}
			}

		// 3) Set under and over captured card linkages. Set in play.

		for (CardSaveData cardSaveData : cardSaves)
			{
			Card card = cardSaveData.getCard();
			CardViewer cardViewer = getCardViewer(card);

			cardViewer.clearUnderCapturedCards();
			for (Card underCard : cardSaveData.getUnderCards())
				{
				cardViewer.addUnderCapturedCard(getCardViewer(underCard));
				}

			cardViewer.clearOverCapturedCards();
			for (Card overCard : cardSaveData.getOverCards())
				{
				cardViewer.addOverCapturedCard(getCardViewer(overCard));
				}

			cardViewer.setInPlay(cardSaveData.isInPlay());
			}

		// 4) Set card grid placement

		for (CardSaveData cardSaveData : cardSaves)
			{
			CardViewer cardViewer = cardViewers.get(cardSaveData.getCard());
			GridCoords coords = cardSaveData.getGridCoords();
			if (coords != null) addCardToGrid(cardViewer, coords);
			}

		// No animation here; if the prologue flag is unchanged, the layout is left alone.
		setInPrologue(saveData.isInPrologue(), false);

		Card selectedCard = saveData.getSelectedCard(project);
		if (selectedCard != null)
			{
			setSelectedCard(cardViewers.get(selectedCard));
			}

		// 5) Finally set audio, now that the card states are restored

		audioPlayer.loadSaveData(saveData.getAudioSaveData(project));

		if (!simulationClock.isRunning()) simulationClock.start();

		cardStateManager.setEnabled(true);
		}

	public void addGridListener(GridViewerListener listener)
		{
		// Duplicates are allowed, so a listener added twice is notified twice.
		listeners.add(listener);
		}

	/**
	 * Removes one registration of a GridViewerListener added through addGridListener.
	 */
	public void removeCardListener(GridViewerListener listener)
		{
		listeners.remove(listener);
		}

	@Override
	protected void targetSet()
		{
		ProjectComponent target = getTarget();
		if (target == null) return;

		Card card = target.getAncestorByType(Card.class);
		if (card == null) return;

		CardViewer cardViewer = cardViewers.get(card);
		if (cardViewer == null) cardViewer = createCardViewer(card);

		if (cardViewer != null)
			{
			// A card only auto-places when it is not already in play or captured, and an empty
			// grid cell or a shelf cell is selected. It is placed before its target is set, so
			// that placing it still resets its layer states.
			if (!isInPlay(card) && !isCaptured(card) && (selectedGridCoords != null))
				{
				// Placing on the grid can still leave the card off it, if the card already there
				// captures it.
				addCardToGrid(cardViewer, selectedGridCoords);
				}
			else if (!isInPlay(card) && !isCaptured(card) && (selectedShelfCoords != null))
				{
				addCardToShelf(cardViewer, selectedShelfCoords);
				}

			if (target.getAncestorByType(SceneLocation.class) != null)
				{
				cardViewer.setTarget(target);
				}

			setSelectedCard(cardViewer);
			}

		if (!simulationClock.isRunning()) simulationClock.start();
		}

	@Override
	public boolean isOptimizedDrawingEnabled()
		{
		return false;
		}

	@Override
	public void paint(Graphics g)
		{
		gridPainter.paint((Graphics2D)g);
		if (instructionAnimation.isRunning()) instructionAnimation.paint((Graphics2D)g);
		paintChildren(g);
		paintDragLayer((Graphics2D)g);
		loadingProgressPainter.paint((Graphics2D)g, layout.getCellLocation(this, new GridCoords(0, 0)));
		}

	private void fireSelectionChanged(CardViewer cardViewer)
		{
		for (GridViewerListener listener : listeners)
			{
			listener.selectionChanged(this, cardViewer);
			}
		}

	private void fireMouseOverChanged(CardViewer cardViewer)
		{
		for (GridViewerListener listener : listeners)
			{
			listener.mouseOverChanged(this, cardViewer);
			}
		}

	private void fireGridContentsChanged()
		{
		for (GridViewerListener listener : listeners)
			{
			listener.gridContentsChanged(this);
			}
		}

	/**
	 * Grid and shelf selection exclude each other: setting either one clears the other, so at most
	 * one is non-null.
	 */
	private void setSelectedGridCoords(GridCoords coords)
		{
		selectedGridCoords = coords;
		selectedShelfCoords = null;
		gridPainter.setSelectedGridCoords(coords);
		}

	private void setSelectedShelfCoords(ShelfCoords coords)
		{
		selectedShelfCoords = coords;
		selectedGridCoords = null;
		gridPainter.setSelectedShelfCoords(coords);
		}

	/**
	 * Listeners are notified even when the selection does not change or becomes null.
	 */
	private void setSelectedCard(CardViewer cardViewer)
		{
		if (selectedCardViewer != null)
			{
			selectedCardViewer.setSelected(false);
			}

		selectedCardViewer = cardViewer;

		if (selectedCardViewer != null)
			{
			selectedCardViewer.setSelected(true);
			}

		cardViewpointControls.setCardViewer(selectedCardViewer);

		fireSelectionChanged(cardViewer);
		}

	/**
	 * Returns the existing viewer when there is one; otherwise the new viewer is registered with
	 * the state manager and the shared card listener. It never returns null.
	 */
	private CardViewer createCardViewer(Card card)
		{
		CardViewer cardViewer = cardViewers.get(card);
		if (cardViewer == null)
			{
			cardViewer = new CardViewer(card, cardSize, this);
			cardViewers.put(card, cardViewer);
			cardStateManager.addCard(cardViewer);
			cardViewer.addCardListener(cardListener);
			}
		return cardViewer;
		}

	/**
	 * Does nothing for a card without a viewer. Removal is not treated as a user action, so no
	 * captured under card is released.
	 */
	private void deleteCard(Card card)
		{
		CardViewer cardViewer = cardViewers.get(card);
		if (cardViewer != null)
			{
			removeCardFromGrid(cardViewer, false);
			cardViewers.remove(card);
			cardStateManager.removeCard(cardViewer);
			cardViewer.removeCardListener(cardListener);
			}
		}

	/**
	 * Does nothing if the card is already on the grid or a shelf. If the new card has an active
	 * UNDER link to the current top card, that card is captured: it goes out of play, off the grid
	 * and out of the container. If instead the top card has an OVER link to the new card, the new
	 * card is captured and not placed. Neither check consults the state manager.
	 */
	private void addCardToGrid(CardViewer cardViewer, GridCoords coords)
		{
		if (playingGrid.getCoords(cardViewer.getCard()) != null) return;
		if (cardShelves.getCoords(cardViewer.getCard()) != null) return;

		Card underCard = playingGrid.getTopCard(coords);

		boolean captured = false;

		if (underCard != null)
			{
			CardViewer underCardViewer = cardViewers.get(underCard);

			if (overCapturesUnder(cardViewer, underCard))
				{
				// The card below is captured by this card
	
				underCardViewer.setInPlay(false);
				playingGrid.removeCard(underCard);
				cardViewer.addUnderCapturedCard(underCardViewer);
				remove(underCardViewer.getPanel());
				}
			else if (underCapturesOver(cardViewer.getCard(), underCardViewer))
				{
				// Card is captured by the card below
	
				cardViewer.setInPlay(false);
				underCardViewer.addOverCapturedCard(cardViewer);
				captured = true;
				}
			}

		if (!captured)
			{
			playingGrid.placeCard(cardViewer.getCard(), coords);
			layout.setComponentCoords(cardViewer.getPanel(), coords);
			add(cardViewer.getPanel());
			cardViewer.setCurrentGridCoords(coords, true);
			cardViewer.setInPlay(true);
			cardViewer.prepareForDisplay();
			}

		// Filling the selected cell moves the selection to an empty cell; when the grid is full
		// that is null, as the shuffle path shows.
		if (coords.equals(selectedGridCoords))
			{
			setSelectedGridCoords(playingGrid.getEmptyCell());
			}

		updateMouseOverCard();

		validate();
		repaint();

		fireGridContentsChanged();
		}

	/**
	 * The panel leaves the container even if the card was not on the grid, and in that case the
	 * result is null. When the user lifts a card and it has a satisfied UNDER link, the captured
	 * card is released into the vacated cell. Whichever card is on top there afterwards is put
	 * back in play. Returns the vacated coordinates.
	 */
	private GridCoords removeCardFromGrid(CardViewer cardViewer, boolean byUser)
		{
		remove(cardViewer.getPanel());
		GridCoords coords = playingGrid.removeCard(cardViewer.getCard());
		if (coords == null) return null;

		if (LOGGER.isDebugEnabled())
			{
			LOGGER.debug(cardViewer.getCard());
			}

		Card newTopCard = playingGrid.getTopCard(coords);

		if (byUser)
			{
			Card releasedCard = getReleasedUnderCard(cardViewer);

			if (releasedCard != null)
				{
				cardViewer.removeUnderCapturedCard(cardViewers.get(releasedCard));
				playingGrid.placeCard(releasedCard, coords);
				newTopCard = releasedCard;
				}
			}

		if (newTopCard != null)
			{
			CardViewer newTopViewer = cardViewers.get(newTopCard);
			layout.setComponentCoords(newTopViewer.getPanel(), coords);
			newTopViewer.prepareForDisplay();
			newTopViewer.setCurrentGridCoords(coords, true);
			newTopViewer.setInPlay(true);
			add(newTopViewer.getPanel());
			}

		updateMouseOverCard();

		validate();
		fireGridContentsChanged();
		return coords;
		}

	/**
	 * Each of the three guards logs a warning and leaves the card unplaced. Unlike grid placement,
	 * this does not notify grid listeners.
	 */
	private void addCardToShelf(CardViewer cardViewer, ShelfCoords coords)
		{
		if (playingGrid.getCoords(cardViewer.getCard()) != null)
			{
			LOGGER.warn("Attempt to place card on shelf that is already on grid: " + cardViewer.getCard());
			return;
			}

		if (cardShelves.getCoords(cardViewer.getCard()) != null)
			{
			LOGGER.warn("Attempt to place card on shelf that is already on shelf: " + cardViewer.getCard());
			return;
			}

		if (cardShelves.getCard(coords) != null)
			{
			LOGGER.warn("Attempt to place card at occupied shelf coords: " + cardViewer.getCard());
			return;
			}

		Card card = cardViewer.getCard();
		cardShelves.placeCard(card, coords);
		layout.setComponentCoords(cardViewer.getPanel(), coords);
		add(cardViewer.getPanel());
		cardViewer.setCurrentGridCoords(GridCoords.ORIGIN, false);
		cardViewer.setInPlay(true);
		cardViewer.prepareForDisplay();

		// After the selected shelf cell is filled, the selection moves to an empty shelf cell.
		if (coords.equals(selectedShelfCoords))
			{
			setSelectedShelfCoords(cardShelves.getEmptyCell());
			}

		validate();
		repaint();
		}

	/**
	 * Returns the first link in the order getActiveCardLinks gives it; a card with several
	 * satisfied UNDER links releases only one per lift.
	 */
	private Card getReleasedUnderCard(CardViewer cardViewer)
		{
		for (CardLink cardLink : cardViewer.getActiveCardLinks())
			{
			if (cardLink.getDirection() == GridDirection.UNDER && cardStateManager.isSatisfied(cardLink))
				{
				return cardLink.getOtherCard();
				}
			}

		return null;
		}

	private Card getReleasedOverCard(CardViewer cardViewer)
		{
		for (CardLink cardLink : cardViewer.getActiveCardLinks())
			{
			if (cardLink.getDirection() == GridDirection.OVER && cardStateManager.isSatisfied(cardLink))
				{
				return cardLink.getOtherCard();
				}
			}

		return null;
		}

	/**
	 * Tests only direction and other card, not the state manager, unlike canStack and the release
	 * lookups.
	 */
	private boolean overCapturesUnder(CardViewer overCardViewer, Card underCard)
		{
		for (CardLink cardLink : overCardViewer.getActiveCardLinks())
			{
			if (cardLink.getDirection() == GridDirection.UNDER && underCard.equals(cardLink.getOtherCard()))
				{
				return true;
				}
			}

		return false;
		}

	private boolean underCapturesOver(Card overCard, CardViewer underCardViewer)
		{
		for (CardLink cardLink : underCardViewer.getActiveCardLinks())
			{
			if (cardLink.getDirection() == GridDirection.OVER && overCard.equals(cardLink.getOtherCard()))
				{
				return true;
				}
			}

		return false;
		}

	private void onMouseMoved(Point point)
		{
		mouseCurrentLocation = point;
		updateMouseOverCard();
		}

	private void onMouseExit()
		{
		mouseCurrentLocation = null;
		updateMouseOverCard();
		}

	/**
	 * Hover is switched off while any drag or move animation runs. The card-relative position is
	 * the mouse minus the cell origin: a mouse at (350, 120) over a cell at (300, 100) gives (50,
	 * 20). Listeners hear only real changes, but the position is pushed on every call. Cursor
	 * priority: move while dragging, wait over a card that is not interactive, hand over a
	 * hotspot, move over any other card outside the prologue, else the default.
	 */
	private void updateMouseOverCard()
		{
		CardViewer newMouseOverCard = null;
		Point relativeLocation = null;
		boolean mouseOverEnabled = !isCardMoveInProgress();

		if (mouseOverEnabled && (mouseCurrentLocation != null))
			{
			GridCoords gridCoords = layout.getCellCoords(this, mouseCurrentLocation, false);
			if (gridCoords != null)
				{
				Rectangle cellBounds = layout.getCellBounds(this, gridCoords);
				Point cellLocation = cellBounds.getLocation();
				relativeLocation = new Point(mouseCurrentLocation);
				relativeLocation.translate(-cellLocation.x, -cellLocation.y);
				}

			Card card = (gridCoords == null ? null : playingGrid.getTopCard(gridCoords));
			newMouseOverCard = (card == null ? null : cardViewers.get(card));
			}
		
		if (!CompareUtilities.equals(newMouseOverCard, mouseOverCard))
			{
			if (mouseOverCard != null) mouseOverCard.setMouseOverPosition(null);
			mouseOverCard = newMouseOverCard;
			fireMouseOverChanged(newMouseOverCard);
			}

		if (mouseOverCard != null) mouseOverCard.setMouseOverPosition(relativeLocation);

		Cursor cursor = Cursor.getDefaultCursor();
		if (draggingCard != null)
			{
			cursor = MOVE_CURSOR;
			}
		else if ((mouseOverCard != null) && (relativeLocation != null))
			{
			if (!mouseOverCard.isInteractionEnabled())
				{
				cursor = WAIT_CURSOR;
				}
			else if (mouseOverCard.getHotspotForLocation(relativeLocation) != null) 
				{
				cursor = HOTSPOT_CURSOR;
				}
			else if (!inPrologue)
				{
				cursor = MOVE_CURSOR;
				}
			}
		
		if(!CompareUtilities.equals(cursor, getCursor())) setCursor(cursor);
		}

	private void onClickOrDrag(ClickOrDragEvent event)
		{
		// Input is ignored while the list holds any animation, including a stopped one not yet
		// removed by the next tick.
		if (!cardMoveAnimations.isEmpty()) return;

		mouseCurrentLocation = event.getLocation();

		switch (event.getType())
			{
			case CLICKED:
				onClick(event.getLocation());
				break;

			case DRAG_STARTED:
				GridCoords gridCoords = layout.getCellCoords(this, event.getLocation(), false);
				if (gridCoords == null) return;
				Rectangle cellBounds = layout.getCellBounds(this, gridCoords);
				Point cellLocation = cellBounds.getLocation();

				Card card = playingGrid.getTopCard(gridCoords);
				if (card != null)
					{
					CardViewer cardViewer = getCardViewer(card);

					// If the top card has a satisfied OVER link, the card it captured is pulled
					// out and dragged, and the top card stays in place. Otherwise the top card
					// itself is lifted, possibly releasing its under card. In both cases the
					// selection goes to the top card.
					if (cardViewer.isInteractionEnabled())
						{
						Card releasedCard = getReleasedOverCard(cardViewer);

						if (releasedCard != null)
							{
							CardViewer releasedCardViewer = cardViewers.get(releasedCard);
							cardViewer.removeOverCapturedCard(releasedCardViewer);
							releasedCardViewer.prepareForDisplay();
							releasedCardViewer.setInPlay(true);
							draggingCard = releasedCardViewer;
							fireGridContentsChanged();
							}
						else
							{
							draggingCard = cardViewer;
							removeCardFromGrid(cardViewer, true);
							}

						setSelectedCard(cardViewer);
						dragStartGridCoords = gridCoords;
						dragStartLocation = cellLocation;
						dragCurrentLocation = cellLocation;
						draggingCard.setCurrentGridCoords(gridCoords, false);
						// The shadow starts flat, and each tick raises it toward its maximum.
						draggingCard.getShadow().setHeight(0);
						}
					}
				break;

			case DRAGGED:
				if (draggingCard != null)
					{
					// The position is the start cell's location plus the offset from the drag
					// start, clamped to the origin cell's rectangle: with that cell at (10, 10)
					// and 200 wide, x stays within 10 to 210.
					dragCurrentLocation = new Point(dragStartLocation);
					Point delta = event.getDelta();
					dragCurrentLocation.translate(delta.x, delta.y);

					Rectangle originCellBounds = layout.getCellBounds(this, new GridCoords(0, 0));
					dragCurrentLocation.x = MathUtils.clamp(dragCurrentLocation.x, originCellBounds.x, originCellBounds.x
							+ originCellBounds.width);
					dragCurrentLocation.y = MathUtils.clamp(dragCurrentLocation.y, originCellBounds.y, originCellBounds.y
							+ originCellBounds.height);

					draggingCard.setCurrentGridCoords(layout.getCellCoords(this, dragCurrentLocation, true), false);
					}
				break;

			case DRAG_ENDED:
				if (draggingCard != null)
					{
					// Where would the card be dropped?

					GridCoords dropCoords = layout.getClosestCornerCoords(this, dragCurrentLocation);

					Card existing = playingGrid.getTopCard(dropCoords);
					
					CardMoveAnimation shuffleAnim = null;
					if ((existing != null) && !canStack(draggingCard.getCard(), existing))
						{

						CardViewer existingViewer = cardViewers.get(existing);

						if (!existingViewer.isInteractionEnabled())
							{
							// The card cannot be displaced, and cannot be dropped on, so go back where we started

							dropCoords = dragStartGridCoords;
							}
						else if (getUnderCard(existing) != null
								|| existingViewer.getLinkedDirs().contains(GridDirection.UNDER))
							{
							// The other card is stacked or linked to a card under it, so go back to the drag
							// start coordinates instead of displacing it.

							dropCoords = dragStartGridCoords;
							}
						else
							{
							// Shuffle the other card out of the way, then drop our card

							GridCoords shuffleCoords = playingGrid.getEmptyCell();
							if (shuffleCoords == null)
								{
								// There's no room on the grid to displace the other card, so go back where we started

								dropCoords = dragStartGridCoords;
								}
							else
								{
								// Make room for the dragged card
	
								removeCardFromGrid(existingViewer, false);
								shuffleAnim = new CardMoveAnimation(CardAnimationType.HOP, existingViewer, dropCoords, shuffleCoords);
								cardMoveAnimations.add(shuffleAnim);
								shuffleAnim.start();
								}
							}
						}

					// Create a drop animation to the final destination

					CardMoveAnimation dropAnim = new CardMoveAnimation(CardAnimationType.DROP, draggingCard, dragCurrentLocation, dropCoords);

					// Uses the hop's duration so both cards land together.
					if (shuffleAnim != null) dropAnim.setDurationInMillis(shuffleAnim.getDurationInMillis());

					cardMoveAnimations.add(dropAnim);
					dropAnim.start();

					draggingCard = null;
					dragStartGridCoords = null;
					dragStartLocation = null;
					dragCurrentLocation = null;

					// Once the user has finished a drag, the instruction hint is stopped.
					instructionAnimation.stop();
					}
				break;
			}

		updateMouseOverCard();
		repaint();
		}

	/**
	 * A grid cell takes precedence over a shelf cell. Clicking a card fires its hotspot transition
	 * only if the card is interactive, and it selects the card either way. Clicking an empty cell
	 * or a shelf cell toggles its selection. A click outside both is checked against each cell's
	 * delete button.
	 */
	private void onClick(Point location)
		{
		GridCoords gridCoords = layout.getCellCoords(this, location, false);

		ShelfCoords shelfCoords = layout.getShelfCoords(this, location);

		if (gridCoords != null)
			{
			Rectangle cellBounds = layout.getCellBounds(this, gridCoords);
			Point cellLocation = cellBounds.getLocation();

			Point relativeLocation = new Point(location);
			relativeLocation.translate(-cellLocation.x, -cellLocation.y);

			Card card = playingGrid.getTopCard(gridCoords);
			CardViewer cardViewer = null;

			if (card != null)
				{
				cardViewer = cardViewers.get(card);

				LocationTransition hotspot = cardViewer.getHotspotForLocation(relativeLocation);
				if ((hotspot != null) && cardViewer.isInteractionEnabled()) cardViewer.activateTransition(hotspot);

				setSelectedCard(cardViewer);
				}
			else
				{
				setSelectedGridCoords(gridCoords.equals(selectedGridCoords) ? null : gridCoords);
				}
			}
		else if (shelfCoords != null)
			{
			setSelectedShelfCoords(shelfCoords.equals(selectedShelfCoords) ? null : shelfCoords);
			}
		else
			{
			// Check click on delete button
			for (int col = 0; col < layout.getColumns(); col++)
				{
				for (int row = 0; row < layout.getRows(); row++)
					{
					GridCoords coords = new GridCoords(row, col);

					Rectangle delButtonBounds = gridPainter.getDeleteButtonBounds(coords);
					// A click on a delete button takes only the top card of that cell out of play,
					// as clearGrid does. The break exits just the inner row loop.
					if (delButtonBounds.contains(location))
						{
						Card card = playingGrid.getTopCard(coords);
						if (card != null)
							{
							removeCardFromGrid(cardViewers.get(card), false);
							cardViewers.get(card).setInPlay(false);
							}
						break;
						}
					}
				}
			}
		}

	/**
	 * Stacking is allowed when either card has an active link naming the other, in the matching
	 * direction, whose predicates are satisfied.
	 */
	private boolean canStack(Card over, Card under)
		{
		CardViewer overCardViewer = cardViewers.get(over);

		for (CardLink cardLink : overCardViewer.getActiveCardLinks())
			{
			if ((cardLink.getDirection() == GridDirection.UNDER)
					&& under.equals(cardLink.getOtherCard())
					&& (cardStateManager.predicatesAreSatisfied(cardLink)))
				{
				return true;
				}
			}

		CardViewer underCardViewer = cardViewers.get(under);

		for (CardLink cardLink : underCardViewer.getActiveCardLinks())
			{
			if ((cardLink.getDirection() == GridDirection.OVER)
					&& over.equals(cardLink.getOtherCard())
					&& (cardStateManager.predicatesAreSatisfied(cardLink)))
				{
				return true;
				}
			}

		return false;
		}

	/**
	 * While dragging, only the dragged card floats; move animations are painted only when no drag
	 * is in progress.
	 */
	private void paintDragLayer(Graphics2D g2)
		{
		if (draggingCard != null)
			{
			paintFloatingCard(g2, draggingCard, dragCurrentLocation);
			}
		else
			{
			for (CardMoveAnimation animation : cardMoveAnimations)
				{
				animation.paint(g2);
				}
			}
		}

	/**
	 * The panel is sized to one grid cell, using the origin cell's size, before painting. The
	 * shadow is painted untranslated at the location. The card image is painted through a
	 * translated transform that is restored afterwards, so later layers are unaffected.
	 */
	private void paintFloatingCard(Graphics2D g2, CardViewer cardViewer, Point location)
		{
		// Size the card panel to a grid cell

		Rectangle cellBounds = layout.getCellBounds(this, new GridCoords(0, 0));
		cardViewer.getPanel().setBounds(cellBounds);

		cardViewer.getShadow().paint(g2, location.x, location.y);

		AffineTransform oldTransform = g2.getTransform();

		AffineTransform dragTransform = new AffineTransform();
		dragTransform.setToTranslation(location.x, location.y);
		g2.transform(dragTransform);
		cardViewer.getImagePanel().paint(g2);

		g2.setTransform(oldTransform);
		}

	/**
	 * Repaints for a drag only while the card animates or its shadow still rises. Stopped
	 * animations are removed through the iterator so the list can shrink during the loop.
	 */
	private void updateDragAnimation(int elapsedTicks, long elapsedMillis)
		{
		if (draggingCard != null)
			{
			CardShadow cardShadow = draggingCard.getShadow();

			boolean repaintNeeded = draggingCard.isAnimating();

			if (cardShadow.getHeight() < cardShadow.getMaxHeight())
				{
				cardShadow.setHeight(cardShadow.getHeight() + 2);
				repaintNeeded = true;
				}

			if (repaintNeeded)
				{
				repaint();
				}
			}

		Iterator<CardMoveAnimation> iter = cardMoveAnimations.iterator();
		while (iter.hasNext())
			{
			CardMoveAnimation animation = iter.next();
			if (!animation.isRunning()) iter.remove();
			}

		updateMouseOverCard();
		}

	private void updateInstructionAnimation()
		{
		instructionAnimation.setBoundaryRect(layout.getCellBounds(this, new GridCoords(1, 1)));
		}

	/**
	 * Feeds the elapsed fraction straight into the grid painter, so the grid is drawn
	 * progressively from 0 to 1.
	 */
	private class GridInitAnimation extends AbstractAnimation
		{
		@Override
		protected void elapsedFractionChanged(float elapsedFraction)
			{
			gridPainter.setFractionComplete(elapsedFraction);
			GridViewerPanel.this.repaint();
			}
		}

	/**
	 * Floats a card, off the grid, from a pixel location to a target cell while its shadow height
	 * follows the mode. When it stops, it lands the card through addCardToGrid.
	 */
	private class CardMoveAnimation extends AbstractAnimation
		{
		private final CardAnimationType mode;
		private final CardViewer cardViewer;
		private final GridCoords endCoords;
		private final Point startLocation;
		private final Point endLocation;
		private final Point currentLocation;
		private final float startHeight;
		private final int maxHeight;

		public CardMoveAnimation(CardAnimationType mode, CardViewer cardViewer, GridCoords startCoords,
				GridCoords endCoords)
			{
			this(mode, cardViewer, layout.getCellLocation(GridViewerPanel.this, startCoords), endCoords);
			}

		public CardMoveAnimation(CardAnimationType mode, CardViewer cardViewer, Point startLocation, GridCoords endCoords)
			{
			this.mode = mode;
			this.cardViewer = cardViewer;
			this.startLocation = startLocation;
			this.endCoords = endCoords;

			endLocation = layout.getCellLocation(GridViewerPanel.this, endCoords);
			currentLocation = new Point(startLocation);
			startHeight = cardViewer.getShadow().getHeight();

			maxHeight = cardViewer.getShadow().getMaxHeight();

			double distance = startLocation.distance(endLocation);
			// Prologue moves take 2000 ms; other moves take twice their pixel distance, clamped to
			// 100 to 300 ms. For example, 90 px takes 180 ms, 40 px takes 100 ms and 250 px takes
			// 300 ms.
			long duration = (mode == CardAnimationType.PROLOGUE_TRANSITION ? PROLOGUE_ANIM_DURATION : MathUtils.clamp((int)(distance * 2), 100, 300));

			setDurationInMillis(duration);
			}

		void paint(Graphics2D g2)
			{
			if (isRunning())
				{
				paintFloatingCard(g2, cardViewer, currentLocation);
				}
			}

		@Override
		protected void elapsedFractionChanged(float elapsedFraction)
			{
			cardViewer.getShadow().setHeight(getHeight(elapsedFraction));

			final Point current;
			
			// A prologue card holds at its start until 0.6, then the remaining span from 0.6 to 1
			// is rescaled into the movement fraction.
			if (mode == CardAnimationType.PROLOGUE_TRANSITION)
				{
				if (elapsedFraction < PROLOGUE_DROP_START)
					{
					current = startLocation;
					}
				else
					{
					elapsedFraction = (float)MathUtils.rangeFraction(elapsedFraction, PROLOGUE_DROP_START, 1);
					current = getLocation(startLocation, endLocation, elapsedFraction);
					}
				}
			else
				{
				current = getLocation(startLocation, endLocation, elapsedFraction);
				}
			
			currentLocation.setLocation(current);
			
			// The current cell is recomputed every frame from the floating position.
			cardViewer.setCurrentGridCoords(layout.getCellCoords(GridViewerPanel.this, currentLocation, true), false);
			GridViewerPanel.this.repaint();
			}

		@Override
		protected void animationStopped(Animation source)
			{
			// If the end cell is occupied by then, addCardToGrid's capture rules decide the
			// outcome.
			addCardToGrid(cardViewer, endCoords);
			}

		/**
		 * The mode curve shapes the fraction first; x and y then use different curves, so the card
		 * can follow a curved path instead of a straight one.
		 */
		private Point getLocation(Point start, Point end, float elapsedFraction)
			{
			if (mode == CardAnimationType.DROP)
				{
				elapsedFraction = EASE_TO_FUNC.getInterpFraction(elapsedFraction);
				}
			else
				{
				elapsedFraction = EASE_THROUGH_FUNC.getInterpFraction(elapsedFraction);
				}

			int x = (int)MathUtils.interpolate(EASE_TO_FUNC.getInterpFraction(elapsedFraction), startLocation.x, endLocation.x);
			int y = (int)MathUtils.interpolate(EASE_FROM_FUNC.getInterpFraction(elapsedFraction), startLocation.y, endLocation.y);

			return new Point(x, y);
			}

		/**
		 * A HOP rises and falls back as the sine of an angle running from 0 to π, scaled by half
		 * the maximum height, so it starts and ends at zero. A DROP lowers from the height the
		 * shadow had when the animation was built. A prologue card lifts, holds at full height,
		 * then eases back down as the fraction is inverted.
		 */
		private float getHeight(float elapsedFraction)
			{
			switch (mode)
				{
				case HOP:
					double angle = MathUtils.interpolate(elapsedFraction, 0, Math.PI);
					return (float)(Math.sin(angle) * 0.5 * maxHeight);

				case DROP:
					return (float)MathUtils.interpolate(elapsedFraction, startHeight, 0);

				case PROLOGUE_TRANSITION:
					if (elapsedFraction <= PROLOGUE_LIFT_END)
						{
						// Lift card
						elapsedFraction = (float)MathUtils.rangeFraction(elapsedFraction, 0, PROLOGUE_LIFT_END);
						return EASE_THROUGH_FUNC.getInterpFraction(elapsedFraction) * maxHeight;
						}
					else if (elapsedFraction < PROLOGUE_DROP_START)
						{
						// Keep card lifted
						return maxHeight;
						}
					else
						{
						// Drop card
						elapsedFraction = 1 - (float)MathUtils.rangeFraction(elapsedFraction, PROLOGUE_DROP_START, 1);
						return EASE_TO_FUNC.getInterpFraction(elapsedFraction) * maxHeight;
						}

				default:
					return 0;
				}
			}
		}

	/**
	 * Target, location and state changes can alter hotspots and interactivity, so hover and cursor
	 * are recomputed; info changes are ignored.
	 */
	private final CardViewerListener cardListener = new CardViewerListener()
		{
		public void targetChanged(CardViewer source)
			{
			updateMouseOverCard();
			}

		public void infoChanged(CardViewer source)
			{
			}

		public void locationChanged(CardViewer source)
			{
			updateMouseOverCard();
			}

		public void stateChanged(CardViewer source)
			{
			updateMouseOverCard();
			}
		};

	/**
	 * Keeps the viewer map in step with cards added to or removed from the project.
	 */
	private final ProjectComponentListener projectListener = new ProjectComponentListener()
		{
		public void modified(List<ProjectComponent> modifiedPath)
			{
			}

		public void childComponentRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index)
			{
			if (child instanceof Card)
				{
				deleteCard((Card)child);
				}
			}

		public void childComponentAdded(List<ProjectComponent> parentPath, ProjectComponent child, int index)
			{
			if (child instanceof Card)
				{
				createCardViewer((Card)child);
				}
			}
		};

	private final boolean editMode;
	private final Dimension cardSize;
	private final PlayingGrid playingGrid;
	private final CardShelves cardShelves;
	private final PlayingGridLayout layout;
	private final PlayingGridPainter gridPainter;
	private final LoadingProgressPainter loadingProgressPainter;
	private final JFileChooser saveFileChooser;
	private final ClickOrDragSensor clickOrDragSensor;
	private final CardViewpointControls cardViewpointControls;
	private final CardStateManager cardStateManager;
	private final GameStateHistory gameStateHistory;
	private final SimulationClock simulationClock;
	private final LayeredAudioPlayer audioPlayer;
	private final InstructionAnimation instructionAnimation;

	private PatchworkProject project;

	/**
	 * One viewer per card, kept whether or not the card is on the grid; every grid and drag
	 * operation looks viewers up here.
	 */
	private final Map<Card, CardViewer> cardViewers;
	private final List<GridViewerListener> listeners;
	/**
	 * Holds running and recently stopped move animations; while it is non-empty, click and drag
	 * input is ignored.
	 */
	private final List<CardMoveAnimation> cardMoveAnimations;

	private CardViewer selectedCardViewer;
	private GridCoords selectedGridCoords;
	private ShelfCoords selectedShelfCoords;

	/**
	 * Null while the mouse is outside the panel, which clears hover.
	 */
	private Point mouseCurrentLocation;

	/**
	 * Set together when a drag starts and cleared together when it ends; a non-null draggingCard
	 * means a drag is in progress.
	 */
	private CardViewer draggingCard;
	private GridCoords dragStartGridCoords;
	private Point dragStartLocation;
	private Point dragCurrentLocation;

	private CardViewer mouseOverCard;

	private boolean inPrologue;

	private static final Logger LOGGER = Logger.getLogger(GridViewerPanel.class);
	}
