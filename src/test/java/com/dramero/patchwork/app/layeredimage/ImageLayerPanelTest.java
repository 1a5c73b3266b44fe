/*
 * Exercises ImageLayer and its editing panel on a graphic of the viewer's test project, built in a
 * temporary art folder. One test adds, promotes, demotes and deletes filters on the graphic's
 * first layer through the panel's buttons, reading the graphic's centre pixel after each step on
 * the event thread. The other checks that cropping a layer whose file is missing leaves it with no
 * processed image.
 */
package com.dramero.patchwork.app.layeredimage;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.viewer.ViewerTestProject;
import com.dramero.patchwork.render.control.KnownImageFilter;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The filter stack of the layered image editor's Edit Image Layer dialog, on a graphic of the viewer's test project.
 */
public class ImageLayerPanelTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filtersAddedReorderedAndRemovedChangeTheGraphicsImage() throws Exception {
		// Set before the test project is created, so it is in force when the project resolves its
		// art.
		System.setProperty("com.dramero.patchwork.app.scenecomposer.file.artDir", folder.getRoot().getPath());
		final LayeredImageGraphic graphic = new ViewerTestProject(folder.newFolder("art")).b1
			.getDescendantsByType(LayeredImageGraphic.class).iterator().next();
		// The unfiltered centre colour, kept to check that removing both filters restores it.
		final int green = centre(graphic);
		SwingUtilities.invokeAndWait(() -> {
			final ImageLayerPanel panel = new ImageLayerPanel(null);
			panel.setTarget(graphic.getLayeredImage().getLayers().get(0));
			// add, delete, promote, demote
			final List<JButton> buttons = find(panel, JButton.class);
			// find also returns JButton subclasses such as a combo box's arrow button; keeping
			// only plain JButtons leaves the four actions in their panel order.
			buttons.removeIf(button -> button.getClass() != JButton.class);
			// The second combo box is the filter chooser.
			final JComboBox<?> filters = find(panel, JComboBox.class).get(1);
			final JList<?> list = find(panel, JList.class).get(0);

			filters.setSelectedItem(KnownImageFilter.SOLID_FILL);
			buttons.get(0).doClick();
			// The solid fill turns the centre opaque white.
			assertEquals(0xFFFFFFFF, centre(graphic));
			// The mask turns white transparent.
			filters.setSelectedItem(KnownImageFilter.ALPHA_MASK);
			buttons.get(0).doClick();
			assertEquals(0, centre(graphic) >>> 24);
			// The mask, listed first as it is applied last, moves under the fill.
			list.setSelectedIndex(0);
			// Button 3 is demote, which moves the selected mask down the list.
			buttons.get(3).doClick();
			assertEquals(0xFFFFFFFF, centre(graphic));
			list.setSelectedIndex(0);
			// Delete is pressed twice at index 0, since the list shrinks after each removal,
			// taking both filters off.
			buttons.get(1).doClick();
			list.setSelectedIndex(0);
			buttons.get(1).doClick();
			assertEquals(green, centre(graphic));
		});
	}

	@Test
	public void aCroppedLayerWithAMissingFileHasNoImage() throws Exception {
		// No file exists at this path, so there is no source image to crop.
		final ImageLayer layer = new ImageLayer(new File(folder.getRoot(), "missing.png"));
		layer.setSourceImageRect(new Rectangle4d(0, 0, 0.5, 0.5), true);
		assertNull(layer.getProcessedImage());
	}

	/**
	 * The graphic rendered at time 0, sampled at its middle pixel.
	 */
	private static int centre(final LayeredImageGraphic graphic) {
		final BufferedImage image = graphic.getImage(0f);
		return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
	}
}
