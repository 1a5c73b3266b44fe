/*
 * Stores a hole value from 0 to 1 for each pixel of a rectangular region that grows on demand.
 * Pixels outside the region read as the default 1. Values sit in a flat row-major float array
 * indexed relative to the region's corner, and every write is clamped to 0..1. A map can be loaded
 * from an image's alpha, multiplied into another map, or applied to an image by scaling each
 * pixel's alpha. A value of 0 clears the pixel and 1 leaves it untouched.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;

public class HoleMap {
    /**
     * Caps the region's width and height, but it is checked only by the assertions in mapRegion.
     */
    public static int MAX_SIZE = 4000;

    public HoleMap() {}

    public HoleMap(BufferedImage source, int xOffset, int yOffset, boolean invert) {
        setFrom(source, xOffset, yOffset, invert);
    }

    public boolean isEmpty() {
        return (mappedRegion == null);
    }

    /**
     * mapRegion keeps any earlier region and its data, so loading merges into an existing map
     * rather than replacing it.
     */
    public void setFrom(BufferedImage source, int xOffset, int yOffset, boolean invert) {
        mapRegion(new Rectangle(xOffset, yOffset, source.getWidth(), source.getHeight()));
        for (int x = 0; x < source.getWidth(); x++)
            for (int y = 0; y < source.getHeight(); y++) {
                int intVal = ColorUtils.getComponent(source.getRGB(x, y), ColorComponent.ALPHA);
                float floatVal = intVal / 255f;
                // When inverted, an opaque source pixel becomes hole value 0 instead of 1.
                if (invert) floatVal = 1f - floatVal;
                setHoleValue(mapData, mappedRegion, x + xOffset, y + yOffset, floatVal);
            }
    }

    public float getHoleValue(int x, int y) {
        if (mappedRegion == null || !mappedRegion.contains(x, y)) return defaultValue;
        return getHoleValue(mapData, mappedRegion, x, y);
    }

    /**
     * Growth happens one pixel at a time. For example, with region (0,0,2,2), setting (5,0) unions
     * the region to (0,0,6,2), then reallocates and copies the whole array.
     */
    public void setHoleValue(int x, int y, float value) {
        // Don't do anything if assigning the default value to an unmapped pixel:
        if (value == defaultValue && (mappedRegion == null || !mappedRegion.contains(x, y))) return;
        // If pixel is not in map, expand region to include it:
        if (mappedRegion == null || !mappedRegion.contains(x, y)) mapRegion(new Rectangle(x, y, 1, 1));
        setHoleValue(mapData, mappedRegion, x, y, value);
    }

    public void mapRegion(Rectangle region) {
        // If already contains given region, do nothing:
        if (mappedRegion != null && mappedRegion.contains(region)) return;
        // Create region to fit previous region and given region:
        Rectangle newRegion = (mappedRegion == null ? region : mappedRegion.createUnion(region).getBounds());
        // These are assertions only; with assertions disabled, an oversized union is still
        // allocated.
        assert newRegion.width <= MAX_SIZE : "Maximum width exceeded" + newRegion.width;
        assert newRegion.height <= MAX_SIZE : "Maximum height exceeded" + newRegion.height;
        // Create data map with new bounds:
        float[] newData = new float[newRegion.width * newRegion.height];
        Arrays.fill(newData, defaultValue);
        // If there is data in previous region, copy to new data:
        if (mappedRegion != null && mapData != null) {
            for (int x = mappedRegion.x, n = (mappedRegion.x + mappedRegion.width); x < n; x++)
                for (int y = mappedRegion.y, m = (mappedRegion.y + mappedRegion.height); y < m; y++) {
                    // Each value is copied by its global coordinates, which are translated through
                    // the old and new regions separately.
                    setHoleValue(newData, newRegion, x, y, getHoleValue(mapData, mappedRegion, x, y));
                }
        }
        // Replace region and data map:
        mappedRegion = newRegion;
        mapData = newData;
    }

    public void prepareToAccept(HoleMap other) {
        if (other.mappedRegion != null) mapRegion(other.mappedRegion);
    }

    public void applyTo(BufferedImage destination, int xOffset, int yOffset) {
        if (mappedRegion == null) return;
        // Walks the destination pixels and adds the offsets to map each one to map coordinates.
        // Pixels outside the region read 1 and are left alone.
        for (int x = 0; x < destination.getWidth(); x++)
            for (int y = 0; y < destination.getHeight(); y++) {
                applyTo(destination, xOffset, yOffset, x + xOffset, y + yOffset);
            }
    }

    /**
     * Only alpha changes; the RGB stays as it was. For example, alpha 200 under hole value 0.5
     * becomes 100.
     */
    public void applyTo(BufferedImage destination, int xOffset, int yOffset, int x, int y) {
        float holeValue = getHoleValue(x, y);
        if (holeValue == 1) return;
        // Determine destination pixel:
        int xDest = x - xOffset;
        int yDest = y - yOffset;
        int destColor = destination.getRGB(xDest, yDest);
        int newAlpha;
        if (holeValue == 0) newAlpha = 0; // Quick case
        else {
            // Map alpha to hole value:
            int alpha = ColorUtils.getComponent(destColor, ColorComponent.ALPHA);
            newAlpha = (int) (alpha * holeValue);
        }
        // Replace alpha and color:
        destColor = ColorUtils.setComponent(destColor, ColorComponent.ALPHA, newAlpha);
        destination.setRGB(xDest, yDest, destColor);
    }

    public void applyTo(HoleMap destination) {
        if (mappedRegion == null) return;
        // Grows the destination once to cover this region, so the per-pixel writes below never
        // trigger repeated reallocation.
        destination.prepareToAccept(this);
        for (int x = 0; x < mappedRegion.width; x++)
            for (int y = 0; y < mappedRegion.height; y++) {
                applyTo(destination, x + mappedRegion.x, y + mappedRegion.y);
            }
    }

    public void applyTo(HoleMap destination, int x, int y) {
        float holeValue = getHoleValue(x, y);
        // A value of 1 is skipped because multiplying by it changes nothing.
        if (holeValue == defaultValue) return;
        // A value of 0 forces a full hole; any other value multiplies the existing one, so 0.5
        // over 0.4 gives 0.2.
        if (holeValue == 0) destination.setHoleValue(x, y, 0f);
        else {
            // Apply the new hole value over the old one:
            destination.setHoleValue(x, y, (holeValue * destination.getHoleValue(x, y)));
        }
    }

    /**
     * Returns null when nothing is mapped. Each value becomes the gray level and the alpha
     * together, so 0 is transparent and 1 is opaque white.
     */
    public BufferedImage createHoleImage() {
        if (mappedRegion == null) return null;
        BufferedImage result = new BufferedImage(mappedRegion.width, mappedRegion.height, BufferedImage.TYPE_INT_ARGB);
        ImageUtils.fill(result, Color.WHITE);
        for (int y = 0; y < mappedRegion.height; y++) {
            for (int x = 0; x < mappedRegion.width; x++) {
                // Set pixel to hole value together with alpha:
                float value = mapData[(y * mappedRegion.width) + x];
                Color color = new Color(value, value, value, value);
                result.setRGB(x, y, ColorUtils.toIntARGB(color));
            }
        }
        return result;
    }

    /**
     * There is no bounds check, so callers must make sure the point lies inside mapRegion.
     */
    private void setHoleValue(float[] data, Rectangle mapRegion, int x, int y, float value) {
        int xMap = x - mapRegion.x;
        int yMap = y - mapRegion.y;
        int index = (yMap * mapRegion.width) + xMap;
        data[index] = MathUtils.clamp(value, 0f, 1f);
    }

    private float getHoleValue(float[] data, Rectangle mapRegion, int x, int y) {
        int xMap = x - mapRegion.x;
        int yMap = y - mapRegion.y;
        int index = (yMap * mapRegion.width) + xMap;
        return data[index];
    }

    private Rectangle mappedRegion;
    private float[] mapData;
    /**
     * Value for unmapped pixels; 1 means no hole.
     */
    final float defaultValue = 1f;
}
