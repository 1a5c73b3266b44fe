/*
 * Stores one depth per pixel in a width-by-height grid, where positive infinity means "no depth".
 * Reads outside the grid also return infinity. setDepth tracks the smallest and largest values
 * written, and createDepthImage uses them to turn each finite depth into an opaque gray level.
 * Infinite pixels are skipped, so they stay fully transparent.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;

import java.awt.image.BufferedImage;

public class DepthMap implements DepthFunction {
    public DepthMap(int width, int height) {
        _width = width;
        _height = height;
        _data = new double[width][height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                _data[x][y] = Double.POSITIVE_INFINITY;
            }
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * There is no bounds check here. The min and max only ever widen, so overwriting a pixel never
     * shrinks them.
     */
    public void setDepth(int x, int y, double depth) {
        _data[x][y] = depth;
        if (depth > _maxDepth) _maxDepth = depth;
        if (depth < _minDepth) _minDepth = depth;
    }

    public double getDepth(int x, int y) {
        if (x < 0 || x >= _width || y < 0 || y >= _height) return Double.POSITIVE_INFINITY;
        return _data[x][y];
    }

    public double getMaxFiniteDepth() {
        return _maxDepth;
    }

    public double getMinFiniteDepth() {
        return _minDepth;
    }

    public BufferedImage createDepthImage() {
        // A new ARGB image starts all zero, so skipped pixels stay transparent black.
        BufferedImage result = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < _height; y++)
            for (int x = 0; x < _width; x++) {
                double depth = _data[x][y];
                // If infinity, skip the pixel.
                if (Double.isInfinite(depth)) continue;
                // Get the corresponding fraction between minDepth and maxDepth
                int color = 0xFF000000; // Constant alpha
                double dFraction = MathUtils.rangeFraction(depth, _maxDepth, _minDepth);
                // The fraction is scaled to the 0–255 range and clamped. The same value is then
                // written to red, green and blue, giving a gray.
                int value = ColorUtils.clampComponent((int) (255.0 * dFraction));
                // Apply color to the R,G,B components only
                for (ColorComponent component : ColorComponent.RGB_ONLY) {
                    color = ColorUtils.setComponent(color, component, value);
                }
                result.setRGB(x, y, color);
            }
        return result;
    }

    private double _minDepth = Double.POSITIVE_INFINITY;
    private double _maxDepth = Double.NEGATIVE_INFINITY;
    private final int _width, _height;
    private final double[][] _data;
}
