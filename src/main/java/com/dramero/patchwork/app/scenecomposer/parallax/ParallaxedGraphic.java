/*
 * Renders one scene layer's animated graphic into a reusable translucent buffer, shifting and
 * scaling it as the viewing camera moves away from the layer's home camera. The constructor
 * derives the home camera, a margin-widened home viewport and the reference point, passes them to
 * the base class setters, and sizes the buffer through updateRenderBounds. Callers set the viewing
 * camera with setCurrentViewpoint and then call getCurrentImage or paintCurrentImage. Those map a
 * small square around the reference point from its home projection to its current one, and draw
 * the animator's image through that mapping. Background layers have no reference point and get no
 * parallax.
 */
package com.dramero.patchwork.app.scenecomposer.parallax;

import com.dramero.patchwork.app.scanimport.OffsetImage;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.viewer.GraphicAnimator;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * Keeps its own home camera and reference point and uses its own private projection helpers, so
 * the copies handed to the base class setters matter only to inherited methods such as
 * getTransformedImage.
 */
class ParallaxedGraphic extends ParallaxedImage {
    public ParallaxedGraphic(SceneLocationLayer layer, GraphicAnimator graphic,
            Dimension outputSize, Transform3D coordTransform) {
        this.layer = layer;
        Camera layerCamera = graphic.getViewpoint().getCamera();
        // Without a layer camera a placeholder camera is used. With a coordinate transform, a new
        // camera is built from that transform combined with the layer camera's cumulative
        // transform. Otherwise the layer camera object itself is shared.
        if(layerCamera == null) {
            homeCamera = new Camera("dummy");
        } else {
            if(coordTransform != null) {
                Transform3D transform = new Transform3D(coordTransform);
                transform.mul(layerCamera.getCumulativeTransform());
                homeCamera = new Camera("home", transform);
            } else {
                homeCamera = layerCamera;
            }
        }
        setHomeCamera(homeCamera);
        // Both the home viewport and its display size are widened by the graphic's margins region,
        // which matches getHomeViewport(true) and the bounds built in updateRenderBounds.
        Rectangle4d baseViewport = graphic.getViewpoint().getViewport();
        Rectangle4d outputBounds = new Rectangle4d(outputSize);
        Rectangle4d margins = graphic.getGraphic().getMarginsRegion();
        setHomeViewport(
                baseViewport.fromProportional(margins),
                outputBounds.fromProportional(margins).getSize());
        // A null reference point for background layers later disables parallax, depth tests and
        // reference drawing.
        refPoint =
            layer.isBackground() ? null : layer.getRefPoint();
        this.outputSize = outputSize;
        if(coordTransform != null && refPoint != null) {
            coordTransform.transform(refPoint);
        }
        setRefPoint(refPoint);
        // animator and outputSize must be assigned before updateRenderBounds, which reads the
        // margins through the animator and sizes the buffer from outputSize.
        animator = graphic;
        updateRenderBounds();
        currentCamera = getHomeCamera();     // View from home camera by default
    }

    public String getID() {
        return layer.getParentComponent().getID() + "." + layer.getID();
    }

    public void setClipToOutput(boolean clipToOutput) {
        this.clipToOutput = clipToOutput;
        updateRenderBounds();
    }

    public void setShowBoundaries(boolean showBoundaries) {
        this.showBoundaries = showBoundaries;
    }

    public void setShowRef(boolean showRef) {
        this.showRef = showRef;
    }

    /**
     * Nothing is redrawn here. The image cached by getCurrentImage(boolean) keeps its old pixels
     * until it is requested with forceUpdate true.
     */
    public void setCurrentViewpoint(Camera currentCamera, Rectangle4d viewport) {
        // Just save current camera and viewpoint.
        this.currentCamera = currentCamera;
        currentViewport = viewport;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setHazeColor(Color hazeColor) {
        this.hazeColor = hazeColor;
    }

    public Color getHazeColor() {
        return hazeColor;
    }

    /**
     * Reuses the last rendered buffer unless none exists or forceUpdate is set; the cache then
     * holds the same object as currentImage. A null result, for example when the layer is not
     * displayable, leaves the cache empty, so the next call renders again.
     */
    public BufferedImage getCurrentImage(boolean forceUpdate) {
        if(isEmpty()) {
            return null;
        }
        if(cacheImage == null || forceUpdate) {
            cacheImage = getCurrentImage();
        }
        return cacheImage;
    }

    /**
     * The buffer is cleared to transparent first because paintCurrentImage draws with Src
     * composites and would leave stale pixels wherever the image does not reach. The same object
     * is returned every time, so each call overwrites what earlier callers received.
     */
    public BufferedImage getCurrentImage() {
        if(!isDisplayable() || isEmpty()) {
            return null;
        }
        Graphics2D g2 = (Graphics2D) currentImage.getGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, currentImage.getWidth(), currentImage.getHeight());

        paintCurrentImage(g2);

        g2.dispose();
        return currentImage;
    }

    public void paintCurrentImage(Graphics2D g2) {
        if(!isDisplayable() || isEmpty()) {
            return;
        }
        AffineTransform transform;
        // Camera-tracking graphics and background layers keep their home placement. Any other
        // layer maps the unit square around its reference point from its home projection to its
        // projection through the current camera, both at render size.
        if(animator.getGraphic().tracksCamera()) {
            transform = new AffineTransform();
        } else if(refPoint == null) {
            transform = new AffineTransform();
        } else {
            Camera homeCamera = getHomeCamera();
            Rectangle4d homeViewport = getHomeViewport(true);
            Rectangle4d currentViewport = getCurrentViewport();
            Dimension renderSize = getRenderSize();
            Rectangle4d homeRect = getRefRect(homeCamera, homeViewport, renderSize, 1);
            Rectangle4d currentRect = getRefRect(currentCamera, currentViewport, renderSize, 1);
            transform = getParallaxTransform(homeRect, currentRect);
        }

        // Concatenation applies the animator offset to image pixels before the parallax mapping.
        // When clipping, the render origin is applied last to move from render space into output
        // space; an origin of (-20,-10) shifts every pixel 20 left and 10 up.
        Point offset = animator.getOffset();
        AffineTransform offsetTransform = new AffineTransform();
        offsetTransform.setToTranslation(offset.x, offset.y);
        transform.concatenate(offsetTransform);
        if(clipToOutput) {
            offsetTransform = new AffineTransform();
            offsetTransform.setToTranslation((int) renderBounds.getX(), (int) renderBounds.getY());
            offsetTransform.concatenate(transform);
            transform = offsetTransform;
        }
        g2.setComposite(alpha < 1 ? AlphaComposite.getInstance(AlphaComposite.SRC, alpha) : AlphaComposite.Src);
        g2.drawImage(animator.getImage(), transform, null);

        // Haze covers the whole buffer with SrcOver, so it tints everything drawn so far,
        // including areas the image left transparent.
        if(hazeColor != null && hazeColor.getAlpha() > 0) {
            g2.setColor(hazeColor);
            g2.setComposite(AlphaComposite.SrcOver);
            g2.fillRect(0, 0, currentImage.getWidth(), currentImage.getHeight());
        }
        // The red outline is a buffer-sized rectangle pushed through the same transform, showing
        // where the graphic lands. The gray one marks the untransformed buffer edge.
        if(showBoundaries) {
            // Draw graphic boundaries
            g2.setColor(Color.RED);
            Rectangle4d border = new Rectangle4d(0, 0, currentImage.getWidth() - 1, currentImage.getHeight() - 1);
            border = border.transform(transform);
            g2.drawRect((int) border.getX(), (int) border.getY(),
                    (int) border.getWidth(), (int) border.getHeight());
            g2.setColor(Color.GRAY);
            g2.drawRect(0, 0, currentImage.getWidth() - 1, currentImage.getHeight() - 1);
        }
        if(showRef) {
            // Draw reference point and rectangle
            drawRefPoint(g2);
            drawRefRect(g2, 2);
        }
    }

    public Dimension getCurrentImageSize() {
        return clipToOutput ? outputSize : getRenderSize();
    }

    public Rectangle4d getRenderBounds() {
        return renderBounds;
    }

    public int getXOffset() {
        // When clipping, the render origin is already folded into the draw transform, so the image
        // sits at 0,0. Otherwise callers must place it at the render origin.
        return clipToOutput ? 0
            : (int) renderBounds.getX();
    }

    public int getYOffset() {
        return clipToOutput ? 0
            : (int) renderBounds.getY();
    }

    public AlphaComposite getAlphaComposite() {
        return animator.getGraphic().getAlphaComposite();
    }

    public Point3d getRefPoint() {
        return refPoint;
    }

    public double getCameraDistance(Camera camera) {
        if(refPoint == null) {
            return Double.POSITIVE_INFINITY;
        }
        return refPoint.distance(camera.getGlobalPosition());
    }

    public double getCameraZDistance(Camera camera) {
        if(refPoint == null) {
            return Double.POSITIVE_INFINITY;
        }
        // Camera-space z is negated, so a reference point that isDisplayableFrom treats as in
        // front (negative z) yields a positive distance.
        return -camera.globalToCamera(refPoint).getZ();
    }

    public Camera getHomeCamera() {
        return homeCamera;
    }

    public Point3d getHomeCameraPosition() {
        return getHomeCamera().getGlobalPosition();
    }

    public Rectangle4d getHomeViewport(boolean includeMargins) {
        Rectangle4d baseViewport = animator.getViewpoint().getViewport();
        if(!includeMargins) {
            return baseViewport;
        }
        return baseViewport.fromProportional(getMarginsRegion());
    }

    public boolean isEmpty() {
        return animator.isEmpty();
    }

    public boolean isDisplayable() {
        return isDisplayableFrom(currentCamera);
    }

    /**
     * Both cameras must exist. Background layers always pass. Other layers need the reference
     * point at least clipDistance in front, meaning camera-space z of -1 or less: z = -3 passes
     * and z = -0.5 fails.
     */
    public boolean isDisplayableFrom(Camera camera) {
        if(getHomeCamera() == null || camera == null) {
            return false;
        }
        if(refPoint == null) {
            return true;
        }
        Point3d refCamera = camera.globalToCamera(refPoint);
        return (refCamera.z <= -clipDistance);
    }

    @Override
    protected OffsetImage getHomeImage() {
        return new OffsetImage(animator.getImage(), animator.getOffset());
    }

    @Override
    public String toString() {
        return getID();
    }

    /**
     * Takes one uniform scale from the width ratio and a translation that sends fromRect's corner
     * onto toRect's corner; heights are ignored. From (10,20) with width 4 to (30,40) with width
     * 8, the scale is 2 and the translation is (10,0), so (10,20) maps to (30,40).
     */
    private AffineTransform getParallaxTransform(Rectangle4d fromRect, Rectangle4d toRect) {
        final double scale = toRect.getWidth() / fromRect.getWidth();
        double xTrans = toRect.getX() - fromRect.getX() * scale;
        double yTrans = toRect.getY() - fromRect.getY() * scale;

        if(LOGGER.isDebugEnabled()) {
        }

        AffineTransform transform = new AffineTransform();
        transform.translate(xTrans, yTrans);
// accumulate scaling transform
        transform.scale(scale, scale);
        return transform;
    }

    /**
     * Builds a square of half-size rectSize around the reference point in camera space, at the
     * point's own depth, and projects its corners to display pixels. Returns null for background
     * layers.
     */
    private Rectangle4d getRefRect(
            Camera camera, Rectangle4d viewport, Dimension imageSize, float rectSize) {
        if(refPoint == null) {
            return null;
        }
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

    private Rectangle4d getCurrentViewport() {
        return currentViewport == null ? null :
            currentViewport.fromProportional(getMarginsRegion());
    }

    private Rectangle4d getMarginsRegion() {
        return animator.getGraphic().getMarginsRegion();
    }

    private Dimension getRenderSize() {
        return new Dimension(renderBounds.getSize());
    }

    /**
     * The home square mapped through the parallax transform lands on the current square's corner
     * and width. The outline therefore marks the reference square in the current view, labelled
     * with the ID 2 pixels above.
     */
    private void drawRefRect(Graphics2D graphics, float rectSize) {
        // Background layers have no reference point to draw
        if(refPoint == null) {
            return;
        }
        Camera homeCamera = getHomeCamera();
        Rectangle4d homeViewport = getHomeViewport(true);
        Rectangle4d currentViewport = getCurrentViewport();
        Dimension renderSize = getRenderSize();
        Rectangle4d homeRect = getRefRect(homeCamera, homeViewport, renderSize, rectSize);
        Rectangle4d currentRect = getRefRect(currentCamera, currentViewport, renderSize, rectSize);
        AffineTransform transform = getParallaxTransform(homeRect, currentRect);
        Rectangle4d refRect = homeRect.transform(transform);

        graphics.setColor(Color.RED);
        graphics.drawRect((int) refRect.getX(), (int) refRect.getY(),
                (int) refRect.getWidth(), (int) refRect.getHeight());
        graphics.drawString(getID(), (int) refRect.getX(), (int) refRect.getY() - 2);
    }

    private void drawRefPoint(Graphics2D graphics) {
        if(refPoint == null) {
            return;
        }
        graphics.setComposite(AlphaComposite.SrcOver);
        Point3d refProjected = currentCamera.globalToDisplay(
                refPoint, getCurrentViewport(), getRenderSize());
        MeshUtils.drawVertex(graphics, refProjected, Color.RED, 5, null);
    }

    /**
     * Render bounds are the output rectangle widened by the margins region. The buffer is
     * reallocated only when its needed size changes: outputSize when clipping, the render size
     * otherwise. It is created from the default screen device, which requires a non-headless
     * graphics environment.
     */
    private void updateRenderBounds() {
        Rectangle4d outputBounds = new Rectangle4d(outputSize);
        Rectangle4d newRenderBounds = outputBounds.fromProportional(getMarginsRegion());
renderBounds = newRenderBounds;
        Dimension size = clipToOutput ? outputSize : renderBounds.getSize();
        if(currentImage == null ||
                currentImage.getWidth()  != size.width ||
                currentImage.getHeight() != size.height) {
            renderBounds = newRenderBounds;
            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsConfiguration gc =
                ge.getDefaultScreenDevice().getDefaultConfiguration();
            currentImage = gc.createCompatibleImage(
                    size.width, size.height, Transparency.TRANSLUCENT);
            currentImage.setAccelerationPriority(1.0f);
        }
    }

    /**
     * Minimum camera-space depth in front of the camera that isDisplayableFrom accepts.
     */
    private final double clipDistance = 1.0d;
    private final SceneLocationLayer layer;
    private final Point3d refPoint;
    private final GraphicAnimator animator;
    private final Camera homeCamera;
    private BufferedImage currentImage;
    private BufferedImage cacheImage;
    private final Dimension outputSize;
    private Rectangle4d renderBounds;
    private Camera currentCamera;
    private Rectangle4d currentViewport;
    private float alpha = 1f;
    private Color hazeColor;
    private boolean showBoundaries;
    private boolean showRef;
    private boolean clipToOutput = true;

    private final static Logger LOGGER =
        Logger.getLogger(ParallaxedGraphic.class);
}
