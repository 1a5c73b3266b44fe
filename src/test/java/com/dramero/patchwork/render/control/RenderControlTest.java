/*
 * Runs RenderControl on a sample scene, a box seen from one camera with a single layer. Before any
 * test, the scene is copied into temporary dirs and system properties point the render input and
 * output dirs there. The temporary folder is a class rule, so all tests share these dirs and any
 * extra scene must be removed after use. Other tests build composites, image fills and sketch
 * edges directly, and the last one drives PipelineApp's Render button on the event thread.
 */
package com.dramero.patchwork.render.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.pipeline.PipelineApp;
import com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest;
import com.dramero.patchwork.render.HoleMap;
import com.dramero.patchwork.render.LineStyle;
import com.dramero.patchwork.render.SketchEdgeRenderer;
import com.dramero.patchwork.render.WritableDeepImage;
import com.dramero.patchwork.render.mesh.Path;
import com.dramero.patchwork.render.control.RenderControl.RenderCondition;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PipelineApp's Update and Render on the scene in src/test/resources/pipeline: a box seen from
 * camera CAMmain, one layer, sketch edges from art/.
 */
public class RenderControlTest {

	@ClassRule
	public static final TemporaryFolder TEMP = new TemporaryFolder();

	/**
	 * Output files are named from this image id and layer id, for example pipe.box_Lmain.png for
	 * the layer.
	 */
	private static final ImageOutputID IMAGE = new ImageOutputID("pipe.box");
	private static final ImageOutputLayerID LAYER = new ImageOutputLayerID(IMAGE, "main");

	private static File scenes, layers, images;

	@BeforeClass
	public static void pointRenderDirsAtTemp() throws Exception {
		// RenderResourceIO fixes its dirs when first built; each dir is resolved against baseDir.
		scenes = TEMP.newFolder("scenes");
		layers = TEMP.newFolder("layers");
		images = TEMP.newFolder("images");
		pointRenderDirsAt(scenes, layers, images);
	}

	/** Copies the pipeline sample scene into the scene dir and points the render settings at the three dirs. */
	public static void pointRenderDirsAt(final File scenes, final File layers, final File images) throws Exception {
		for (final String name : new String[] { "pipe.xml", "pipe.dae" }) {
			Files.copy(new File("src/test/resources/pipeline", name).toPath(), new File(scenes, name).toPath());
		}
		final String prefix = "com.dramero.patchwork.render.file.";
		// baseDir is the filesystem root, so the absolute paths set below name the temporary dirs.
		System.setProperty(prefix + "baseDir", "/");
		// Input art comes from the project's art folder, made absolute from the working directory.
		System.setProperty(prefix + "image.inputDir", new File("art").getAbsolutePath());
		System.setProperty(prefix + "xml.inputDir", scenes.getPath());
		System.setProperty(prefix + "collada.inputDir", scenes.getPath());
		System.setProperty(prefix + "image.layerOutputDir", layers.getPath());
		System.setProperty(prefix + "image.outputDir", images.getPath());
	}

	@Test
	public void rendersTheLayerThenCompositesTheImageFromIt() throws Exception {
		final RenderControl control = new RenderControl();
		assertEquals(Collections.singleton(new InputSceneID("pipe")), control.getSceneIDs());
		assertEquals(Collections.singleton(LAYER), control.getLayerIDs(IMAGE));

		control.getRenderImage(LAYER, RenderCondition.ALWAYS);
		final RenderImage composite = control.getRenderImage(IMAGE, RenderCondition.ALWAYS);

		// The layer image is written as the image id, then _L, then the layer id, and the
		// composite as the image id alone.
		final BufferedImage layer = ImageIO.read(new File(layers, "pipe.box_Lmain.png"));
		final BufferedImage image = ImageIO.read(new File(images, "pipe.box.png"));
		assertEquals(300, image.getWidth());
		// The box fills the middle and leaves the corners clear; the composite is the layer.
		assertEquals(0xFF, image.getRGB(150, 150) >>> 24);
		assertEquals(0, image.getRGB(5, 5) >>> 24);
		assertEquals(layer.getRGB(150, 150), image.getRGB(150, 150));
		assertEquals(Collections.singletonList("main"), composite.getLayerIDs());
	}

	@Test
	public void aKeyframeLayerShowsTheBoxWhereItsChannelPutsIt() throws Exception {
		// pipe.dae: the box slides along X from 0 at 0 s to 1 at 1 s.
		final RenderControl control = new RenderControl();
		// Frame times are in milliseconds: one at 0 and one at 1000 for the channel's two keys.
		assertArrayEquals(new long[] { 0, 1000 }, control.getFrameTimes(LAYER));
		// The three-argument id adds a frame time in milliseconds to the layer.
		final BufferedImage moved = control.getRenderImage(new ImageOutputLayerID(IMAGE, "main", 1000), RenderCondition.ALWAYS).getImage();
		final BufferedImage still = control.getRenderImage(LAYER, RenderCondition.ALWAYS).getImage();
		final BufferedImage first = control.getRenderImage(new ImageOutputLayerID(IMAGE, "main", 0), RenderCondition.ALWAYS).getImage();
		// At 1 s the box has left x = 100 and reached x = 265; the layer without a frame time, though
		// rendered after it, shows the box where it starts.
		for (final BufferedImage image : new BufferedImage[] { first, still }) {
			assertEquals(0xFF, image.getRGB(100, 150) >>> 24);
			assertEquals(0, image.getRGB(265, 150) >>> 24);
		}
		assertEquals(0, moved.getRGB(100, 150) >>> 24);
		assertEquals(0xFF, moved.getRGB(265, 150) >>> 24);
	}

	@Test
	public void aStoredLayerIsCurrentUntilItsColladaFileChanges() throws Exception {
		final RenderControl control = new RenderControl();
		control.getRenderImage(LAYER, RenderCondition.IF_NOT_CURRENT);
		assertTrue(control.isRenderImageCurrent(LAYER));

		final File props = new File(layers, "pipe.box_Lmain.properties");
		// Only the collada file, at 20000, is newer than the stored properties at 10000. The scene
		// XML, at 5000, is older, so the dae change alone makes the layer out of date.
		props.setLastModified(10000);
		new File(scenes, "pipe.dae").setLastModified(20000);
		new File(scenes, "pipe.xml").setLastModified(5000);
		assertFalse(control.isRenderImageCurrent(LAYER));

		control.getRenderImage(LAYER, RenderCondition.IF_NOT_CURRENT);
		// The re-render rewrites the properties file, so its time moves past the collada file's.
		assertTrue(props.lastModified() > 20000);
		assertTrue(control.isRenderImageCurrent(LAYER));
	}

	@Test
	public void aLayersHoleIsPunchedWhereItLiesInTheComposite() throws Exception {
		// An opaque 4x4 image at (10, 10), then a clear 2x2 one at (12, 12) whose hole map, in the
		// shared space RenderImage.getHoleMap places it in, opens pixel (12, 12).
		final HoleMap hole = new HoleMap();
		// A hole value of 0 at (12,12) opens that pixel, given in the shared space, not the
		// image's own coordinates.
		hole.setHoleValue(12, 12, 0f);
		final BufferedImage opaque = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// A new image's Graphics fills with its default colour, which makes every pixel opaque.
		opaque.getGraphics().fillRect(0, 0, 4, 4);
		// The composite starts at the lowest offset, (10,10). Composite pixel (2,2) is therefore
		// shared (12,12), which is opened, and (3,3) is (13,13), which keeps the opaque image
		// below.
		final RenderImage composite = new RenderControl().createComposite("holed", Arrays.asList(
				placed("under", opaque, 10, 10, new HoleMap()),
				placed("over", new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), 12, 12, hole)));
		assertEquals(0, composite.getImage().getRGB(2, 2) >>> 24);
		assertEquals(0xFF, composite.getImage().getRGB(3, 3) >>> 24);
	}

	@Test
	public void aLayerWithoutAReferenceMeshIsListedFirst() throws Exception {
		// pipe.xml again, with a second layer that names no reference mesh.
		final File scene = new File(scenes, "pipe2.xml");
		final String xml = new String(Files.readAllBytes(new File("src/test/resources/pipeline/pipe.xml").toPath()), "UTF-8");
		// The inserted layer, back, names no reference mesh and is placed before main in the scene
		// XML.
		Files.write(scene.toPath(), xml.replace("<layer id=\"main\"", "<layer id=\"back\"/>\n    <layer id=\"main\"").getBytes("UTF-8"));
		try {
			final List<String> ids = new ArrayList<String>();
			for (final ImageOutputLayerID id : new RenderControl().getLayerIDs(new ImageOutputID("pipe2.box"))) {
				ids.add(id.getLayerID());
			}
			assertEquals(Arrays.asList("back", "main"), ids);
		} finally {
			// The extra scene is removed because the shared scene dir must hold only pipe for the
			// scene-id assertion in another test.
			scene.delete();
		}
	}

	@Test
	public void anImageFillWithoutBoundsCoversATallInput() throws Exception {
		final BufferedImage input = new BufferedImage(2, 8, BufferedImage.TYPE_INT_ARGB);
		new ImageFill("lines/pencil_line_small.jpg", false, null).apply(input, new Point(0, 0));
		// The bottom-right pixel of the 2x8 input, at (1,7), is opaque, so the fill reaches the
		// far corner.
		assertEquals(0xFF, input.getRGB(1, 7) >>> 24);
	}

	@Test
	public void aSketchEdgeIsDrawnInItsStylesColour() throws Exception {
		final WritableDeepImage image = new WritableDeepImage(40, 40);
		// A horizontal line at y = 20 from x = 5 to x = 35, at depth 1, so pixel (20,20) lies on
		// it.
		final Path path = new Path(Arrays.asList(new Point3d(5, 20, 1), new Point3d(35, 20, 1)));
		path.setVertexIndices(0, 1);
		new SketchEdgeRenderer().drawPath(image, path, new LineStyle(Color.RED, 3f, null));
		// Masking with 0xFFFFFF drops the alpha, leaving only the RGB to compare with pure red.
		assertEquals(0xFF0000, image.getImage().getRGB(20, 20) & 0xFFFFFF);
	}

	private static RenderImage placed(final String name, final BufferedImage image, final int x, final int y, final HoleMap holes) {
		final Map<RenderImageProperty, String> properties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
		// The offset is stored as an encoded property; createComposite uses it to place the image.
		properties.put(RenderImageProperty.IMAGE_OFFSET, RenderImageProperty.IMAGE_OFFSET.encodeValue(new Point(x, y)));
		return new RenderImage(name, null, image, holes, properties);
	}

	/** PipelineApp's Render on a whole image keeps Update and Render off until the render has ended. */
	@Test
	public void pipelineRenderButtonsStayOffUntilTheRenderEnds() throws Exception {
		// The one-element arrays let the event-thread lambdas hand values back to the test thread.
		final PipelineApp[] app = new PipelineApp[1];
		final JButton[] render = new JButton[1];
		final boolean[] enabled = new boolean[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new PipelineApp());
		final JTree tree = GridViewerPanelTest.find(app[0].getContentPane(), JTree.class).get(0);
		for (final JButton button : GridViewerPanelTest.find(app[0].getContentPane(), JButton.class)) {
			// The Render button is picked out by its label.
			if (button.getText().equals("Render")) render[0] = button;
		}
		// The image row replaces the tree's loading row once the scene is read.
		for (int i = 0; i < 250 && !enabled[0]; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> {
				// Each poll expands the root and selects row 1 until Render is enabled, for at
				// most 250 tries 20 ms apart.
				tree.expandRow(0);
				tree.setSelectionRow(1);
				enabled[0] = render[0].isEnabled();
			});
		}
		SwingUtilities.invokeAndWait(() -> {
			render[0].doClick();
			// Reading the state in the same event-thread task as the click sees it before the
			// render can end.
			enabled[0] = render[0].isEnabled();
		});
		assertFalse(enabled[0]);
		for (int i = 0; i < 250 && !enabled[0]; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(() -> enabled[0] = render[0].isEnabled());
		}
		assertTrue(enabled[0]);
		// The frame is disposed so it does not outlive the test.
		SwingUtilities.invokeAndWait(() -> app[0].dispose());
	}
}
