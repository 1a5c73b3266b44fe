package com.dramero.patchwork.app.scenecomposer;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.app.scenecomposer.viewer.ViewerTestProject;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Composer's scene layer and sprite sequence editors on the viewer's test project.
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
		SwingUtilities.invokeAndWait(() -> fpsSpinner.setValue(fpsSpinner.getNextValue()));
		assertEquals(fps + 1, graphic.getFramesPerSecond(), 0f);
	}
}
