package com.dramero.patchwork.app.scanimport;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScanImportPanelTest {

	@Test
	public void aSecondScanReplacesTheProcessedImage() throws Exception {
		final int[] widths = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			// As Load does twice: each scan, then its processed image.
			final ScanImportPanel panel = new ScanImportPanel();
			panel.setRawScanImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
			widths[0] = panel.getProcessedImage().getWidth();
			// The second scan must replace the processed image, not keep the first one's 20 px
			// width.
			panel.setRawScanImage(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB));
			widths[1] = panel.getProcessedImage().getWidth();
		});
		assertEquals(20, widths[0]);
		assertEquals(30, widths[1]);
	}

	@Test
	public void aSmallScanIsCroppedWhereItsCrossesWereClicked() throws Exception {
		// A 200x100 scan, drawn centred in a 264 px wide panel (32 px in), with an ink bar at x 70-79.
		final BufferedImage scan = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = scan.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 100);
		g.setColor(Color.BLACK);
		g.fillRect(70, 0, 10, 100);
		g.dispose();
		SwingUtilities.invokeAndWait(() -> {
			final ScanImportPanel panel = new ScanImportPanel();
			panel.setRawScanImage(scan);
			final Component original = ((JScrollPane)panel.getComponentAt(0)).getViewport().getView();
			// (264 - 200) / 2 = 32 px margin, so panel x 92 and 132 are image x 60 and 100.
			original.setSize(264, 100);
			// Crosses at image (60,30) and (100,30), as the panel shows them.
			for (final int x : new int[] { 92, 132 }) {
				original.dispatchEvent(new MouseEvent(original, MouseEvent.MOUSE_CLICKED, 0, 0, x, 30, 1, false));
			}
			// Cropped to the 40 px square below the crosses, with the bar 10 px in.
			final BufferedImage crop = panel.getProcessedImage();
			// 100 - 60 = 40 px between the crosses gives a 40 px square.
			assertEquals(40, crop.getWidth());
			// x 15 is image x 75, inside the bar and opaque; x 30 is white paper, made fully
			// transparent.
			assertEquals(255, crop.getRGB(15, 20) >>> 24);
			assertEquals(0, crop.getRGB(30, 20) >>> 24);
		});
	}

	@Test
	public void crossesNearTheBottomCropOnlyWhatTheScanHolds() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			final ScanImportPanel panel = new ScanImportPanel();
			panel.setRawScanImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB));
			final Component original = ((JScrollPane)panel.getComponentAt(0)).getViewport().getView();
			original.setSize(264, 100);
			// Crosses at image (60,80) and (100,80): the 40 px square runs 20 px past the bottom.
			for (final int x : new int[] { 92, 132 }) {
				original.dispatchEvent(new MouseEvent(original, MouseEvent.MOUSE_CLICKED, 0, 0, x, 80, 1, false));
			}
			final BufferedImage crop = panel.getProcessedImage();
			assertEquals(40, crop.getWidth());
			// From y 80 a 100 px tall scan holds only 20 rows, so the crop is cut short there.
			assertEquals(20, crop.getHeight());
		});
	}
}
