/*
 * Shows the render image of either an image output or one of its layers, under a label naming it
 * that turns red when the image is not known to be current. Images are fetched on the appThread
 * executor, and the results are applied on the Swing event thread, where layer images are cached
 * and each ID's current flag is recorded. Only a result whose ID still equals currentImageID is
 * drawn, so a slow load for an earlier selection does not replace the one now shown.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ImageDisplayPanel extends JPanel
{
    private final JPanel canvas;
    private final JLabel imageLabel;
    /**
     * Last loaded image per layer, null included when the load returned none; written only inside
     * invokeLater on the event thread.
     */
    private final Map<ImageOutputLayerID, BufferedImage> layerImagesByID;
    /**
     * IDs of both kinds whose latest load reported the image as current.
     */
    private final Set<Object> upToDateIDs;
    /**
     * Either an ImageOutputLayerID or an ImageOutputID, compared with equals against each finished
     * load.
     */
    private Object currentImageID;
    private Image shownImage;
    private final ExecutorService appThread;
    private final RenderControl renderControl;
    
    public ImageDisplayPanel(ExecutorService appThread, RenderControl renderControl)
    {
        super(new BorderLayout());
        
        this.appThread = appThread;
        this.renderControl = renderControl;
        layerImagesByID = new HashMap<ImageOutputLayerID, BufferedImage>();
        upToDateIDs = new HashSet<Object>();
        
        canvas = new JPanel()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Nothing is drawn until drawImage supplies an image.
                if (shownImage != null)
                    g.drawImage(shownImage, 0, 0, null);
            }
        };
        
        imageLabel = new JLabel(" ");
        imageLabel.setOpaque(true);
        imageLabel.setBackground(Color.WHITE);
        add(imageLabel, BorderLayout.NORTH);
        JScrollPane scroller = new JScrollPane(canvas); 
        scroller.setPreferredSize(new Dimension(350, 350));
        add(scroller, BorderLayout.CENTER);
    }
    
    public void showImage(ImageOutputLayerID id)
    {
        setCurrentImageID(id);
        
        BufferedImage image = layerImagesByID.get(id);
        
        if (image != null)
        {
            drawImage(image);
            // A cached layer image is shown at once, flagged red when it is not known to be
            // current, and loaded again to check it as an uncached one is.
            setUpToDate(upToDateIDs.contains(id));
            loadRenderImage(id);
        }
        else
        {
            // With no cached image, the label is shown white and the previous picture stays on the
            // canvas until the load finishes and sets both.
            loadRenderImage(id);
            setUpToDate(true);
        }
    }
    
    public void showImage(ImageOutputID id)
    {
        setCurrentImageID(id);
        // Image outputs are not cached, so the canvas is cleared before their load.
        drawImage(null);
        loadRenderImage(id);
        setUpToDate(true);
    }
    
    public void reloadImage(ImageOutputID id)
    {
        loadRenderImage(id);
    }
    
    public void reloadImage(ImageOutputLayerID id)
    {
        loadRenderImage(id);
        // The owning image output is loaded too, so its recorded current flag, and its picture if
        // it is the one shown, follow the layer's.
        loadRenderImage(id.getImageOutputID());
    }
    
    private void setCurrentImageID(Object id)
    {
        currentImageID = id;
        if (id instanceof ImageOutputLayerID)
            imageLabel.setText(((ImageOutputLayerID)id).getStringForm());
        else if (id instanceof ImageOutputID)
            imageLabel.setText(((ImageOutputID)id).getStringForm());
        else
            imageLabel.setText("");
    }
    
    private void setUpToDate(boolean upToDate)
    {
        imageLabel.setBackground(upToDate ? Color.WHITE : Color.RED);
    }
    
    private void drawImage(Image image)
    {
        shownImage = image;
        // A null preferred size hands sizing back to the layout, so the scroll area shrinks when
        // no image is shown; otherwise it scrolls over the full image size.
        canvas.setPreferredSize(image == null ? null : new Dimension(image.getWidth(null), image.getHeight(null)));
        canvas.revalidate();
        canvas.repaint();
    }
    
    private void loadRenderImage(Object id)
    {
        appThread.submit(new Runnable()
        {
            public void run()
            {
                RenderImage renderImage;
                boolean upToDate;
                try
                {
                    // Any ID that is not an ImageOutputID is cast to ImageOutputLayerID, so
                    // another type fails here with a ClassCastException, which the catch below
                    // handles.
                    if (id instanceof ImageOutputID)
                    {
                        renderImage = renderControl.getRenderImage((ImageOutputID)id, RenderControl.RenderCondition.NEVER);
                        upToDate = renderControl.isRenderImageCurrent((ImageOutputID)id);
                    }
                    else
                    {
                        renderImage = renderControl.getRenderImage((ImageOutputLayerID)id, RenderControl.RenderCondition.NEVER);
                        upToDate = renderControl.isRenderImageCurrent((ImageOutputLayerID)id);
                    }
                }
                catch (Exception e)
                {
                    // On failure nothing on screen or in the caches changes, so the label keeps
                    // its previous colour.
                    e.printStackTrace();
                    return;
                }
                
                final BufferedImage image = (renderImage == null) ? null : renderImage.getImage();
                
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A null image is cached too, so a later showImage for that layer takes
                        // the uncached branch and loads again.
                        if (id instanceof ImageOutputLayerID)
                            layerImagesByID.put((ImageOutputLayerID)id, image);
                        if (upToDate)
                            upToDateIDs.add(id);
                        else
                            upToDateIDs.remove(id);
                        // Results for IDs that are no longer selected still update the cache and
                        // flags, but they are not drawn.
                        if (id.equals(currentImageID))
                        {
                            drawImage(image);
                            setUpToDate(upToDateIDs.contains(id));
                        }
                    }
                });
            }
        });
    }
}
