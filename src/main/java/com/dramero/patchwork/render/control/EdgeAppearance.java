/*
 * Holds how edges between polygons are drawn for the meshes picked out by match patterns. It
 * covers whether edges are rendered, the split and draw angle thresholds, and one line style per
 * edge type. DECODER builds an instance from an "edge_app" element. Each line_style child fills
 * one EdgeType slot, and match pattern children are decoded through MatchPattern.DECODER. getStyle
 * supplies a fallback style for unset types, and getMeshFilter turns the patterns into a filter
 * over mesh names.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.render.LineStyle;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Defines the appearance of edges between polygons, including
 * occluding boundaries and creases.
 *
 */
public class EdgeAppearance {

    public static String ELEMENT_NAME = "edge_app";

    public static String RENDERED_ATTR_NAME = "rendered";
    public static String SPLIT_ANGLE_ATTR_NAME = "split_angle";
    public static String DRAW_ANGLE_ATTR_NAME = "draw_angle";

    public static String LINE_STYLE_ELEMENT_NAME = "line_style";
    public static String TYPE_ATTR_NAME = "type";
    public static String COLOR_ATTR_NAME = "color";
    public static String WIDTH_ATTR_NAME = "width";
    public static String STYLE_NAME_ATTR_NAME = "style_name";

    /**
     * Matches any mesh, defines no line styles, renders edges, and uses 1.5 for both the split and
     * the draw angle.
     */
    public static EdgeAppearance DEFAULT_INSTANCE = new EdgeAppearance(Collections.<MatchPattern> singletonList(MatchPattern.MATCH_ANY),
            new EnumMap<EdgeType, LineStyle>(EdgeType.class), true, 1.5, 1.5);

    /**
     * Represents the classification of an edge.
     */
    public static enum EdgeType {

        /**
         * Occluding boundary edge.
         */
        BOUNDARY,

        /**
         * Sharp crease edge.
         */
        CREASE,

        ;
    }

    public static DocumentNodeDecoder<EdgeAppearance> DECODER = new DocumentNodeDecoder<EdgeAppearance>() {

        @Override
        public EdgeAppearance decode(Node node) {
            assert (node != null) : "Null node";

            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;

            // Keyed by edge type, so a later line_style child of the same type replaces an earlier
            // one.
            Map<EdgeType, LineStyle> styleMap = new EnumMap<EdgeType, LineStyle>(EdgeType.class);

            for (Node child : XMLUtils.getChildElements(node, LINE_STYLE_ELEMENT_NAME)) {
                Map<String, String> attributes = XMLUtils.getAttributes(child);
                // The type is upper-cased, so "boundary" and "Boundary" both give BOUNDARY; any
                // other name throws IllegalArgumentException.
                EdgeType type = EdgeType.valueOf(attributes.get(TYPE_ATTR_NAME).toUpperCase());
                Color color = ColorUtils.decodeHexString(attributes.get(COLOR_ATTR_NAME));
                // A non-numeric width throws NumberFormatException, and a missing one a
                // NullPointerException.
                float width = Float.valueOf(attributes.get(WIDTH_ATTR_NAME));

                LineStyle style = new LineStyle(color, width, attributes.get(STYLE_NAME_ATTR_NAME));

                styleMap.put(type, style);
            }

            Map<String, String> attributes = XMLUtils.getAttributes(node);
            List<MatchPattern> matchPatterns = XMLUtils.decodeChildren(node, MatchPattern.DECODER);

            // Boolean.valueOf gives false for a missing rendered attribute or any value but "true"
            // in any case. A missing or non-numeric angle makes Double.valueOf throw.
            return new EdgeAppearance(matchPatterns,
                    styleMap,
                    Boolean.valueOf(attributes.get(RENDERED_ATTR_NAME)),
                    Double.valueOf(attributes.get(SPLIT_ANGLE_ATTR_NAME)),
                    Double.valueOf(attributes.get(DRAW_ANGLE_ATTR_NAME)));
        }
    };

    /**
     * Decoded from match pattern children; toString prints this list.
     */
    private final List<MatchPattern> matchPatterns;

    /**
     * Whether to render edges.
     */
    private final boolean rendered;

    /**
     * Angle above which polygon is split at crease (when boundary is rendered).
     */
    private final double splitAngle;

    /**
     * Angle below which crease is not drawn.
     */
    private final double drawAngle;

    private final Map<EdgeType, LineStyle> styleMap;

    public boolean isRendered() {
        return this.rendered;
    }

    public double getSplitAngle() {
        return splitAngle;
    }

    public double getDrawAngle() {
        return drawAngle;
    }

    /**
     * Any type with no line_style child falls back to LineStyle.DEFAULT_BLACK. DEFAULT_INSTANCE
     * returns that fallback for every type, because its map is empty.
     */
    public LineStyle getStyle(EdgeType edgeType) {
        if (styleMap.containsKey(edgeType))
            return styleMap.get(edgeType);
        else
            return LineStyle.DEFAULT_BLACK;
    }

    /**
     * Returns a filter that can be used to match meshes against the
     * match patterns defined in the element.
     * 
     * @param substitutionTable substitution table.
     * @return filter for meshes.
     */
    public Filter<String> getMeshFilter(Map<String, String> substitutionTable) {
        // The substitution table is passed along with the patterns, and
        // MatchPattern.createMeshFilter builds the filter.
        return MatchPattern.createMeshFilter(matchPatterns, substitutionTable);
    }

    @Override
    public String toString() {
        // Prints the simple class name followed by the list's own text, for example
        // "EdgeAppearance[...]".
        return this.getClass().getSimpleName() + matchPatterns;
    }

    /**
     * Private, so instances come only from DECODER and DEFAULT_INSTANCE; the list and map are
     * stored as passed, without copying.
     */
    private EdgeAppearance(List<MatchPattern> matchPatterns, Map<EdgeType, LineStyle> styleMap,
            boolean rendered, double splitAngle, double drawAngle) {
        this.matchPatterns = matchPatterns;
        this.rendered = rendered;
        this.splitAngle = splitAngle;
        this.drawAngle = drawAngle;
        this.styleMap = styleMap;
    }

}
