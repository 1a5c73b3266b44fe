/*
 * Drives GridViewerPanel with synthetic mouse events on the Swing event thread, using
 * ViewerTestProject's cards a, b and c, their locations and the door layer's states. newGrid
 * builds a panel in edit or player mode and places cards by selecting targets. mouse lays the
 * panel out before each dispatched event, and click and drag are built on mouse. waitFor polls a
 * condition on the event thread until an animation finishes. Between them, the tests cover hotspot
 * transitions, delete buttons, shelves, card swaps, saved games, undo history, hover, the state
 * editor, animation controls and camera panning.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SlideGraphic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's jobs driven through GridViewerPanel with mouse events, as the Composer and the
 * Player join it. Cards start at A (0,0), B (0,1) and C (1,0), so A's door is open.
 */
public class GridViewerPanelTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	ViewerTestProject p;
	GridViewerPanel grid;

	@Before
	public void setUp() throws Exception
	{
		// The art dir property is set before the fixture is built, at the same root as the
		// fixture's art folder.
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", folder.getRoot().getPath());
		p = new ViewerTestProject(folder.newFolder("art"));
	}

	/** A grid with the cards of the given components placed by selecting them, as the Composer's tree does. */
	static GridViewerPanel newGrid(final ViewerTestProject p, final boolean editMode, final ProjectComponent... targets)
			throws Exception
	{
		// The one-element array carries the panel out of the lambda, which cannot assign a local
		// variable.
		final GridViewerPanel[] result = new GridViewerPanel[1];
		onEdt(() -> {
			result[0] = new GridViewerPanel(PatchworkProject.CARD_DIMENSION, editMode);
			result[0].setProject(p.project);
			for (final ProjectComponent target : targets)
				result[0].setTarget(target);
			// No window lays the panel out, so it is sized to its preferred size here.
			result[0].setSize(result[0].getPreferredSize());
		});
		return result[0];
	}

	@Test
	public void slideGraphicHalfWayFillsTheCardFromFourTiles() throws Exception
	{
		final SceneLocationLayer back = p.a1.getLayers().get(0);
		final SlideGraphic slide = new SlideGraphic("slide");
		back.addGraphic(slide);
		// The slide wraps the layer's existing first graphic, so its tiles show that art.
		slide.addGraphic(back.getGraphics().get(0));
		slide.setEndOffset(new Point(1, 1));
		// Half way the slide is offset by half a card on both axes, so four tiles show.
		final BufferedImage image = slide.getImage(0.5f);
		final int w = image.getWidth(), h = image.getHeight();
		// The corners are sampled 1 px in from each edge, one in each of the four tiles. Shifting
		// the alpha right by 24 keeps only the alpha byte, and 0xFF means opaque.
		for (final Point corner : new Point[] { new Point(1, 1), new Point(w - 2, 1), new Point(1, h - 2), new Point(w - 2, h - 2) })
			assertEquals(corner.toString(), 0xFF, image.getRGB(corner.x, corner.y) >>> 24);
	}

	@Test
	public void hotspotClickAnimatesToNextLocation() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		final CardViewer viewer = grid.getCardViewer(p.a);
		onEdt(() -> {
			grid.doLayout();
			final Rectangle cell = viewer.getPanel().getBounds();
			// The point three quarters across and down the card must fall on the hotspot for the
			// transition to start.
			click(grid, new Point(cell.x + cell.width * 3 / 4, cell.y + cell.height * 3 / 4), 0);
			// The transition starts as soon as the click is handled, but the location only changes
			// when the animation ends, hence the wait below.
			assertTrue(viewer.isInTransition());
		});
		waitFor(() -> p.a2.equals(viewer.getCurrentLocation()));
	}

	@Test
	public void cardPlacedBySelectingALocationStartsWithItsLayerStates() throws Exception
	{
		grid = newGrid(p, true, p.a2);
		// Selecting location a2 both places card a and gives it a2's layer states, so the door
		// reads closed.
		assertEquals(p.a2, grid.getCardViewer(p.a).getCurrentLocation());
		assertEquals(p.closed, grid.getCardViewer(p.a).getCurrentState(p.door));
	}

	@Test
	public void cardRemovedWithItsDeleteButtonIsPlacedAgainBySelectingIt() throws Exception
	{
		grid = newGrid(p, true, p.a);
		onEdt(() -> {
			grid.setSize(1000, 800);
			grid.doLayout();
			final Rectangle cell = grid.getCardViewer(p.a).getPanel().getBounds();
			// The point 9% of the cell's width to its left and 3% of its height down is where the
			// card's delete button is hit.
			click(grid, new Point(cell.x - cell.width * 9 / 100, cell.y + cell.height * 3 / 100), 0);
			assertFalse(grid.isOnGrid(p.a));
			grid.setTarget(p.a);
			assertTrue(grid.isOnGrid(p.a));
		});
	}

	@Test
	public void cardSelectedWhileAShelfCellIsSelectedGoesOnThatShelf() throws Exception
	{
		grid = newGrid(p, true, p.a);
		onEdt(() -> {
			grid.setSize(1000, 800);
			grid.doLayout();
			// Left of cell (0,0), at 0.7 of its height: the west shelf's first cell.
			final Rectangle cell = grid.getCardViewer(p.a).getPanel().getBounds();
			// One fifth of a cell's width to its left and 7/10 down lands in the west shelf's
			// first cell.
			final Point shelfCell = new Point(cell.x - cell.width / 5, cell.y + cell.height * 7 / 10);
			click(grid, shelfCell, 0);
			grid.setTarget(p.b);
			// The grid is laid out again so the card's bounds reflect its place on the shelf.
			grid.doLayout();
			assertFalse(grid.isOnGrid(p.b));
			assertTrue(grid.getCardViewer(p.b).getPanel().getBounds().contains(shelfCell));
		});
	}

	@Test
	public void dragMovesCardAndDisplacedCardHopsAside() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		assertEquals(p.open, grid.getCardViewer(p.a).getCurrentState(p.door));
		drag(grid, p.c, p.b);
		// c, dropped on b's cell, takes (0,1), and b hops to c's old cell (1,0).
		assertEquals(new GridCoords(0, 1), grid.getCoords(p.c));
		assertEquals(new GridCoords(1, 0), grid.getCoords(p.b));
		// B left (0,1), so the bidirectional transition takes the door back.
		assertEquals(p.closed, grid.getCardViewer(p.a).getCurrentState(p.door));
	}

	@Test
	public void savedGameLoadsBackSameGridLocationsAndStates() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		final File file = new File(folder.getRoot(), "SaveGame1.sav");
		// Card a is moved to a2 before saving, so the saved game holds a2 together with the door
		// open.
		onEdt(() -> grid.getCardViewer(p.a).setTarget(p.a2));
		onEdt(() -> grid.getGameSaveData().writeToFile(file));
		// The drag changes the grid after the save, so loading has to undo it.
		drag(grid, p.c, p.b);
		onEdt(() -> {
			try
				{
				// Runnable cannot throw checked exceptions, so a load failure is rethrown as an
				// AssertionError.
				grid.loadGame(GameSaveData.loadFromFile(file));
				}
			catch (final Exception e)
				{
				throw new AssertionError(e);
				}
		});
		assertEquals(new GridCoords(0, 1), grid.getCoords(p.b));
		assertEquals(new GridCoords(1, 0), grid.getCoords(p.c));
		assertEquals(p.a2, grid.getCardViewer(p.a).getCurrentLocation());
		assertEquals(p.open, grid.getCardViewer(p.a).getCurrentState(p.door));
	}

	@Test
	public void stepBackAndForwardRestoreGridAndStates() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		onEdt(() -> {
			// Clearing and then capturing leaves the starting layout as the only recorded state,
			// so one stepBack returns to it.
			grid.getGameStateHistory().clear();
			grid.getGameStateHistory().captureCurrentState();
		});
		drag(grid, p.c, p.b);
		onEdt(() -> grid.getGameStateHistory().stepBack());
		assertEquals(new GridCoords(0, 1), grid.getCoords(p.b));
		assertEquals(new GridCoords(1, 0), grid.getCoords(p.c));
		assertEquals(p.open, grid.getCardViewer(p.a).getCurrentState(p.door));
		// stepForward reapplies the drag, which moves c back to (0,1) and closes the door again.
		onEdt(() -> grid.getGameStateHistory().stepForward());
		assertEquals(new GridCoords(0, 1), grid.getCoords(p.c));
		assertEquals(p.closed, grid.getCardViewer(p.a).getCurrentState(p.door));
	}

	@Test
	public void aCaptureThatChangedNothingAddsNoUndoStep() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		onEdt(() -> {
			grid.getGameStateHistory().clear();
			grid.getGameStateHistory().captureCurrentState();
			grid.getGameStateHistory().captureCurrentState();
			// Two captures of an unchanged grid leave a single state, so there is no earlier state
			// to step back to.
			assertFalse(grid.getGameStateHistory().canStepBack());
		});
	}

	@Test
	public void pointerLeavingTheGridEndsTheHover() throws Exception
	{
		grid = newGrid(p, true, p.a, p.b, p.c);
		onEdt(() -> {
			grid.doLayout();
			final Rectangle bounds = grid.getCardViewer(p.a).getPanel().getBounds();
			final Point centre = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
			mouse(grid, MouseEvent.MOUSE_MOVED, centre, 0, MouseEvent.NOBUTTON);
			assertTrue(grid.isMouseOver(p.a));
			// The exit event is at (-1, -1), outside the panel.
			mouse(grid, MouseEvent.MOUSE_EXITED, new Point(-1, -1), 0, MouseEvent.NOBUTTON);
			assertFalse(grid.isMouseOver(p.a));
		});
	}

	@Test
	public void stateEditorForcesLayerStateAndSnapshotShowsIt() throws Exception
	{
		grid = newGrid(p, true, p.a);
		final CardViewer viewer = grid.getCardViewer(p.a);
		onEdt(() -> {
			final StateEditorPanel editor = new StateEditorPanel();
			editor.setTarget(viewer);
			// Setting column 2 of the table's first row to ajar makes the viewer report the door
			// as ajar at once.
			find(editor, JTable.class).get(0).getModel().setValueAt(p.ajar, 0, 2);
			assertEquals(p.ajar, viewer.getCurrentState(p.door));
			// The door block sits at (10..22, 8..28) of the 32 px art.
			final int x = PatchworkProject.CARD_SIZE / 2, y = PatchworkProject.CARD_SIZE * 18 / 32;
			assertEquals(ViewerTestProject.AJAR_COLOR.getRGB(), viewer.getSnapshotImage(true, false).getRGB(x, y));
		});
	}

	@Test
	public void animationControlsDriveSelectedTransition() throws Exception
	{
		grid = newGrid(p, true, p.a);
		onEdt(() -> {
			final CardAnimationControls controls = new CardAnimationControls(grid);
			grid.setTarget(p.a1ToA2);
			final List<JButton> buttons = find(controls, JButton.class);
			// The buttons are used by their order in the container tree: index 2 jumps to the end,
			// 0 to the start and 1 plays.
			buttons.get(2).doClick();
			assertEquals(1f, p.a1ToA2.getTransitionAnimation().getElapsedFraction(), 0f);
			buttons.get(0).doClick();
			assertEquals(0f, p.a1ToA2.getTransitionAnimation().getElapsedFraction(), 0f);
			buttons.get(1).doClick();
			assertTrue(p.a1ToA2.getTransitionAnimation().isRunning());
		});
		waitFor(() -> !p.a1ToA2.getTransitionAnimation().isRunning());
		// Playing runs the animation to its end, so the elapsed fraction settles at exactly 1.
		assertEquals(1f, p.a1ToA2.getTransitionAnimation().getElapsedFraction(), 0f);
	}

	@Test
	public void shiftDragPansSelectedCardCameraInPlayer() throws Exception
	{
		// false builds the panel in player mode. There, shift-drag changes the camera, which the
		// info text shows, instead of moving the card.
		grid = newGrid(p, false, p.a);
		final CardViewer viewer = grid.getCardViewer(p.a);
		onEdt(() -> {
			final String before = viewer.getInfoText();
			grid.doLayout();
			final Rectangle cell = viewer.getPanel().getBounds();
			final Point start = new Point(cell.x + cell.width / 2, cell.y + cell.height / 2);
			final int shift = InputEvent.SHIFT_DOWN_MASK;
			mouse(grid, MouseEvent.MOUSE_PRESSED, start, shift | InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			mouse(grid, MouseEvent.MOUSE_DRAGGED, new Point(start.x + 40, start.y), shift | InputEvent.BUTTON1_DOWN_MASK,
					MouseEvent.NOBUTTON);
			mouse(grid, MouseEvent.MOUSE_RELEASED, new Point(start.x + 40, start.y), shift, MouseEvent.BUTTON1);
			assertNotEquals(before, viewer.getInfoText());
			// The card keeps its cell (0,0) after the shift-drag.
			assertEquals(new GridCoords(0, 0), grid.getCoords(p.a));
		});
	}

	/** Drags the top card of one card's cell onto another card's cell and waits for it to land. */
	static void drag(final GridViewerPanel grid, final Card card, final Card onto) throws Exception
	{
		onEdt(() -> {
			grid.doLayout();
			final Rectangle from = grid.getCardViewer(card).getPanel().getBounds();
			final Rectangle to = grid.getCardViewer(onto).getPanel().getBounds();
			final Point start = new Point(from.x + from.width / 2, from.y + from.height / 2);
			// The end point keeps the press's offset within the cell, shifted by the difference
			// between the two cells' origins.
			final Point end = new Point(start.x + to.x - from.x, start.y + to.y - from.y);
			mouse(grid, MouseEvent.MOUSE_PRESSED, start, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			mouse(grid, MouseEvent.MOUSE_DRAGGED, new Point(start.x + 5, start.y), InputEvent.BUTTON1_DOWN_MASK,
					MouseEvent.NOBUTTON);
			mouse(grid, MouseEvent.MOUSE_DRAGGED, end, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
			mouse(grid, MouseEvent.MOUSE_RELEASED, end, 0, MouseEvent.BUTTON1);
			// The dragged card is off the grid while it moves and returns to it once it lands,
			// which the wait below checks.
			assertFalse(grid.isOnGrid(card));
		});
		waitFor(() -> grid.isOnGrid(card) && !grid.isCardMoveInProgress());
		// Input stays blocked until a clock tick prunes the finished animations.
		Thread.sleep(100);
	}

	static void click(final GridViewerPanel grid, final Point point, final int modifiers)
	{
		mouse(grid, MouseEvent.MOUSE_PRESSED, point, modifiers | InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
		mouse(grid, MouseEvent.MOUSE_RELEASED, point, modifiers, MouseEvent.BUTTON1);
	}

	/** Lays the grid out first, as it has no window to do so. */
	static void mouse(final GridViewerPanel grid, final int id, final Point point, final int modifiers, final int button)
	{
		// Layout runs before every event so that hit tests use current bounds.
		grid.doLayout();
		grid.dispatchEvent(new MouseEvent(grid, id, System.currentTimeMillis(), modifiers, point.x, point.y, 1, false,
				button));
	}

	public static <T extends Component> List<T> find(final Container container, final Class<T> type)
	{
		// Searches depth-first in component order, adding matching containers and then searching
		// inside them. The tests rely on this order when they pick buttons or tables by index.
		final List<T> result = new ArrayList<T>();
		for (final Component child : container.getComponents())
		{
			if (type.isInstance(child))
				result.add(type.cast(child));
			if (child instanceof Container)
				result.addAll(find((Container)child, type));
		}
		return result;
	}

	static void onEdt(final Runnable runnable) throws Exception
	{
		SwingUtilities.invokeAndWait(runnable);
	}

	static void waitFor(final BooleanSupplier condition) throws Exception
	{
		// The array lets the event-thread lambda hand back its result. 250 tries 20 ms apart give
		// the condition about 5 s before the test fails.
		final boolean[] met = new boolean[1];
		for (int i = 0; i < 250; i++)
		{
			onEdt(() -> met[0] = condition.getAsBoolean());
			if (met[0])
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
