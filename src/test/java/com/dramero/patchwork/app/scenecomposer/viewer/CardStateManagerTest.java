/*
 * Tests grid rules on the ViewerTestProject, built afresh in setUp, using newGrid and drag from
 * GridViewerPanelTest. It covers stacking B on C through B's UNDER link, a link predicate that
 * stops the stacking, negated and formula predicates on the door's closed-to-open transition, and
 * GameStateHistory's bounded undo. Each test builds its own grid, so the model edits made before
 * newGrid take effect on that grid.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.drag;
import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.newGrid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stacking, link and predicate rules under the grid, on the project of GridViewerPanelTest.
 */
public class CardStateManagerTest
{
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	ViewerTestProject p;

	@Before
	public void setUp() throws Exception
	{
		// The art dir property is set before the project is built, as the art is written under the
		// same temporary root.
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", folder.getRoot().getPath());
		p = new ViewerTestProject(folder.newFolder("art"));
	}

	@Test
	public void cardWithUnderLinkStacksOnOtherAndBothShowTheLink() throws Exception
	{
		final GridViewerPanel grid = newGrid(p, true, p.a, p.b, p.c);
		drag(grid, p.b, p.c);
		// After the drag B sits at (1,0), and C is off the grid but captured by B.
		assertEquals(new GridCoords(1, 0), grid.getCoords(p.b));
		assertFalse(grid.isOnGrid(p.c));
		assertTrue(grid.isCaptured(p.c));
		// The one link is visible from both cards: UNDER on B's viewer, OVER on C's.
		assertTrue(grid.getCardViewer(p.b).getLinkedDirs().contains(GridDirection.UNDER));
		assertTrue(grid.getCardViewer(p.c).getLinkedDirs().contains(GridDirection.OVER));
	}

	@Test
	public void linkWhosePredicateFailsDisplacesInsteadOfStacking() throws Exception
	{
		// B's link needs A's door open, which closes as soon as B leaves (0,1).
		p.bOnC.addChildComponent(Predicate.DEFAULT_ID, Predicate.class);
		p.bOnC.getPredicates().get(0).setPredicateSubject(p.open);
		p.bOnC.getPredicates().get(0).setCardStatus(Predicate.CardStatus.NONE);
		final GridViewerPanel grid = newGrid(p, true, p.a, p.b, p.c);
		drag(grid, p.b, p.c);
		assertEquals(new GridCoords(1, 0), grid.getCoords(p.b));
		assertEquals(new GridCoords(0, 1), grid.getCoords(p.c));
		// With the predicate failing, C stays on the grid at (0,1) and is not captured.
		assertFalse(grid.isCaptured(p.c));
	}

	@Test
	public void negationAndFormulaDecideStateTransitions() throws Exception
	{
		// B is off the grid, so the plain predicate "B at (0,1)" is false.
		final Predicate predicate = p.openWhenB.getPredicates().get(0);
		predicate.setNegated(true);
		// The plain predicate is false, so its negation is true and the door's transition takes it
		// to open.
		assertEquals(p.open, newGrid(p, true, p.a, p.c).getCardViewer(p.a).getCurrentState(p.door));
		predicate.setNegated(false);
		p.openWhenB.setPredicateOperator(Predicate.Operator.FORMULA);
		// The formula "!" plus the predicate ID gives the same open result as setNegated.
		p.openWhenB.setPredicateFormula("!" + predicate.getID());
		assertEquals(p.open, newGrid(p, true, p.a, p.c).getCardViewer(p.a).getCurrentState(p.door));
		p.openWhenB.setPredicateFormula(predicate.getID() + " | missing");
		// A false predicate OR'd with an ID that names no predicate leaves the door closed, so the
		// unknown name does not count as true.
		assertEquals(p.closed, newGrid(p, true, p.a, p.c).getCardViewer(p.a).getCurrentState(p.door));
	}

	@Test
	public void historyKeepsOnlyMaxSizeStepsBack() throws Exception
	{
		final GridViewerPanel grid = newGrid(p, true, p.a);
		final CardViewer viewer = grid.getCardViewer(p.a);
		// Keeps at most 2 steps back.
		final GameStateHistory history = new GameStateHistory(grid, 2);
		// Four captures (start, A2, A1, A2) with room for two steps back: stepping back reaches A1
		// and then A2, and a third step back is refused; stepping forward returns to A1.
		GridViewerPanelTest.onEdt(() -> {
			history.captureCurrentState();
			viewer.setTarget(p.a2);
			history.captureCurrentState();
			viewer.setTarget(p.a1);
			history.captureCurrentState();
			viewer.setTarget(p.a2);
			history.captureCurrentState();
			history.stepBack();
			assertEquals(p.a1, viewer.getCurrentLocation());
			history.stepBack();
			assertEquals(p.a2, viewer.getCurrentLocation());
			assertFalse(history.canStepBack());
			history.stepForward();
			assertEquals(p.a1, viewer.getCurrentLocation());
		});
	}
}
