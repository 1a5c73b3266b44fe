/*
 * Prints one page per image. Each image is drawn at full strength in a top band, then again below
 * in a square cell as a faded grayscale trace, scaled against a grid of twice
 * PatchworkProject.CARD_SIZE. The printing system calls print with rising page indexes, and print
 * returns NO_SUCH_PAGE once the index reaches the list size. A gray frame outlines the trace cell.
 * Two blue crosses mark the cell's left and right edges on the line where the top band ends.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

public class TraceImagePrintable implements Printable
{
    public static float CELL_MARGIN = 0.02f;
    
    /**
     * Holds one image per page, looked up by pageIndex.
     */
    private final List<BufferedImage> pages;
    /**
     * Multiplier for each pixel's alpha in the trace; for example, 0.5 halves opacity.
     */
    private final float traceAlpha;
    
    public TraceImagePrintable (List<BufferedImage> graphics, float traceAlpha)
    {
        this.pages = graphics;
        this.traceAlpha = traceAlpha;
    }
    
    @Override
    public int print (Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
    {
        if (pageIndex >= pages.size ()) return Printable.NO_SUCH_PAGE;

        final Graphics2D g2d = (Graphics2D) graphics;
        // Moves the origin to the printable area, so all later coordinates are relative to it.
        g2d.translate (pageFormat.getImageableX (), pageFormat.getImageableY ());

        final Dimension pageDimension = new Dimension ((int) pageFormat.getImageableWidth (), (int) pageFormat.getImageableHeight ());

        // The bottom section is a square as wide as the page (as tall as the page when the page is
        // wider than it is high), and the top takes what height is left.
        final int bottomSectionSize = Math.min (pageDimension.width, pageDimension.height);
        final int topSectionHeight = pageDimension.height - bottomSectionSize;
        // Margin is 2% of the bottom square's side, e.g. 500 units gives 10.
        final int margin = (int) (CELL_MARGIN * bottomSectionSize);
        
        final Rectangle topCellRect = new Rectangle (margin, margin, pageDimension.width - margin*2, topSectionHeight - margin*2);
        final Rectangle bottomCellRect = new Rectangle (margin, topSectionHeight + margin, bottomSectionSize - margin*2, bottomSectionSize - margin*2);
        
        final BufferedImage image = pages.get (pageIndex);
        final int gridSize = PatchworkProject.CARD_SIZE*2;
        
        // Scales to the top cell's height and keeps the aspect ratio. For example, a 400x200 image
        // in a cell 100 units tall becomes 200x100.
        final Dimension topImageSize = new Dimension ((int)(topCellRect.height * ((float) image.getWidth () / image.getHeight ())), topCellRect.height); 
        // Gives the image's share of the grid. An image as wide as the grid fills the bottom
        // cell's width, and one half as wide fills half of it.
        final float imageWidthProp = (float) image.getWidth () / gridSize;
        final float imageHeightProp = (float) image.getHeight () / gridSize;
        final Dimension bottomImageSize = new Dimension ((int)(imageWidthProp * bottomCellRect.width), (int)(imageHeightProp * bottomCellRect.height)); 
        
        // When the top band is no taller than its two margins, as on square or landscape pages, no
        // top image is made or drawn.
        final BufferedImage topImage = topCellRect.height > 0 ? ImageUtils.scale (image, topImageSize.width, topImageSize.height) : null;
        final BufferedImage bottomImage = ImageUtils.scale (image, bottomImageSize.width, bottomImageSize.height);
        
        fade (bottomImage, this.traceAlpha);
        
        if (topImage != null) graphics.drawImage (topImage, topCellRect.x, topCellRect.y, null);
        graphics.drawImage (bottomImage, bottomCellRect.x, bottomCellRect.y, null);
        graphics.setColor (Color.GRAY);
        // The frame sits 2 units outside the cell on each side.
        graphics.drawRect (bottomCellRect.x - 2, bottomCellRect.y - 2, bottomCellRect.width + 4, bottomCellRect.height + 4);
        
        graphics.setColor (Color.BLUE);
        // Crosses of radius 5 sit on the boundary between the two sections, above the trace cell's
        // left and right edges.
        drawCross (graphics, new Point (bottomCellRect.x, topSectionHeight), 5);
        drawCross (graphics, new Point (bottomCellRect.x + bottomCellRect.width, topSectionHeight), 5);
        
        return Printable.PAGE_EXISTS;
    }
    
    private void drawCross (Graphics graphics, Point center, int radius)
    {
        graphics.drawLine (center.x - radius, center.y, center.x + radius, center.y);
        graphics.drawLine (center.x, center.y - radius, center.x, center.y + radius);
    }
    
    /**
     * Rewrites the image in place. Each pixel becomes a gray of its own intensity, with its alpha
     * multiplied by mult and truncated; for example, alpha 255 at 0.3 gives 76.
     */
    private void fade (BufferedImage image, float mult)
    {
        final int width = image.getWidth ();
        int height;
        int x, y;
        int color, alpha, tone;
        
        for (x = 0; x < width; ++x)
        {
            height = image.getHeight ();
            for (y = 0; y < height; ++y)
            {
                color = image.getRGB (x, y);
                alpha = ColorUtils.getComponent (color, ColorComponent.ALPHA);
                tone = ColorUtils.getIntensity (color);
                color = ColorUtils.toIntARGB ((int)(mult * alpha), tone, tone, tone);
                image.setRGB (x, y, color);
            }
        }
    }
}
