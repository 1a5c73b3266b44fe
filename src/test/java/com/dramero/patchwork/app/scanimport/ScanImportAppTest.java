/*
 * Checks the round trip from a printed trace sheet back to one scan cell per rendered output. The
 * class setup points the render and processed-scan folders at a temporary folder. The test renders
 * a layer and an image, prints them with LayerImagePrintable into a white bitmap at twice page
 * scale as the scanned page, and feeds that to a ScanImportApp on the Swing thread. It names the
 * rows, clicks the alignment crosses, and drives Split and the dialog's Save and Close. Last, each
 * saved cell's ink bounds, scaled to the render's width, must match the render's own within 3 px.
 */
package com.dramero.patchwork.app.scanimport;

import static com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanelTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.app.pipeline.LayerImagePrintable;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderControl.RenderCondition;
import com.dramero.patchwork.render.control.RenderControlTest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sheet PipelineApp prints (traces of a layer and an image in the top and middle rows), read
 * back by ScanImportApp: mark the middle row's crosses, name the cells, Split, Save.
 */
public class ScanImportAppTest {

	@ClassRule
	public static final TemporaryFolder TEMP = new TemporaryFolder();

	/**
	 * One output image and its main layer; their string forms are the ids typed into the row
	 * fields and the file names under which renders and cells are saved.
	 */
	private static final ImageOutputID IMAGE = new ImageOutputID("pipe.box");
	private static final ImageOutputLayerID LAYER = new ImageOutputLayerID(IMAGE, "main");

	private static File images, processed;

	@BeforeClass
	public static void pointRenderDirsAtTemp() throws Exception {
		final File scenes = TEMP.newFolder("scenes");
		images = TEMP.newFolder("images");
		processed = TEMP.newFolder("processed");
		// The last two folders are the same, so every render read back at the end is under images.
		RenderControlTest.pointRenderDirsAt(scenes, images, images);
		// Cells saved by the alignment dialog go here, where the final loop reads them.
		System.setProperty("com.dramero.patchwork.render.file.scan.processedDir", processed.getPath());
	}

	@Test
	public void splitsThePrintedSheetIntoInkCellsOverTheirRenders() throws Exception {
		// Both outputs are rendered before printing, as the sheet and the final comparison both
		// use their images.
		RenderControl.getInstance().getRenderImage(LAYER, RenderCondition.ALWAYS);
		RenderControl.getInstance().getRenderImage(IMAGE, RenderCondition.ALWAYS);
		// The printed page (letter, three rows) scanned at twice its size.
		final BufferedImage sheet = new BufferedImage(1224, 1584, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = sheet.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
		// The default PageFormat is a 612x792 point letter page, so scaling by 2 fills the
		// 1224x1584 bitmap exactly.
		g.scale(2, 2);
		// One entry per row, top to bottom; the bottom row's id is emptied below, so only the top
		// and middle cells are named.
		new LayerImagePrintable(Arrays.<Object> asList(LAYER, IMAGE, IMAGE), 3).print(g, new PageFormat(), 0);
		g.dispose();

		// A one-element array lets the lambda run on the event thread hand the new app back to the
		// test thread.
		final ScanImportApp[] app = new ScanImportApp[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new ScanImportApp());
		final ScanImportPanel panel = find(app[0], ScanImportPanel.class).get(0);
		final List<JTextField> ids = find(app[0], JTextField.class);
		// The Top, Middle and Bottom fields follow the spinners' editor fields.
		ids.removeIf(field -> field.getClass() != JTextField.class);
		final AbstractButton split = button(app[0], "Split");
		SwingUtilities.invokeAndWait(() -> {
			// As Load does: the scan, then the processed image before any point is marked.
			panel.setRawScanImage(sheet);
			panel.getProcessedImage();
			// Top gets the layer's id and Middle the image's, in the order they were printed.
			ids.get(0).setText(LAYER.getStringForm());
			ids.get(1).setText(IMAGE.getStringForm());
			ids.get(2).setText("");
			// The crosses at the left of the middle row's trace cell.
			final Component original = ((JScrollPane)panel.getComponentAt(0)).getViewport().getView();
			for (final int y : new int[] { 576, 1008 }) {
				// Both clicks share x 612 in the panel's coordinates and lie 432 px apart
				// vertically; marking the points is what enables Split.
				original.dispatchEvent(new MouseEvent(original, MouseEvent.MOUSE_CLICKED, 0, 0, 612, y, 1, false));
			}
		});
		assertTrue("Split enabled by marking the points", split.isEnabled());

		// The click is queued rather than waited on, so the test thread stays free to look for the
		// dialog that Split opens.
		SwingUtilities.invokeLater(split::doClick);
		JDialog dialog = null;
		// Checks every 100 ms for about 10 s; if several dialogs are visible, the last one listed
		// is used.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (final Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible()) dialog = (JDialog)window;
			}
		}
		assertNotNull("alignment dialog", dialog);
		// Save writes the cells into the processed folder; Close and dispose then end the app
		// before the files are read.
		SwingUtilities.invokeAndWait(button(dialog, "Save")::doClick);
		SwingUtilities.invokeAndWait(button(dialog, "Close")::doClick);
		SwingUtilities.invokeAndWait(app[0]::dispose);

		// Each cell's ink lies over its render, scaled from the cell to the render's size.
		for (final String id : new String[] { LAYER.getStringForm(), IMAGE.getStringForm() }) {
			final Rectangle render = inkBounds(ImageIO.read(new File(images, id + ".png")), 1);
			final BufferedImage cell = ImageIO.read(new File(processed, id + ".png"));
			// 300 over the cell's width maps cell pixels onto a 300 px wide render: a 600 px cell
			// halves every coordinate.
			final Rectangle ink = inkBounds(cell, 300.0 / cell.getWidth());
			// Each edge may differ by up to 3 px between the render and its scanned cell.
			assertEquals(render.x, ink.x, 3);
			assertEquals(render.y, ink.y, 3);
			assertEquals(render.getMaxX(), ink.getMaxX(), 3);
			assertEquals(render.getMaxY(), ink.getMaxY(), 3);
		}
	}

	/** Bounds of the pixels with any real alpha, scaled. */
	private static Rectangle inkBounds(final BufferedImage image, final double scale) {
		Rectangle result = null;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Only alpha above 32 counts as ink, so faint edge pixels are left out.
				if ((image.getRGB(x, y) >>> 24) > 32) {
					// Each pixel's position is scaled and truncated, and the union grows from the
					// first such pixel found.
					final Rectangle pixel = new Rectangle((int)(x * scale), (int)(y * scale), 1, 1);
					result = (result == null) ? pixel : result.union(pixel);
				}
			}
		}
		// An image with no ink fails here instead of returning null.
		assertNotNull("no ink", result);
		return result;
	}

	/**
	 * Unlike the finder in SpriteSheetAnimationPanelTest, this throws an AssertionError when no
	 * button has the text.
	 */
	private static AbstractButton button(final Container container, final String text) {
		for (final AbstractButton button : find(container, AbstractButton.class)) {
			if (text.equals(button.getText())) return button;
		}
		throw new AssertionError("no button " + text);
	}
}
