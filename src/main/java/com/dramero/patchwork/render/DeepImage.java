/*
 * Pairs a color image with a depth function and a hole map, placed in a shared coordinate space by
 * a movable offset. Color and depth lookups take global coordinates and convert them to image
 * coordinates by subtracting the offset. Points outside the bounds answer 0 for color and positive
 * infinity for depth. The size is fixed from the image at construction; only the offset can
 * change.
 */
package com.dramero.patchwork.render;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class DeepImage {
    public DeepImage(BufferedImage image, DepthFunction depthFunction) {
        this.image = image;
        this.depthFunction = depthFunction;
        this.bounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        this.holeMap = new HoleMap();
    }

    public BufferedImage getImage() {
        return image;
    }

    public DepthFunction getDepthFunction() {
        return depthFunction;
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    public Point getOffset() {
        return bounds.getLocation();
    }

    public void setOffset(Point offset) {
        bounds.setLocation(offset);
    }

    /**
     * Returns the live rectangle, so changing it moves or resizes this image's bounds.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public Dimension getSize() {
        return bounds.getSize();
    }

    /**
     * With offset (10,20), global point (12,25) reads image pixel (2,5).
     */
    public int getColor(int x, int y) {
        if (!containsPoint(x, y)) return 0;
        x = toLocalX(x);
        y = toLocalY(y);
        return image.getRGB(x, y);
    }

    public double getDepth(int x, int y) {
        if (!containsPoint(x, y)) return Double.POSITIVE_INFINITY;
        x = toLocalX(x);
        y = toLocalY(y);
        return depthFunction.getDepth(x, y);
    }

    public boolean containsPoint(int x, int y) {
        return bounds.contains(x, y);
    }

    public int toLocalX(int x) {
        return x - bounds.x;
    }

    public int toLocalY(int y) {
        return y - bounds.y;
    }

    /**
     * Only the int-ARGB premultiplied type counts; other premultiplied formats report false.
     */
    public boolean isPremultiplied() {
        return image.getType() == BufferedImage.TYPE_INT_ARGB_PRE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HoleMap getHoleMap() {
        return holeMap;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + "]";
    }

    private final BufferedImage image;
    private final DepthFunction depthFunction;
    private final HoleMap holeMap;
    private final Rectangle bounds;
    private String name;
}
