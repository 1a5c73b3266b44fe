/*
 * The constructor builds the project in dependency order. Each card first gets a scene and a
 * "back" layer, then card A gets the door layer and its states. Locations come next, since their
 * back graphic is looked up by the layer name "back"; hotspots, door graphics, the predicate and
 * the link follow. Every image is written into artDir before its graphic points at it, and the
 * parts the tests reach into are exposed as public final fields.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.layeredimage.ImageLayer;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A small project for the viewer, built with the model classes the Composer uses; its art is
 * written as tiny PNGs into a given directory.
 * <ul>
 * <li>Card A: locations A1 and A2, each with a REGION hotspot to the other; layer "door" goes
 * from "closed" to "open" (bidirectionally) while card B is at grid coords (0,1); "ajar" has no
 * transitions.</li>
 * <li>Card B: location B1 with an UNDER link to card C, so B stacks on C.</li>
 * <li>Card C: location C1.</li>
 * </ul>
 */
public class ViewerTestProject
{
	/**
	 * Project ID "PW1", the same ID that SoundTestSupport gives its projects.
	 */
	public final PatchworkProject project = new PatchworkProject("PW1");
	public final Card a, b, c;
	public final SceneLocation a1, a2, b1;
	public final LocationTransition a1ToA2;
	public final SceneLayer door;
	public final SceneLayerState closed, open, ajar;
	public final StateTransition openWhenB;
	public final CardLink bOnC;

	/** The door colour of the "ajar" state, which no transition leaves. */
	public static final Color AJAR_COLOR = new Color(20, 200, 220);

	public ViewerTestProject(final File artDir) throws IOException
	{
		// Creates artDir if needed so the ImageIO.write calls below have a folder to write into.
		artDir.mkdirs();
		a = addCard("A");
		final Scene sceneA = a.getScenes().get(0);
		door = new SceneLayer("door");
		sceneA.addChildComponent(door, 0);
		// The door sits at z -8, in front of the back layer at z -20 as seen from cameras on the z
		// = 0 plane.
		door.setRefPoint(new Point3d(0, 0, -8));
		door.addChildComponent("closed", SceneLayerState.class);
		door.addChildComponent("open", SceneLayerState.class);
		door.addChildComponent("ajar", SceneLayerState.class);
		// States are taken by index, in the order they were added just above.
		closed = door.getStates().get(0);
		open = door.getStates().get(1);
		ajar = door.getStates().get(2);
		closed.addChildComponent("toOpen", StateTransition.class);
		// The one transition of "closed"; the predicate added below decides when it fires.
		openWhenB = closed.getTransitions().get(0);
		openWhenB.setDestinationState(open);
		openWhenB.setBidirectional(true);

		// A1's camera at x 0 and A2's at x 3: the positions that LocationTransitionTest measures
		// against.
		a1 = addLocation(sceneA, "A1", 0, artDir, new Color(200, 60, 60));
		a2 = addLocation(sceneA, "A2", 3, artDir, new Color(60, 60, 200));
		// Only the A1-to-A2 hotspot is kept in a field; the return hotspot is reached through A2's
		// transitions.
		a1ToA2 = addHotspot(a1, a2);
		addHotspot(a2, a1);
		// Door graphics exist only on A1, one for each state, each attached to its own state.
		addDoorGraphic(a1, closed, artDir, new Color(90, 50, 20));
		addDoorGraphic(a1, open, artDir, new Color(250, 240, 120));
		addDoorGraphic(a1, ajar, artDir, AJAR_COLOR);

		b = addCard("B");
		b1 = addLocation(b.getScenes().get(0), "B1", 0, artDir, new Color(60, 160, 60));
		c = addCard("C");
		addLocation(c.getScenes().get(0), "C1", 0, artDir, new Color(160, 160, 160));

		openWhenB.addChildComponent(Predicate.DEFAULT_ID, Predicate.class);
		final Predicate bAtEast = openWhenB.getPredicates().get(0);
		// The subject is B's location B1, and the required coords are (0,1).
		bAtEast.setPredicateSubject(b1);
		bAtEast.setCardStatus(Predicate.CardStatus.AT_COORDS);
		bAtEast.setRequiredCoords(new GridCoords(0, 1));

		b1.addChildComponent("onC", CardLink.class);
		bOnC = b1.getCardLinks().get(0);
		bOnC.setOtherCard(c);
		// UNDER from B1 to C is the link that lets B stack on C.
		bOnC.setDirection(GridDirection.UNDER);

		project.setStartingCard(a);
	}

	private Card addCard(final String id)
	{
		final Card card = new Card(id);
		project.addCard(card);
		card.addChildComponent("s" + id, Scene.class);
		final Scene scene = card.getScenes().get(0);
		final SceneLayer back = new SceneLayer("back");
		scene.addChildComponent(back, 0);
		// Every card's back layer is at z -20, behind A's door.
		back.setRefPoint(new Point3d(0, 0, -20));
		return card;
	}

	private SceneLocation addLocation(final Scene scene, final String id, final double cameraX, final File artDir,
			final Color color) throws IOException
	{
		final SceneLocation location = new SceneLocation(id);
		scene.addLocation(location);
		((StandardViewpoint)location.getViewpoint()).setCameraLocation(new Vector3d(cameraX, 0, 0));
		// Uses the first location layer of the scene's "back" layer, which addCard created for
		// every card.
		final SceneLocationLayer back = location.getLocationLayers(scene.getSceneLayer("back")).get(0);
		back.addGraphic(newGraphic(id + "-back", artDir, color, false));
		return location;
	}

	private void addDoorGraphic(final SceneLocation location, final SceneLayerState state, final File artDir,
			final Color color) throws IOException
	{
		// The graphic and file are named after location and state, for example "A1-open" and
		// A1-open.png.
		final LayeredImageGraphic graphic = newGraphic(location.getID() + "-" + state.getID(), artDir, color, true);
		location.getLocationLayers(door).get(0).addGraphic(graphic);
		graphic.addAttachedState(state);
	}

	private static LocationTransition addHotspot(final SceneLocation from, final SceneLocation to)
	{
		from.addChildComponent("to" + to.getID(), LocationTransition.class);
		// Takes the first transition, so this helper adds one hotspot per location; a second call
		// on the same location would return the first hotspot again.
		final LocationTransition transition = from.getTransitions().get(0);
		transition.setDestLocation(to);
		transition.setHotspotRegion(new Rectangle4d(0.6, 0.6, 0.3, 0.3));
		transition.setTransitionDuration(400);
		return transition;
	}

	/** A 32 px PNG: a full fill, or a centred block on a clear ground for a door. */
	private static LayeredImageGraphic newGraphic(final String id, final File artDir, final Color color,
			final boolean block) throws IOException
	{
		// ARGB pixels start fully transparent, so only the filled area is coloured.
		final BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(color);
		if (block)
			g.fillRect(10, 8, 12, 20);
		else
			g.fillRect(0, 0, 32, 32);
		// The graphics context is disposed before the image is written.
		g.dispose();
		final File file = new File(artDir, id + ".png");
		ImageIO.write(image, "png", file);
		final LayeredImageGraphic graphic = new LayeredImageGraphic(id);
		// A single layer named "scan" that reads the PNG just written.
		graphic.getLayeredImage().addLayer(new ImageLayer("scan", file));
		return graphic;
	}
}
