/*
 * Lines up a scanned animation over its fill frames and lets the user nudge and lighten or darken
 * the scan. set stores both sprite sheets and resets the running alpha factor, and update
 * composites fill and scan into one image for display. It also turns on the Darker, Lighter and
 * Mask buttons only while both sheets are present. W, A, S and D shift every scan frame by one
 * pixel, and a click on the image gives the panel focus so those keys reach it. The buttons and
 * label are created in getBottomComponent, and set, update and setCumulativeAlphaScale use them,
 * so that must run before set.
 */
package com.dramero.patchwork.app.animimport;

import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.app.common.ScrollableImagePanel;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for aligning and adjusting the scan sequence over the fill sequence
 */
public class ScanAdjustmentPanel extends ScrollableImagePanel {

    /**
     * Constructor
     */
    public ScanAdjustmentPanel() {
        // Key events reach this panel only while it has focus, which onClick requests.
        addKeyListener(new KeyAdapter() {
            
            @Override
            public void keyPressed(KeyEvent e) {
                onKeyTyped(e.getKeyCode());
            };
        });
        
        getImagePanel().addMouseListener(new MouseAdapter() {
            
            @Override
            public void mouseClicked(MouseEvent e) {
                onClick(e.getPoint());
            }
        });
    }

    /**
     * Set the sequences to composite and reset the alpha scale
     */
    public void set(SpriteSheet fillSequence, SpriteSheet scanSequence) {
        this.fillSequence = fillSequence;
        this.scanSequence = scanSequence;
        // Resets only the displayed running factor; it does not change the pixels of the new scan
        // sheet.
        setCumulativeAlphaScale(1.0f);
        update();
    }

    public SpriteSheet getScanSequence() {
        return scanSequence;
    }

    /**
     * @see com.dramero.patchwork.app.common.ScrollableImagePanel#getBottomComponent()
     */
    @Override
    protected Component getBottomComponent() {
        JPanel panel = new JPanel(new FlowLayout());

        darkerButton = new JButton("Darker");
        darkerButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                scaleAlpha(1.1f);
            }
        });
        lighterButton = new JButton("Lighter");
        lighterButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                scaleAlpha(0.9f);
            }
        });
        cumulativeAlphaLabel = new JLabel(Float.toString(cumulativeAlphaScale));
        maskButton = new JButton("Mask");
        maskButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Replaces the scan sheet with a masked copy built against the fill sheet, so
                // getScanSequence afterwards returns the masked sheet, not the one passed to set.
                scanSequence = SpriteSheet.mask(scanSequence, fillSequence, Card.CARD_DIMENSION, 2);
                update();
            }
        });

        panel.add(darkerButton);
        panel.add(cumulativeAlphaLabel);
        panel.add(lighterButton);
        panel.add(maskButton);

        return panel;
    }

    /**
     * Refresh the controls and the composite image
     */
    private void update() {
        updateControlEnabling();

        if ((fillSequence == null) || (scanSequence == null)) {
            setImage(null);
        } else {
            // The two sheets are passed in list order, fill first and then scan, with the card
            // size as the frame size.
            List<SpriteSheet> toComposite = Arrays.asList(fillSequence, scanSequence);
            SpriteSheet composite = SpriteSheet.composite("composite", toComposite, Card.CARD_DIMENSION, 0);
            setImage(composite.getSheetImage());
        }
    }
    
    /**
     * Enable the controls only when both sequences are set
     */
    private void updateControlEnabling() {
        boolean enabled = (fillSequence != null) && (scanSequence != null);
        darkerButton.setEnabled(enabled);
        lighterButton.setEnabled(enabled);
        maskButton.setEnabled(enabled);
    }
    
    /**
     * @param point
     */
    protected void onClick(Point point) {
        if ((fillSequence == null) || (scanSequence == null)) {
            return;
        }
        // Focus is requested only once both sheets are loaded, so the movement keys have no effect
        // before that.
        requestFocusInWindow();
    }
    
    /**
     * Move the scan frames with the W, A, S and D keys
     */
    private void onKeyTyped(int keyCode) {
        int dx = 0;
        int dy = 0;
        // Any other key leaves dx and dy at zero, so it still rebuilds the bounds and redraws, but
        // nothing moves.
        switch (keyCode) {
        case KeyEvent.VK_W: dy = -1; break;
        case KeyEvent.VK_S: dy = 1; break;
        case KeyEvent.VK_A: dx = -1; break;
        case KeyEvent.VK_D: dx = 1; break;
        }
        offsetScanImages(dx, dy);
        update();
    }
    
    /**
     * @param dx
     * @param dy
     */
    private void offsetScanImages(int dx, int dy) {
        List<Rectangle> newBounds = new ArrayList<Rectangle>();
        // Builds new rectangles and replaces the whole bounds list, keeping width and height; for
        // example D turns a frame at (10, 20) into (11, 20).
        for (Rectangle oldBounds: scanSequence.getFrameBounds()) {
            newBounds.add(new Rectangle(oldBounds.x + dx, oldBounds.y + dy, oldBounds.width, oldBounds.height));
        }
        scanSequence.setFrameBounds(newBounds); 
    }
    
    /**
     * @param alphaScale
     */
    private void scaleAlpha(float alphaScale) {
        scaleAlpha(scanSequence.getSheetImage(), alphaScale);
        // The label shows the product of all factors applied since set, for example Darker twice
        // gives 1.1 × 1.1 = 1.21. Pixels are changed in place each time, with clamping and
        // truncation, so this product does not always match the real pixel change.
        setCumulativeAlphaScale(cumulativeAlphaScale * alphaScale);
        update();
    }
    
    /**
     * @param image
     * @param alphaScale
     */
    private void scaleAlpha(BufferedImage image, float alphaScale) {
        if (alphaScale == 1.0f) {
            return;
        }

        int width = image.getWidth();
        for (int x = 0; x < width; ++x) {
            int height = image.getHeight();
            for (int y = 0; y < height; ++y) {
                int color = image.getRGB(x, y);
                int alpha = ColorUtils.getComponent(color, ColorComponent.ALPHA);
                // Scaled alpha is cut down to a whole number and capped at 255: 200 × 1.1 gives
                // 220, 240 × 1.1 gives 264 and becomes 255, and 1 × 0.9 gives 0. So Darker then
                // Lighter does not always restore the first value.
                alpha = Math.min((int) (alphaScale * alpha), 255);
                color = ColorUtils.setComponent(color, ColorComponent.ALPHA, alpha);
                image.setRGB(x, y, color);
            }
        }
    }
    
    /**
     * @param cumulativeAlphaScale
     */
    private void setCumulativeAlphaScale(float cumulativeAlphaScale) {
        this.cumulativeAlphaScale = cumulativeAlphaScale;
        cumulativeAlphaLabel.setText(Float.toString(cumulativeAlphaScale));
    }
    
    private SpriteSheet fillSequence;
    private SpriteSheet scanSequence;
    
    private JButton darkerButton;
    private JButton lighterButton;
    private JLabel cumulativeAlphaLabel;
    private JButton maskButton;
    
    private float cumulativeAlphaScale = 1.0f;
}
