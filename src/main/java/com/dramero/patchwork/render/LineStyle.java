/*
 * Holds an immutable line color, width and style name, plus shared default red and black styles of
 * width 1 with no name.
 */
package com.dramero.patchwork.render;

import java.awt.Color;

public class LineStyle {
    public LineStyle(Color color, float width, String styleName) {
        this.color = color;
        this.width = width;
        this.styleName = styleName;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public String getStyleName() {
        return styleName;
    }

    private final Color color;
    private final float width;
    private final String styleName;

    public static final LineStyle DEFAULT_RED = new LineStyle(Color.RED, 1f, null);
    public static final LineStyle DEFAULT_BLACK = new LineStyle(Color.BLACK, 1f, null);
}
