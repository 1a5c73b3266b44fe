/*
 * Runs the generator end to end on fixture cards copied into a temporary folder, then reads the
 * AS3 source and PNG files it wrote and checks them for expected snippets and sizes. The file
 * paths reach the generator only through system properties: copyInputs sets them once before any
 * test runs, and cleanUp removes them after the last test. Two smaller tests check, in memory, how
 * a Card builds extra states for hotspot transitions and how the AS3 formatter keeps whole-line
 * comments on their own line.
 */
package com.dramero.patchwork.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeneratorApp's job on src/test/resources/generate (two cards, a config kept outside the card dir,
 * stored renders) with the shipped template library placed where its default path finds it.
 */
public class GeneratorControlTest {

	/**
	 * Created once for the whole class and deleted after the last test, so every test shares the
	 * same copied inputs and outputs.
	 */
	@ClassRule
	public static final TemporaryFolder TEMP = new TemporaryFolder();

	private static final String GEN = "com.dramero.patchwork.generate.";
	private static final String RENDER = "com.dramero.patchwork.render.";
	/**
	 * Paired by index with the values array in copyInputs, so both arrays must keep the same order
	 * and length (eight entries each).
	 */
	private static final String[] SETTINGS = { GEN + "file.baseDir", GEN + "file.xml.inputDir", GEN + "file.config.file",
		GEN + "file.as3.outputDir", GEN + "file.image.outputDir", RENDER + "file.baseDir", RENDER + "file.image.outputDir",
		RENDER + "file.xml.inputDir" };

	/**
	 * Set in copyInputs; read() and the image checks resolve file names against it.
	 */
	private static File root;

	@BeforeClass
	public static void copyInputs() throws Exception {
		root = TEMP.getRoot();
		// new File(URI) accepts only file: URIs, so the test resources must be a directory on
		// disk, not inside a jar.
		copyTree(new File(GeneratorControlTest.class.getResource("/generate").toURI()).toPath(), root.toPath());
		// The default file.as3Template.file is "../as3 templates/as3templates.xml" from the card dir.
		copyTree(Paths.get("as3 templates"), root.toPath().resolve("as3 templates"));
		// The values set below send AS3 source to as3/ and published images to published/; both
		// folders are created here before the run.
		new File(root, "as3").mkdir();
		new File(root, "published").mkdir();
		// Index 2 sets the config file to ../config.xml, one level above the "cards" input dir,
		// which matches the fixture layout.
		final String[] values = { root.getPath(), "cards", "../config.xml", "as3", "published", root.getPath(), "renders", "scenes" };
		// System properties are global to the JVM, so every test in this class, and any code it
		// calls, sees these paths.
		for (int i = 0; i < SETTINGS.length; i++) System.setProperty(SETTINGS[i], values[i]);
	}

	@AfterClass
	public static void cleanUp() {
		// Removes each key rather than restoring an earlier value, so later test classes in the
		// same JVM see none of these paths.
		for (final String setting : SETTINGS) System.clearProperty(setting);
	}

	/**
	 * Copies a whole directory tree; target must not already hold any of the copied files, because
	 * Files.copy throws when its target exists.
	 */
	private static void copyTree(final Path source, final Path target) throws Exception {
		// Files.walk keeps directory handles open, so the stream is closed by try-with-resources.
		try (Stream<Path> paths = Files.walk(source)) {
			// The cast lets a for-each loop run over the stream, so the checked IOException from
			// Files.copy can propagate, which a forEach lambda would not allow.
			for (final Path path : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets source and target belong to
				// different file systems; resolve(Path) would reject a path from another provider.
				final Path copy = target.resolve(source.relativize(path).toString());
				// Files.walk lists a directory before its entries, so each parent folder exists
				// before its files are copied; the root resolves to target itself, which already
				// exists.
				if (Files.isDirectory(path)) Files.createDirectories(copy);
				else Files.copy(path, copy);
			}
		}
	}

	@Test
	public void generateAllWritesEachCardTheConfigAndTheImages() throws Exception {
		// Runs the whole job once, passing null; every assertion below reads only files this call
		// wrote.
		new GeneratorControl().generateAll(null);

		final String door = read("as3/Door.as");
		// Each message is the whole generated file, so a failure prints the source that was
		// produced.
		assertTrue(door, door.contains("public class Door extends Card {"));
		assertTrue(door, door.contains("super(\"Door\", \"closed\", new Point(0,1));"));
		assertTrue(door, door.contains("addResource(\"room.closed.png\", new Point(100,80));"));
		// The hotspot with a transition now leads to the generated state, which moves on to "open".
		assertTrue(door, door.contains("new Hotspot(\"open\", \"closed__open\", false, new Rectangle(0.25,0.2,0.5,0.6))"));
		// This check and the next one bracket the generated compound animation without pinning its
		// contents.
		assertTrue(door, door.contains("addState(new CardState(\"closed__open\", [], [], [], [ new CompoundAnimation(null, "));
		assertTrue(door, door.contains("], [], \"open\", null, 0xEEEEEE, 1, false));"));
		assertTrue(door, door.contains("new Hotspot(\"close\", \"closed\", true, new Rectangle(0.8,0.8,0.15,0.15))"));
		assertTrue(door, door.contains("new CardLinkCriteria(\"toHall\", GridDirection.EAST, \"Hall\", [\"lit\"])"));
		// The link id "toHall" ties this condition to the CardLinkCriteria checked just above.
		assertTrue(door, door.contains("new ConditionalStateTransition(\"closed\", new CompoundCondition([ new CardLinkCondition(\"toHall\", false) , new OnGridCondition(true) ], true, false) )"));
		assertTrue(door, door.contains("new StillImage(\"doorOpen\", \"room.open.png\", Infinity)"));
		assertTrue(door, door.contains("new AnimationMask(\"doorOpen\", \"swing\"),"));
		assertTrue(door, door.contains("animations[\"swing\"] = new CompoundAnimation(\"swing\", 1000, [ new AnimationInstance(\"doorOpen\") , ]) .setContainerKeyframes( new MultiPropertyKeyframes() .addKeyframes(\"x\", [0.0,1.0], [0.0,10.0]) ) ;"));
		// <animation> elements: one child keeps its type, two are wrapped in a compound animation.
		assertTrue(door, door.contains("animations[\"tide\"] = new AnimationInstance(\"doorOpen\") ;"));
		assertTrue(door, door.contains("animations[\"waves\"] = new CompoundAnimation(\"waves\", -1, [ new AnimationInstance(\"doorOpen\") , new AnimationInstance(\"doorClosed\") , ]) ;"));
		assertTrue(door, door.contains("keyframes[\"wobble\"] = new MultiPropertyKeyframes() .addKeyframes(\"rotation\", [0.0,0.5,1.0], [0.0,5.0,0.0]) ;"));

		final String hall = read("as3/Hall.as");
		assertTrue(hall, hall.contains("addState(new CardState(\"dark\", [], [], [], [ ], [], \"lit\", null, 0x000000, 1, false));"));
		assertTrue(hall, hall.contains("addState(new CardState(\"lit\", [], [], [], [ new StillImage(\"lamp\", \"hall.lit.png\", -1) , ], [], null, \"Door\", 0x000000, 1, false));"));
		assertTrue(hall, hall.contains("setCustomShadow(\"lit\", [ new ShadowImage(\"Hall.lit_SHADOW0.png\", 0, 2), new ShadowImage(\"Hall.lit_SHADOW1.png\", 1, 2), ]);"));

		final String config = read("as3/MyGameConfig.as");
		assertTrue(config, config.contains("super(\"Hall\", \"lit\", 600, 0xEEEEEE);"));
		assertTrue(config, config.contains("addCard(new Door());") && config.contains("addCard(new Hall());"));

		// The three names match the images referenced by addResource and StillImage above; each
		// published PNG must be 16 px wide.
		for (final String name : Arrays.asList("room.closed", "room.open", "hall.lit")) {
			final BufferedImage image = ImageIO.read(new File(root, "published/" + name + ".png"));
			assertEquals(name, 16, image.getWidth());
		}
		// Shadow images are published under the names used in setCustomShadow, card and state
		// followed by the shadow index.
		assertNotNull(ImageIO.read(new File(root, "published/Hall.lit_SHADOW1.png")));
		assertNotNull(ImageIO.read(new File(root, "published/default_SHADOW0.png")));
	}

	/**
	 * The generated state is named "<from>__<to>", with a counter when that id is taken; hotspots
	 * without a transition or with an unknown destination get none.
	 */
	@Test
	public void hotspotTransitionGetsAGeneratedState() throws Exception {
		final Hotspot toB = hotspot("h1", "b", "cross_morph");
		final Hotspot none = hotspot("h2", "b", "none");
		final Hotspot unknown = hotspot("h3", "nowhere", "reverse");
		final CardState a = new CardState("a");
		a.setHotspots(Arrays.asList(toB, none, unknown));
		// "a__b" is already taken, so the state generated for h1 gets the counter suffix 0 and is
		// appended after the given states.
		final List<CardState> states = Arrays.asList(a, new CardState("b"), new CardState("a__b"));

		// The generated state appears with no other call after construction, so the Card
		// constructor does the work.
		final Card card = new Card("c", states, Collections.emptyList(), Collections.emptyList(), "a", new Point(0, 0));

		assertEquals(Arrays.asList("a", "b", "a__b", "a__b0"), ids(card.getStates()));
		assertEquals("a__b0", toB.getDestinationStateID());
		assertEquals("b", none.getDestinationStateID());
		// An unknown destination is left unchanged and no state is added for it.
		assertEquals("nowhere", unknown.getDestinationStateID());
		assertNull(card.getState("a__nowhere"));
	}

	/** A whole-line comment, even an empty one, keeps the next statement on a line of its own. */
	@Test
	public void formatEndsTheLineAfterAWholeLineComment() {
		assertEquals("// note\nx = 1;", AS3ConversionUtils.format("// note\nx = 1;"));
		assertEquals("//\nx = 1;", AS3ConversionUtils.format("//\nx = 1;"));
	}

	/**
	 * Builds a Hotspot from its attribute map, keyed by the class's own attribute-name constants;
	 * the type is always "BUTTON".
	 */
	private static Hotspot hotspot(final String id, final String destination, final String transition) {
		final Map<String, String> attributes = new HashMap<String, String>();
		attributes.put(Hotspot.ID_ATTR_NAME, id);
		attributes.put(Hotspot.DESTINATION_STATE_ID_ATTR_NAME, destination);
		attributes.put(Hotspot.TYPE_ATTR_NAME, "BUTTON");
		attributes.put(Hotspot.TRANSITION_ATTR_NAME, transition);
		return new Hotspot(attributes);
	}

	/**
	 * Keeps list order, so comparing the result with assertEquals also checks the order of the
	 * states.
	 */
	private static List<String> ids(final List<CardState> states) {
		final String[] result = new String[states.size()];
		for (int i = 0; i < result.length; i++) result[i] = states.get(i).getID();
		return Arrays.asList(result);
	}

	/**
	 * Decodes the file as UTF-8.
	 */
	private static String read(final String name) throws Exception {
		return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
	}
}
