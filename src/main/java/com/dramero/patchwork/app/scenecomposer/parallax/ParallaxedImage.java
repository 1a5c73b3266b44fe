/*
 * Maps a subclass-supplied home image, rendered for a home camera and viewport, into the view of
 * another camera. It scales and shifts the image so that a small square around a 3D reference
 * point lines up with its new projection. The home camera, viewport, display size and reference
 * point are held here and set through the constructor or setters; subclasses only supply
 * getHomeImage. getTransformedImage builds and draws the mapping, and drawRefRect outlines the
 * mapped square.
 */
package com.dramero.patchwork.app.scenecomposer.parallax;

import com.dramero.patchwork.app.scanimport.OffsetImage;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.vecmath.Point3d;

public abstract class ParallaxedImage {
    public ParallaxedImage() {
        // Placeholder home state of a default camera, the app's camera viewport, a 100 by 100
        // display and the origin as reference point, meant to be replaced through the setters.
        this(new Camera("Camera"), PatchworkComposerApp.CAMERA_VIEWPORT, new Dimension(100,100), new Point3d(0,0,0));
    }

    public ParallaxedImage(Camera homeCamera, Rectangle4d homeViewport, Dimension viewportDisplaySize, Point3d refPoint) {
        this.homeCamera = homeCamera;
        this.homeViewport = homeViewport;
        homeViewportDisplaySize = viewportDisplaySize;
        this.refPoint = refPoint;
    }

    /**
    * Maps the home image onto the destination image as seen from the given camera and viewport
    *
    * @param currentCamera Location and orientation for view
    * @param currentViewport Viewport of the view
    * @param viewportDisplaySize Size of viewport in display pixels
    * @param destination Output image and its offset
    * @param composite Composite for blending, or null for SrcOver
    * @param highQuality Whether to use quality rendering hints
    */
    public void getTransformedImage(Camera currentCamera, Rectangle4d currentViewport, Dimension viewportDisplaySize,
            OffsetImage destination, Composite composite, boolean highQuality) {
        // When the subclass has no image, nothing is drawn and the destination is left uncleared.
        OffsetImage homeImage = getHomeImage();
        if(homeImage == null || homeImage.getImage() == null) {
            return;
        }
        AffineTransform scaleTransform = getHomeScaleTransform(homeImage.getImage());
        AffineTransform offsetTransform = new AffineTransform();
        offsetTransform.setToTranslation(
                homeImage.getXOffset() - destination.getXOffset(),
                homeImage.getYOffset() - destination.getYOffset());
        Rectangle4d homeRect = getRefRect(homeCamera, homeViewport, homeViewportDisplaySize, 1);
        Rectangle4d currentRect = getRefRect(currentCamera, currentViewport, viewportDisplaySize ,1);
        AffineTransform parallaxTransform = getParallaxTransform(homeRect, currentRect);
        // fullTransform is the parallax transform object itself. After concatenation, image pixels
        // are first scaled to the home display size, then shifted by the home offset relative to
        // the destination offset, and finally moved by parallax.
        AffineTransform fullTransform = parallaxTransform;
        fullTransform.concatenate(offsetTransform);
        fullTransform.concatenate(scaleTransform);

        // Clear output image
        BufferedImage destImage = destination.getImage();
        Graphics2D g2 = (Graphics2D) destImage.getGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, destImage.getWidth(), destImage.getHeight());
        // Blend in home image with the given composite
        if(composite != null) {
            g2.setComposite(composite);
        } else {
            g2.setComposite(AlphaComposite.SrcOver);
        }
        // Quality rendering and bicubic interpolation apply only when requested; otherwise the
        // graphics defaults stay.
        if(highQuality) {
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        g2.drawImage(homeImage.getImage(), fullTransform, null);

        g2.dispose();
    }

    public void setHomeCamera(Camera homeCamera) {
        this.homeCamera = homeCamera;
    }

    public void setHomeViewport(Rectangle4d homeViewport, Dimension displaySize) {
        this.homeViewport = homeViewport;
        this.homeViewportDisplaySize = displaySize;
    }

    public void setRefPoint(Point3d refPoint) {
        this.refPoint = refPoint;
    }

    protected abstract OffsetImage getHomeImage();

    protected final void drawRefRect(Graphics2D graphics,
            Camera currentCamera, Rectangle4d currentViewport, Dimension viewportDisplaySize,
            float rectSize, String label) {
        // The home square mapped through the parallax transform lands on the current square's
        // corner and width. The red outline therefore shows where the reference square falls in
        // the current view, with the label 2 pixels above it.
        Rectangle4d homeRect = getRefRect(homeCamera, homeViewport, homeViewportDisplaySize, rectSize);
        Rectangle4d currentRect = getRefRect(currentCamera, currentViewport, viewportDisplaySize, rectSize);
        AffineTransform transform = getParallaxTransform(homeRect, currentRect);
        Rectangle4d refRect = homeRect.transform(transform);

        graphics.setColor(Color.RED);
        graphics.drawRect((int) refRect.getX(), (int) refRect.getY(),
                (int) refRect.getWidth(), (int) refRect.getHeight());
        graphics.drawString(label, (int) refRect.getX(), (int) refRect.getY() - 2);
    }

    /**
     * Stretches the home image to the home display size on each axis separately. A 200 by 100
     * image for a 400 by 100 display gets factors 2 and 1, and equal sizes give the identity.
     */
    private AffineTransform getHomeScaleTransform(BufferedImage homeImage) {
        final AffineTransform result = new AffineTransform();
        if(homeImage.getWidth() == homeViewportDisplaySize.width &&
                homeImage.getHeight() == homeViewportDisplaySize.height) {
            return result;
        }
        double xScale = (double) homeViewportDisplaySize.width / homeImage.getWidth();
        double yScale = (double) homeViewportDisplaySize.height / homeImage.getHeight();
        result.scale(xScale, yScale);
        return result;
    }

    /**
     * Sends fromRect's corner onto toRect's corner using one uniform scale taken from the widths;
     * heights are ignored. From (0,0) with width 2 to (5,5) with width 6, the scale is 3 and the
     * translation is (5,5).
     */
    private AffineTransform getParallaxTransform(Rectangle4d fromRect, Rectangle4d toRect) {
        final double scale = toRect.getWidth() / fromRect.getWidth();
        final double xTrans = toRect.getX() - fromRect.getX() * scale;
        final double yTrans = toRect.getY() - fromRect.getY() * scale;

        AffineTransform transform = new AffineTransform();
        transform.translate(xTrans, yTrans);
// accumulate scaling transform
        transform.scale(scale, scale);
        return transform;
    }

    /**
     * Projects a square of half-size rectSize around the reference point, kept at the point's
     * camera-space depth, into display pixels. Unlike the subclass version it has no null check,
     * so a reference point must be set.
     */
    private Rectangle4d getRefRect(
            Camera camera, Rectangle4d viewport, Dimension imageSize, float rectSize) {
        Point3d refCamera = camera.globalToCamera(refPoint);
        Point3d topLeft = new Point3d(
                refCamera.getX()-rectSize , refCamera.getY()+rectSize, refCamera.getZ());
        Point3d bottomRight = new Point3d(
                refCamera.getX()+rectSize , refCamera.getY()-rectSize, refCamera.getZ());
        topLeft = camera.cameraToDisplay(topLeft, viewport, imageSize);
        bottomRight = camera.cameraToDisplay(bottomRight, viewport, imageSize);
        return new Rectangle4d(topLeft.getX(), topLeft.getY(),
                bottomRight.getX() - topLeft.getX(), bottomRight.getY() - topLeft.getY());
    }

    private Camera homeCamera;
    private Rectangle4d homeViewport;
    /**
     * Display size of the home viewport; home images of any other size are rescaled to match it.
     */
    private Dimension homeViewportDisplaySize;
    private Point3d refPoint;
}
