/*
 * Tests the rules of the scene composer's project tree on small projects built in code. The model
 * tests build a hierarchy of cards, scenes, layers, states, locations and links with
 * addChildComponent, then check the child types each level offers, how ids typed into
 * AddChildPanel are taken, and what removal detaches. The drag and drop tests take the tree from a
 * new PatchworkComposerPanel and call its private canDropChildComponents and dropChildComponents
 * by reflection; they are skipped without a display, and one saves and reloads the project to show
 * a move is kept. Another clicks the state transition table after its columns are moved.
 */
package com.dramero.patchwork.app.scenecomposer;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LinkedGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.MotionKeyframesGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.PlayListGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.ShadowGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SlideGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.app.scenecomposer.table.StateTransitionTable;
import com.dramero.patchwork.app.scenecomposer.tree.ProjectComponentTree;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project tree's rules: which children Add Child offers, what it does with the id typed,
 * Delete, and drag and drop through the Composer panel's tree.
 */
public class ProjectTreeRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachTypeOffersItsChildTypes() {
		// Each level is built under the one above, so each type whose offers are checked below
		// exists: a transition needs a state, and a card link needs a location.
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		final Card card = project.getCards().get(0);
		card.addChildComponent("s", Scene.class);
		final Scene scene = card.getScenes().get(0);
		scene.addChildComponent("l", SceneLayer.class);
		scene.addChildComponent("a", SceneLocation.class);
		final SceneLayer layer = scene.getSceneLayers().get(0);
		layer.addChildComponent("on", SceneLayerState.class);
		final SceneLayerState state = layer.getStates().get(0);
		state.addChildComponent("t", StateTransition.class);
		final SceneLocation location = scene.getLocations().get(0);
		location.addChildComponent("k", CardLink.class);

		// Offers are compared as sets, so only which types are offered matters, not their order.
		assertOffers(project, Card.class);
		assertOffers(card, Scene.class);
		assertOffers(scene, SceneLocation.class, SceneLayer.class);
		assertOffers(layer, SceneLayerState.class);
		assertOffers(state, StateTransition.class);
		assertOffers(state.getTransitions().get(0), Predicate.class);
		assertOffers(location.getCardLinks().get(0), Predicate.class);
		// A location holds both viewpoint kinds as well as its layers, transitions, card links and
		// sounds.
		assertOffers(location, StandardViewpoint.class, InterpolatedViewpoint.class, SceneLocationLayer.class,
				LocationTransition.class, CardLink.class, SoundClip.class, SoundSequence.class);
		// A location layer offers the eight graphic types.
		assertOffers(location.getLayers().get(0), LayeredImageGraphic.class, SpriteSequenceGraphic.class,
				MotionKeyframesGraphic.class, PlayListGraphic.class, HoleGraphic.class, LinkedGraphic.class,
				SlideGraphic.class, ShadowGraphic.class);
	}

	@Test
	public void addChildTakesEmptyAndDuplicateIdsAsTyped() {
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("card", Card.class);
		// The panel is built on a project that already has a card named card.
		final AddChildPanel panel = new AddChildPanel(project);
		final JTextField idField = find(panel, JTextField.class).get(0);
		// The id proposed for the next child is derived from the existing one: one card named card
		// gives card 1.
		assertEquals("card 1", idField.getText());

		// Text of spaces only becomes the empty id, as the second card shows; it is kept, not
		// rejected.
		idField.setText("   ");
		project.addChildComponent(panel.getID(), panel.getChildType());
		// A duplicate id is also kept as typed.
		idField.setText("card");
		project.addChildComponent(panel.getID(), panel.getChildType());

		final List<Card> cards = project.getCards();
		assertEquals(3, cards.size());
		assertEquals("", cards.get(1).getID());
		assertEquals("card", cards.get(2).getID());
		// Identity is the GUID, not the id, so two cards named card stay distinct.
		assertNotEquals(cards.get(0).getGUID(), cards.get(2).getGUID());
	}

	@Test
	public void deleteDetachesTheComponentAndItsSubtree() {
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		final Card card = project.getCards().get(0);
		card.addChildComponent("s", Scene.class);
		final Scene scene = card.getScenes().get(0);
		scene.addChildComponent("a", SceneLocation.class);
		final String locationGUID = scene.getLocations().get(0).getGUID();

		// The project root cannot be removed; a scene can.
		assertFalse(project.isRemovable());
		assertTrue(scene.isRemovable());
		// Removal goes through the parent, which drops the scene and clears its parent link.
		scene.getParentComponent().removeChildComponent(scene);

		assertTrue(card.getScenes().isEmpty());
		// The tree's view of the card's children is emptied as well as its scene list.
		assertTrue(card.getTreeChildComponents().isEmpty());
		assertNull(scene.getParentComponent());
		// Lookup by GUID from the project no longer reaches the location, so the whole subtree
		// left with the scene.
		assertNull(project.getDescendant(locationGUID));
	}

	@Test
	public void dragAndDropMovesStatesBetweenLayersAndReordersThem() throws Exception {
		// Without a display the test is skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		project.getCards().get(0).addChildComponent("s", Scene.class);
		final Scene scene = project.getCards().get(0).getScenes().get(0);
		scene.addChildComponent("door", SceneLayer.class);
		scene.addChildComponent("light", SceneLayer.class);
		scene.addChildComponent("a", SceneLocation.class);
		final SceneLayer door = scene.getSceneLayers().get(0);
		final SceneLayer light = scene.getSceneLayers().get(1);
		door.addChildComponent("open", SceneLayerState.class);
		door.addChildComponent("closed", SceneLayerState.class);
		door.addChildComponent("ajar", SceneLayerState.class);
		final SceneLayerState open = door.getStates().get(0);
		final SceneLayerState closed = door.getStates().get(1);
		final SceneLayerState ajar = door.getStates().get(2);

		final ProjectComponentTree tree = composerTree();
		// Both private methods take the target parent, the dragged components and a child index,
		// where -1 means a drop onto the node itself.
		final Method canDrop = treeMethod(tree, "canDropChildComponents");
		final Method drop = treeMethod(tree, "dropChildComponents");

		// A location is no child of a layer, and a drop onto its own parent is no move.
		assertEquals(false, canDrop.invoke(tree, light, Collections.singleton(scene.getLocations().get(0)), -1));
		// closed already belongs to door, and a drop onto the node at index -1 would leave it
		// where it is, so it is refused.
		assertEquals(false, canDrop.invoke(tree, door, Collections.singleton(closed), -1));
		// Dropped onto another layer (index -1): the state moves there.
		assertEquals(true, canDrop.invoke(tree, light, Collections.singleton(closed), -1));
		// The state leaves door's list, which keeps open and ajar in order, and becomes light's
		// only child.
		drop.invoke(tree, light, Collections.singleton(closed), -1);
		assertEquals(Arrays.asList(open, ajar), door.getStates());
		assertEquals(Collections.singletonList(closed), light.getStates());
		// The parent link follows the move.
		assertEquals(light, closed.getParentComponent());
		// Dropped between its siblings: reordered.
		assertEquals(true, canDrop.invoke(tree, door, Collections.singleton(ajar), 0));
		// With closed gone, door holds open then ajar, so index 0 puts ajar first and the order
		// flips.
		drop.invoke(tree, door, Collections.singleton(ajar), 0);
		assertEquals(Arrays.asList(ajar, open), door.getStates());
	}

	@Test
	public void dragAndDropMovesHotspotsAndCardLinksToAnotherLocation() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		project.getCards().get(0).addChildComponent("s", Scene.class);
		final Scene scene = project.getCards().get(0).getScenes().get(0);
		scene.addChildComponent("hall", SceneLocation.class);
		scene.addChildComponent("porch", SceneLocation.class);
		final SceneLocation hall = scene.getLocations().get(0);
		hall.addChildComponent("toPorch", LocationTransition.class);
		hall.addChildComponent("link", CardLink.class);
		final SceneLocation porch = scene.getLocations().get(1);

		final ProjectComponentTree tree = composerTree();
		// A transition and a card link move together in one drop, as a multiple selection would.
		final Set<ProjectComponent> moved = new HashSet<>(Arrays.asList(hall.getTransitions().get(0), hall.getCardLinks().get(0)));
		assertEquals(true, treeMethod(tree, "canDropChildComponents").invoke(tree, porch, moved, -1));
		treeMethod(tree, "dropChildComponents").invoke(tree, porch, moved, -1);

		final File dir = folder.newFolder();
		// The project is written to P.project.xml, named after the project, and the reloaded porch
		// must match the live one.
		project.save(dir);
		final SceneLocation loadedPorch = PatchworkProject.loadFromFile(new File(dir, "P.project.xml"))
				.getCards().get(0).getScenes().get(0).getLocations().get(1);
		for (final SceneLocation location : Arrays.asList(porch, loadedPorch)) {
			assertEquals("toPorch", location.getTransitions().get(0).getID());
			assertEquals("link", location.getCardLinks().get(0).getID());
		}
		// Both children are gone from hall, so they were moved, not copied.
		assertTrue(hall.getTransitions().isEmpty() && hall.getCardLinks().isEmpty());
	}

	@Test
	public void transitionTableButtonsKeepTheirActionsWhenTheColumnsAreMoved() throws Exception {
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		project.getCards().get(0).addChildComponent("s", Scene.class);
		final Scene scene = project.getCards().get(0).getScenes().get(0);
		scene.addChildComponent("door", SceneLayer.class);
		final SceneLayer door = scene.getSceneLayers().get(0);
		door.addChildComponent("open", SceneLayerState.class);
		SwingUtilities.invokeAndWait(() -> {
			final StateTransitionTable panel = new StateTransitionTable();
			panel.setTarget(door);
			final JTable table = find(panel, JTable.class).get(0);
			// A size and a layout give the columns real widths, so getCellRect yields a point
			// inside the cell.
			table.setSize(400, 100);
			table.doLayout();
			// Columns State, Edit, Del, Add: the user drags the Add header onto the Del one.
			table.moveColumn(3, 2);
			// View column 2 now shows the Add column, and the click lands in its cell.
			final Rectangle cell = table.getCellRect(0, 2, false);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + cell.width / 2,
					cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		// Still one state, now with one transition: the click added a transition and did not
		// delete the state, so the action followed the moved column.
		assertEquals(1, door.getStates().size());
		assertEquals(1, door.getStates().get(0).getTransitions().size());
	}

	@Test
	public void dragAndDropReordersAndMovesPredicates() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final PatchworkProject project = new PatchworkProject("P");
		project.addChildComponent("c", Card.class);
		project.getCards().get(0).addChildComponent("s", Scene.class);
		final Scene scene = project.getCards().get(0).getScenes().get(0);
		scene.addChildComponent("a", SceneLocation.class);
		scene.addChildComponent("door", SceneLayer.class);
		final SceneLocation location = scene.getLocations().get(0);
		location.addChildComponent("k1", CardLink.class);
		location.addChildComponent("k2", CardLink.class);
		final CardLink k1 = location.getCardLinks().get(0);
		final CardLink k2 = location.getCardLinks().get(1);
		k1.addChildComponent("p", Predicate.class);
		k1.addChildComponent("q", Predicate.class);
		final Predicate p = k1.getPredicates().get(0);
		final Predicate q = k1.getPredicates().get(1);
		final SceneLayer door = scene.getSceneLayers().get(0);
		door.addChildComponent("open", SceneLayerState.class);
		door.getStates().get(0).addChildComponent("t", StateTransition.class);
		final StateTransition t = door.getStates().get(0).getTransitions().get(0);
		t.addChildComponent("r", Predicate.class);
		final Predicate r = t.getPredicates().get(0);

		final ProjectComponentTree tree = composerTree();
		final Method drop = treeMethod(tree, "dropChildComponents");
		// Dropped between its siblings: reordered.
		drop.invoke(tree, k1, Collections.singleton(q), 0);
		assertEquals(Arrays.asList(q, p), k1.getPredicates());
		// Dropped onto another link (index -1): moved there.
		drop.invoke(tree, k2, Collections.singleton(p), -1);
		assertEquals(Collections.singletonList(q), k1.getPredicates());
		assertEquals(Collections.singletonList(p), k2.getPredicates());
		// Dropped before the predicate of a state transition.
		drop.invoke(tree, t, Collections.singleton(q), 0);
		assertEquals(Arrays.asList(q, r), t.getPredicates());
	}

	/**
	 * The panel is built on the event thread, and its tree comes back through a one-element array.
	 */
	private static ProjectComponentTree composerTree() throws Exception {
		final ProjectComponentTree[] tree = new ProjectComponentTree[1];
		SwingUtilities.invokeAndWait(() -> tree[0] = find(new PatchworkComposerPanel(), ProjectComponentTree.class).get(0));
		return tree[0];
	}

	private static Method treeMethod(final ProjectComponentTree tree, final String name) throws Exception {
		// getDeclaredMethod finds only methods declared by the tree's own runtime class, not
		// inherited ones; setAccessible lets the private methods be invoked.
		final Method method = tree.getClass().getDeclaredMethod(name, ProjectComponent.class, Set.class, int.class);
		method.setAccessible(true);
		return method;
	}

	@SafeVarargs
	private static void assertOffers(final ProjectComponent parent, final Class<? extends ProjectComponent>... types) {
		assertEquals(parent.getClass().getSimpleName(), new HashSet<>(Arrays.asList(types)),
				parent.getAddableChildTypes().keySet());
	}
}
