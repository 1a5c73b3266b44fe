/*
 * Drives a ScanAdjustmentPanel given a one-frame fill sheet and a one-frame scan sheet: a D key
 * press shifts the scan, the Darker and Lighter buttons scale its alpha, and Mask erases ink far
 * from the fill. Each step is read back through the panel's scan sequence, so the edits build up
 * on the same frame in order.
 */
package com.dramero.patchwork.app.animimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.generate.Card;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.junit.Test;

public class ScanAdjustmentPanelTest {

	@Test
	public void keysShiftTheScanAndButtonsScaleAndMaskIt() {
		final BufferedImage fill = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// The fill covers the 6x6 square from (4,4) to (9,9).
		for (int x = 4; x < 10; ++x) {
			for (int y = 4; y < 10; ++y) {
				fill.setRGB(x, y, 0xFFFFFFFF);
			}
		}
		final BufferedImage scan = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		// Alpha 0xC8 is 200, the start of the Darker and Lighter arithmetic below.
		scan.setRGB(5, 5, 0xC8000000);
		// One pixel right of the fill and one far from it.
		scan.setRGB(10, 5, 0xFF000000);
		scan.setRGB(13, 13, 0xFF000000);
		final ScanAdjustmentPanel panel = new ScanAdjustmentPanel();
		panel.set(new SpriteSheet("fill", Collections.singletonList(fill), 0),
				new SpriteSheet("scan", Collections.singletonList(scan), 0));
		assertNotNull(panel.getImagePanel().getImage());

		// D moves the scan one pixel right.
		for (final KeyListener listener : panel.getKeyListeners()) {
			// The event goes to each key listener registered on the panel.
			listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_D, 'd'));
		}
		assertEquals(0xC8000000, frame(panel).getRGB(6, 5));
		assertEquals(0, frame(panel).getRGB(5, 5));

		// Darker scales alpha by 1.1 in place, Lighter then by 0.9, truncating: 200, 220, 198.
		SpriteSheetAnimationPanelTest.button(panel, "Darker").doClick();
		assertEquals(220, frame(panel).getRGB(6, 5) >>> 24);
		SpriteSheetAnimationPanelTest.button(panel, "Lighter").doClick();
		assertEquals(198, frame(panel).getRGB(6, 5) >>> 24);

		// Mask keeps ink within 2 px of the fill.
		SpriteSheetAnimationPanelTest.button(panel, "Mask").doClick();
		assertEquals(198, frame(panel).getRGB(6, 5) >>> 24);
		// The pixel that started at (10,5) is now at (11,5), two columns right of the fill's last
		// column 9, so Mask keeps it.
		assertEquals(229, frame(panel).getRGB(11, 5) >>> 24);
		// The far pixel, shifted to (14,13), is well beyond 2 px of the fill and is cleared.
		assertEquals(0, frame(panel).getRGB(14, 13));
	}

	/**
	 * Frame 0 at card size, read afresh each time, so an assertion sees every edit made so far.
	 */
	private static BufferedImage frame(final ScanAdjustmentPanel panel) {
		return panel.getScanSequence().getFrameImage(0, Card.CARD_DIMENSION);
	}
}
