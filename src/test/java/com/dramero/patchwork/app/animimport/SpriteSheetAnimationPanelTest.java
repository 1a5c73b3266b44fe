/*
 * Runs the footer actions of SpriteSheetAnimationPanel on a temporary copy of the bundled hop
 * animation. openCopy copies the resources before each test, and each test then points the panel
 * at the copy with setTarget, which enables the footer buttons. Save writes composited card-size
 * frames back into the folder; Split Scan Sheets takes a scanned page through a file chooser that
 * a Swing timer answers. The button finder at the end searches a component tree depth first and is
 * shared with ScanAdjustmentPanelTest.
 */
package com.dramero.patchwork.app.animimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The footer jobs on a copy of the "hop" animation: three 32x32 frames whose trace outline, fill
 * square (10x10 at y 8), shadow bar (at y 22) and scan line (at y 12) move 6 px right per frame.
 */
public class SpriteSheetAnimationPanelTest {

	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	private File hop;
	private SpriteSheetAnimationPanel panel;

	@Before
	public void openCopy() throws Exception {
		// Paths.get on the resource URI needs the resources as plain files on disk.
		final Path source = Paths.get(getClass().getResource("/animimport/hop").toURI());
		hop = new File(temp.getRoot(), "hop");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk lists a directory before its contents, so each folder is created by
			// Files.copy before its files are copied; the first path is the root itself, which
			// relativizes to the empty path and is copied to hop.
			for (final Path path : (Iterable<Path>) paths::iterator) {
				Files.copy(path, hop.toPath().resolve(source.relativize(path).toString()));
			}
		}
		panel = new SpriteSheetAnimationPanel();
	}

	@Test
	public void openEnablesTheFooterAndSaveCompositesShadowFillAndScan() throws Exception {
		assertFalse(button(panel, "Save").isEnabled());
		panel.setTarget(hop);
		assertTrue(button(panel, "Print Trace Sheets").isEnabled());
		assertTrue(button(panel, "Split Scan Sheets").isEnabled());

		button(panel, "Save").doClick();

		assertFalse(new File(hop, "hop003.png").exists());
		for (int i = 0; i < 3; ++i) {
			final BufferedImage frame = ImageIO.read(new File(hop, String.format("hop%03d.png", i)));
			assertEquals(Card.CARD_SIZE, frame.getWidth());
			// The drawing moves 6 px per frame, so frame 2 is sampled at x = 5 + 12 = 17.
			final int x = 5 + 6 * i;
			// The fill colour shows at y 9; at y 12, inside the square's rows 8 to 17, the scan
			// line's black is drawn over the fill.
			assertEquals(0xFFDC7828, frame.getRGB(x, 9));
			assertEquals(0xFF000000, frame.getRGB(x, 12));
			// The shadow is greyed and faded to half alpha.
			assertEquals(0x7F424242, frame.getRGB(x, 23));
			// Two pixels left of the sample no layer has ink, so the saved frame stays fully
			// transparent there.
			assertEquals(0, frame.getRGB(x - 2, 9));
		}
	}

	@Test
	public void splitPutsEachPageCellBackWhereItsTraceFrameIs() throws Exception {
		panel.setTarget(hop);
		// An unaltered trace sheet as the scanned page of frames 0 to 2.
		final BufferedImage page = new SpriteSheet("hopTR", new File(hop, "render"), Card.CARD_SIZE, 3).getSheetImage();
		// The page is saved in the scans folder under a name giving the first and last frame it
		// holds.
		final File pageFile = new File(hop, "scans/hopSC-000-002.png");
		ImageIO.write(page, "png", pageFile);

		// The chooser that Split opens is modal, so it is answered from a timer that checks every
		// 50 ms for a showing dialog, selects the page file and approves it.
		final Timer chooserPicker = new Timer(50, null);
		chooserPicker.addActionListener(e -> {
			for (final Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof JDialog) {
					// JFileChooser's own dialog holds the chooser as its first content component.
					final JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
					chooser.setSelectedFiles(new File[] { pageFile });
					chooser.approveSelection();
					// Stopping after one answer keeps the timer from approving any later dialog.
					chooserPicker.stop();
				}
			}
		});
		chooserPicker.start();
		// On the event thread, as a click would; the chooser's modal loop lets the timer run.
		SwingUtilities.invokeAndWait(() -> button(panel, "Split Scan Sheets").doClick());

		for (int i = 0; i < 3; ++i) {
			final String name = String.format("%03d.png", i);
			final BufferedImage trace = ImageIO.read(new File(hop, "render/hopTR" + name));
			final BufferedImage scan = ImageIO.read(new File(hop, "scans/hopSC" + name));
			assertEquals(Card.CARD_SIZE, scan.getWidth());
			assertNotEquals(0, scan.getRGB(4 + 6 * i, 8));
			// Each cell must land where its trace frame's visible pixels are, so the two visible
			// regions are equal.
			assertEquals(ImageUtils.getVisibleRegion(trace), ImageUtils.getVisibleRegion(scan));
		}
	}

	/**
	 * Depth-first search for the first JButton whose text equals the label exactly; it returns
	 * null when none matches, so a misspelt label shows up as a NullPointerException at the
	 * caller.
	 */
	static JButton button(final Container container, final String text) {
		for (final Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) {
				return (JButton) component;
			}
			if (component instanceof Container) {
				final JButton found = button((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
