/*
 * Draws a blurred drop shadow for a card, offset down and right by the current height. Shadow
 * images are cached per whole height from 1 to maxHeight, built on first use or all at once when
 * pregenerate is set. A fractional height is painted by blending the images for the whole heights
 * just below and above it.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scanimport.ImagePanel;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class CardShadow
{
    public CardShadow(CardViewer viewer, int maxHeight, boolean pregenerate)
    {
        this.cardViewer = viewer;
        this.maxHeight = maxHeight;
        this.shadowImages = new BufferedImage[maxHeight];
        if(pregenerate)
            for(int i = 1; i <= maxHeight; i++)
                getImageForHeight(i);
    }

    public float getHeight() { return height; }
    public int getMaxHeight() { return maxHeight; }

    /**
     * Clamping to 0..maxHeight keeps the floor and ceiling of the height inside the cache range
     * that paint uses.
     */
    public void setHeight(float height) { this.height = MathUtils.clamp(height, 0.0f, maxHeight); }

    public void paint(Graphics2D g2, int cardX, int cardY)
    {
        // Height 0 draws nothing, which also keeps getImageForHeight from being asked for height
        // 0.
        if(this.height <= 0)
            return;

        Composite composite = g2.getComposite();
        float alpha = (float)MathUtils.rangeFraction(this.height, maxHeight * 2, 0.0);
        int floorHeight = (int)Math.floor(this.height);
        int ceilHeight = (int)Math.ceil(this.height);
        // subFraction weights the ceiling image and 1 - subFraction weights the floor image, both
        // scaled by alpha.
        float subFraction = (float)MathUtils.rangeFraction(this.height, floorHeight, ceilHeight);

        Point position = new Point((int)(cardX + this.height), (int)(cardY + this.height));

        if(floorHeight > 0)
        {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * (1.0f - subFraction)));
            // The shadow image is padded by the blur radius, so subtracting the radius lines up
            // its card area with the offset position. At height 5 the offset is 5 and the radius
            // is 7, so the image lands 2 pixels up and left of the card.
            g2.drawImage(getImageForHeight(floorHeight), position.x - getBlurRadius(floorHeight), position.y - getBlurRadius(floorHeight), null);
        }
        if(ceilHeight != floorHeight)
        {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * subFraction));
            g2.drawImage(getImageForHeight(ceilHeight), position.x - getBlurRadius(ceilHeight), position.y - getBlurRadius(ceilHeight), null);
        }

        // Restores the caller's composite so that later drawing does not inherit the shadow alpha.
        g2.setComposite(composite);
    }

    private BufferedImage getImageForHeight(int height)
    {
        // Slot i holds the image for height i + 1.
        int cacheIndex = MathUtils.clamp(height, 1, maxHeight) - 1;
        if(shadowImages[cacheIndex] == null)
        {
            shadowImages[cacheIndex] = generateShadow(getBlurRadius(height));
        }
        return shadowImages[cacheIndex];
    }

    /**
     * Blur radius is 1.4 times the height, truncated: height 5 gives radius 7. The shadow image
     * is padded by it on every side.
     */
    private static int getBlurRadius(int height)
    {
        return (int)((double)height * 1.4);
    }

    private BufferedImage generateShadow(int radius)
    {
        ImagePanel imagePanel = this.cardViewer == null ? null : this.cardViewer.getImagePanel();
        Dimension size = imagePanel == null ? PatchworkProject.CARD_DIMENSION
                : new Dimension(imagePanel.getWidth(), imagePanel.getHeight());

        // The canvas is padded by radius on each side so the blur can spread past the card edge.
        BufferedImage result = new BufferedImage(size.width + 2 * radius, size.height + 2 * radius, BufferedImage.TYPE_INT_ARGB_PRE);

        Graphics2D g2 = result.createGraphics();

        g2.translate(radius, radius);
        if(imagePanel == null)
        {
            g2.setComposite(AlphaComposite.SrcOver);
            g2.fillRect(0, 0, size.width, size.height);
        }
        else
            imagePanel.paint(g2);

        g2.setColor(Color.BLACK);
        // SrcAtop paints black only over pixels already drawn and keeps their alpha, which turns
        // the card image into a black silhouette.
        g2.setComposite(AlphaComposite.SrcAtop);
        g2.fillRect(0, 0, size.width, size.height);

        g2.dispose();

        result = ImageUtils.quickBlur(result, radius, radius, 1);

        return result;
    }

    private final CardViewer cardViewer;
    private float height = 0;
    private final int maxHeight;
    private final BufferedImage[] shadowImages;
}
