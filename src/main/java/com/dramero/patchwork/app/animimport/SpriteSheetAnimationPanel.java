/*
 * Loads and processes the sprite sheets of one animation directory. setTarget reads the trace and
 * fill sheets from its render subfolder and the scan sheet from its scans subfolder. It shows each
 * sheet in its own tab and hands fill and scan to the ScanAdjustmentPanel in the Final tab. The
 * footer buttons print the trace sheets, cut scanned pages into per-frame images, and save. Save
 * composites a faded shadow sheet, the fill sheet and the adjusted scan into the final frame
 * images. setTarget must succeed before these actions work, and all three buttons are enabled only
 * once the trace sheet is loaded.
 */
package com.dramero.patchwork.app.animimport;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.app.common.FooterButtonPanel;
import com.dramero.patchwork.app.common.ScrollableImagePanel;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.util.SimplePrint;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.Pageable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

/**
 * Panel showing the trace, fill, scan and final sprite sheets of an animation
 */
public class SpriteSheetAnimationPanel extends FooterButtonPanel {

    /**
     * Load the sprite sheets of the animation in the given directory
     */
    public void setTarget(File rootDir) {
        try {
            workingDir = rootDir;
            // For a directory named walk, the sheets are render/walkTR (padded by
            // TRACE_CELL_PADDING), render/walkFL and scans/walkSC.
            scanDir = new File(workingDir, SCAN_SUBDIR);
            renderDir = new File(workingDir, RENDER_SUBDIR);
            String name = workingDir.getName();
            traceSequence = new SpriteSheet(name + TRACE_SUFFIX, renderDir, Card.CARD_SIZE, TRACE_CELL_PADDING);
            fillSequence = new SpriteSheet(name + FILL_SUFFIX, renderDir, Card.CARD_SIZE, 0);
            scanSequence = new SpriteSheet(name + SCAN_SUFFIX, scanDir, Card.CARD_SIZE, 0);

            traceSheetPanel.setImage(traceSequence.getSheetImage());
            fillSheetPanel.setImage(fillSequence.getSheetImage());
            scanSheetPanel.setImage(scanSequence.getSheetImage());
            adjustmentPanel.set(fillSequence, scanSequence);
            updateControlEnabling();
        } catch (IOException e) {
            // On an IOException the stack trace is printed. Fields assigned before the failing
            // load keep their new values, and the tabs keep their old images.
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            String name = workingDir.getName();
            // The shadow sheet is loaded only at save time, and its opacity is halved before it is
            // composited.
            SpriteSheet shadowSequence = new SpriteSheet(name + SHADOW_SUFFIX, renderDir, Card.CARD_SIZE, 0);
            shadowSequence.fade(0.5f);
            // The scan comes from the adjustment panel, not this class's scanSequence field, so
            // moves, alpha changes and masking done there are included. The order is shadow, fill,
            // then scan.
            List<SpriteSheet> toComposite = Arrays.asList(shadowSequence, fillSequence, adjustmentPanel.getScanSequence());
            SpriteSheet finalSequence = SpriteSheet.composite(workingDir.getName(), toComposite, Card.CARD_DIMENSION, 0);
            // Frame images are written as png into the animation directory itself, at card size,
            // numbered from frame 0.
            finalSequence.writeFrameImages(workingDir, "png", Card.CARD_DIMENSION, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Component createMainPanel() {
        fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(RenderResourceIO.getInstance().getAnimInputDir());

        traceSheetPanel = new ScrollableImagePanel();
        fillSheetPanel = new ScrollableImagePanel();
        scanSheetPanel = new ScrollableImagePanel();
        adjustmentPanel = new ScanAdjustmentPanel();

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Trace", traceSheetPanel);
        tabbedPane.addTab("Fill", fillSheetPanel);
        tabbedPane.addTab("Scan", scanSheetPanel);
        tabbedPane.addTab("Final", adjustmentPanel);
        return tabbedPane;
    }

    @Override
    protected Iterable<?> getButtons() {
        // The EnumSet keeps declaration order, which gives Print, SplitScanSheets and Save.
        return EnumSet.of(MyButton.Print, MyButton.SplitScanSheets, MyButton.Save);
    }

    @Override
    protected void onButtonPress(Object key) {
        switch ((MyButton) key) {
        case SplitScanSheets:
            doSplitScanSheets();
            break;
        case Print:
            doPrintTraceSheets();
            break;
        case Save:
            save();
            break;
        }
    }

    /**
     * @see com.dramero.patchwork.app.common.FooterButtonPanel#updateControlEnabling()
     */
    @Override
    protected void updateControlEnabling() {
        // All three buttons depend only on the trace sheet, since setTarget loads the other sheets
        // in the same try block.
        setButtonEnabled(MyButton.Print, traceSequence != null);
        setButtonEnabled(MyButton.SplitScanSheets, traceSequence != null);
        setButtonEnabled(MyButton.Save, traceSequence != null);
    }

    /**
     * Split the chosen scanned pages into per-frame images
     */
    private void doSplitScanSheets() {
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(SCAN_PAGE_FILE_FILTER);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setCurrentDirectory(scanDir);
        // Several pages can be chosen at once; each is processed on its own, and an IOException
        // for one page is printed before the loop moves on to the next.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            for (File file : fileChooser.getSelectedFiles()) {
                try {
                    BufferedImage pageImage = ImageIO.read(file);
                    BufferedImage traceImage = traceSequence.getSheetImage();

                    // Parse filename to extract metadata
                    String[] nameParts = FileUtils.getFilenameWithoutExtension(file.getName()).split("-");
                    assert nameParts.length == 3;
                    String name = nameParts[0];
                    int startFrame = Integer.valueOf(nameParts[1]);
                    int endFrame = Integer.valueOf(nameParts[2]);
                    int frameCount = endFrame - startFrame + 1;

                    // Determine scan sub-frames from sub-frame of the trace image
                    List<Rectangle> traceBounds = traceSequence.getFrameBounds();
                    List<Rectangle> scanBounds = new ArrayList<Rectangle>();
                    int traceCellPadding = traceSequence.getCellPadding();
                    // Frame numbers index the trace sheet's bounds list directly, so the range
                    // must lie inside it.
                    for (int i = startFrame; i <= endFrame; ++i) {
                        Rectangle bounds = traceBounds.get(i);
                        // Each scan cell is the trace frame grown by the padding on all sides:
                        // with padding 3, bounds (10, 10, 100, 150) become (7, 7, 106, 156).
                        scanBounds.add(new Rectangle(bounds.x - traceCellPadding, bounds.y - traceCellPadding,
                                bounds.width + (2 * traceCellPadding), bounds.height + (2 * traceCellPadding)));
                    }

                    // Determine page layout scale the page dimensions to match the trace page
                    int gridColumns = traceSequence.getGridColumns();
                    // Rows are rounded up, so 6 frames in 4 columns need 2 rows.
                    int gridRows = (int) Math.ceil(((float) frameCount) / gridColumns);
                    // The page is resized to the full trace sheet width and to rows × cell height,
                    // so that scan pixels line up with trace coordinates.
                    pageImage = ImageUtils.scale(pageImage, traceImage.getWidth(), gridRows
                            * traceSequence.getCellSize().height);

                    // Create a SpriteSheet to write out the scan files
                    SpriteSheet scanSheet = new SpriteSheet(name, pageImage, scanBounds, gridRows, gridColumns, 0, null);
                    Dimension imageSize = Card.CARD_DIMENSION;
                    // Frame files go into the folder of the scanned page, at card size, numbered
                    // from startFrame so they follow the frame numbers in the file name.
                    scanSheet.writeFrameImages(file.getParentFile(), "png", imageSize,
                            startFrame);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Print the trace sheets if they are loaded
     */
    private void doPrintTraceSheets() {
        if (traceSequence != null) {
            // The cast relies on SpriteSheet being a Pageable; otherwise it throws
            // ClassCastException.
            SimplePrint.getInstance().printWithDialog((Pageable) traceSequence);
        }
    }

    /**
     * The set of user-controlled buttons
     */
    private enum MyButton {
        /**
         * Print and SplitScanSheets override toString to give readable text; Save keeps its
         * constant name.
         */
        Print {

            @Override
            public String toString() {
                return "Print Trace Sheets";
            }
        },
        SplitScanSheets {

            @Override
            public String toString() {
                return "Split Scan Sheets";
            }
        },
        Save,
    }

    /**
     * File chooser configuration for scanned image pages
     */
    private static final Pattern SCAN_PAGE_PATTERN = Pattern.compile(".*-[0-9]{3}-[0-9]{3}.png");
    private static final FileFilter SCAN_PAGE_FILE_FILTER = new FileFilter() {

        @Override
        public String getDescription() {
            return "Scan Pages";
        }

        @Override
        public boolean accept(File f) {
            // Directories are accepted so the user can still browse into folders.
            if (f.isDirectory()) {
                return true;
            }
            // Only whole names ending in a dash, three digits, a dash, three digits and png are
            // shown, matching the split format parsed in doSplitScanSheets.
            return SCAN_PAGE_PATTERN.matcher(f.getName()).matches();
        }
    };

    private ScrollableImagePanel traceSheetPanel;
    private ScrollableImagePanel fillSheetPanel;
    private ScrollableImagePanel scanSheetPanel;
    private ScanAdjustmentPanel adjustmentPanel;
    private JFileChooser fileChooser;

    private SpriteSheet traceSequence;
    private SpriteSheet fillSequence;
    private SpriteSheet scanSequence;

    private File workingDir;
    private File scanDir;
    private File renderDir;

    private static final String SCAN_SUBDIR = "scans";
    private static final String RENDER_SUBDIR = "render";

    private static final int SCAN_PAGE_FRAME_DIGITS = 3;

    private static final int TRACE_CELL_PADDING = 3;

    private static final String TRACE_SUFFIX = "TR";
    private static final String FILL_SUFFIX = "FL";
    private static final String SHADOW_SUFFIX = "SH";
    private static final String SCAN_SUFFIX = "SC";
}
