/*
 * Drives the scene layer and sprite sequence editor panels against models from ViewerTestProject,
 * and prints one page of TraceImagePrintable onto an in-memory image. The test reads results back
 * from the Swing spinners that the shared find helper locates. Each setTarget call and each
 * spinner change runs on the event dispatch thread through invokeAndWait, so the panel has
 * finished updating before the test reads it.
 */
package com.dramero.patchwork.app.scenecomposer;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.viewer.ViewerTestProject;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.Collections;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Composer's scene layer and sprite sequence editors on the viewer's test project, and the
 * trace sheet the graphic editors print.
 */
public class SceneEditorPanelsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void referencePointOfALayerWithoutMeshIsEditableUnlessItIsBackground() throws Exception {
		final ViewerTestProject test = new ViewerTestProject(folder.newFolder("art"));
		final SceneLayerPanel panel = new SceneLayerPanel();
		SwingUtilities.invokeAndWait(() -> panel.setTarget(test.door));
		// The first spinner is the reference point's x.
		final JSpinner refPointX = find(panel, JSpinner.class).get(0);
		assertTrue(refPointX.isEnabled());
		test.door.setIsBackground(true);
		// The model was changed directly, so the panel only sees the change when setTarget is
		// called again. The spinner found before is checked again, so the panel must update that
		// same spinner rather than build a new one.
		SwingUtilities.invokeAndWait(() -> panel.setTarget(test.door));
		assertEquals(false, refPointX.isEnabled());
	}

	@Test
	public void spriteSequenceSpinnersStoreTheirNextValue() throws Exception {
		final ViewerTestProject test = new ViewerTestProject(folder.newFolder("art"));
		final SpriteSequenceGraphic graphic = new SpriteSequenceGraphic("walk");
		test.a1.getLocationLayers(test.door).get(0).addGraphic(graphic);
		final SpriteSequenceGraphicPanel panel = new SpriteSequenceGraphicPanel();
		SwingUtilities.invokeAndWait(() -> panel.setTarget(graphic));
		final float fps = graphic.getFramesPerSecond();
		// The frames per second spinner is the one that goes up to 30.
		final JSpinner fpsSpinner = find(panel, JSpinner.class).stream()
				.filter(s -> ((SpinnerNumberModel)s.getModel()).getMaximum().equals(30d)).findFirst().get();
		// getNextValue is the current value plus the model's step. The assertion expects a step of
		// 1 and, with a delta of 0, expects the new value to reach the graphic exactly.
		SwingUtilities.invokeAndWait(() -> fpsSpinner.setValue(fpsSpinner.getNextValue()));
		assertEquals(fps + 1, graphic.getFramesPerSecond(), 0f);
	}

	@Test
	public void traceSheetPrintsOnALandscapePage() throws Exception {
		final PageFormat landscape = new PageFormat();
		landscape.setOrientation(PageFormat.LANDSCAPE);
		// The 800 by 620 image only serves as a surface to draw on. Page index 0 with a single
		// trace image is expected to exist.
		final BufferedImage page = new BufferedImage(800, 620, BufferedImage.TYPE_INT_ARGB);
		final TraceImagePrintable printable = new TraceImagePrintable(
				Collections.singletonList(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)), 0.5f);
		assertEquals(Printable.PAGE_EXISTS, printable.print(page.createGraphics(), landscape, 0));
	}
}
