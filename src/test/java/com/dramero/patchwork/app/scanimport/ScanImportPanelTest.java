package com.dramero.patchwork.app.scanimport;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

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
			panel.setRawScanImage(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB));
			widths[1] = panel.getProcessedImage().getWidth();
		});
		assertEquals(20, widths[0]);
		assertEquals(30, widths[1]);
	}
}
