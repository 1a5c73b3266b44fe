package com.dramero.patchwork.render.control;

import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Data object for image output properties
 */
public class ImageOutputProperties
{

    /** Miscellaneous static data **/
    public static String ELEMENT_NAME = "image_properties";
    public static String IMAGE_PATTERN_ATTR_NAME = "image_pattern";
    public static String LAYERS_ATTR_NAME = "layers";
    public static String SOLID_REGION_ATTR_NAME = "solid_region";
    public static String FADE_MARGIN_ATTR_NAME = "fade_margin";
    public static String RENDERED_ATTR_NAME = "rendered";
    public static String SIZE_ATTR_NAME = "size";
    public static String SUBSTITUTE_NAME = "substitute";
    public static String ORIGIN_NODE_ID_ATTR_NAME = "origin_node_id";

    public static enum SizeUnits {
        PIXELS,
        CELLS
    }

    /** Node decoder which constructs image output properties objects **/
    public static DocumentNodeDecoder<ImageOutputProperties> DECODER =
        new DocumentNodeDecoder<ImageOutputProperties>()
        {
            @Override
            public ImageOutputProperties decode(Node node)
            {
                assert node != null : "Null node";

                // Make sure we have the correct node
                if (!node.getLocalName().equals(ELEMENT_NAME))
                    return null;

                // Attributes are read by name from this map, and a missing attribute comes back as
                // null, which each step below tests for.
                Map<String, String> attributes = XMLUtils.getAttributes(node);

                // Create properties object
                ImageOutputProperties result = new ImageOutputProperties();

                // Process pattern attribute
                String patternStr = attributes.get(IMAGE_PATTERN_ATTR_NAME);

                // Pattern.compile throws PatternSyntaxException on a malformed pattern, so a bad
                // attribute stops decoding of the whole element.
                if (patternStr != null)
                    result.setImagePattern(Pattern.compile(patternStr));

                // Process layer ID's
                String layersStr = attributes.get(LAYERS_ATTR_NAME);

                if (layersStr != null)
                {
                    // Split IDs at commas
                    Set<String> layerIDs =
                        new HashSet<String>(Arrays.asList(layersStr.split(",")));
                    result.setLayerIDs(layerIDs);
                }

                // Create child match pattern objects
                result.setMatchPatterns(XMLUtils.decodeChildren(node, MatchPattern.DECODER));

                // Process rendered attribute
                if (attributes.get(RENDERED_ATTR_NAME) != null)
                    result.setRendered(Boolean.valueOf(attributes.get(RENDERED_ATTR_NAME)));

                // Process solid region attribute
                String solidRegionStr = attributes.get(SOLID_REGION_ATTR_NAME);

                // Rectangle4d parses the attribute text itself, and the field stays null when the
                // attribute is absent.
                if (solidRegionStr != null)
                    result.setSolidRegion(new Rectangle4d(solidRegionStr));

                // Process fade margin attribute
                String fadeMarginStr = attributes.get(FADE_MARGIN_ATTR_NAME);

                if (fadeMarginStr != null)
                    result.setFadeMargin(new Rectangle4d(fadeMarginStr));

                // Process size attribute
                String sizeStr = attributes.get(SIZE_ATTR_NAME);

                if (sizeStr != null)
                {
                    String[] sizeParts = sizeStr.split(":");
                    // The size attribute has the form "units:dimension", with the units first. The
                    // units name is upper-cased before lookup, so "cells" and "CELLS" both work.
                    // Any other name makes SizeUnits.valueOf throw IllegalArgumentException.
                    assert sizeParts.length == 2 : "Wrong number of parts for " + SIZE_ATTR_NAME;
                    result.setSize(StringUtils.decodeDimension(sizeParts[1]),
                                   SizeUnits.valueOf(sizeParts[0].toUpperCase()));
                }

                // Process background
                result.setBackground(
                    CollectionUtils.first(XMLUtils.decodeChildren(node, Background.DECODER)));

                // Process fill appearances
                result.setFillAppearances(XMLUtils.decodeChildren(node, FillAppearance.DECODER));

                // Process edge appearances
                result.setEdgeAppearances(XMLUtils.decodeChildren(node, EdgeAppearance.DECODER));

                // Process substitution
                result.setSubstituted(Boolean.valueOf(attributes.get(SUBSTITUTE_NAME)));

                // Process origin node id string, if any
                result.setOriginNodeID(attributes.get(ORIGIN_NODE_ID_ATTR_NAME));

                // All done
                return result;
            }
        };

    /** Image pattern **/
    private Pattern imagePattern;

    /** Indicates whether image should be rendered **/
    private boolean isRendered = true;

    /** Image size **/
    private Dimension size;
    /**
     * This gives the units of size: PIXELS means size is used as-is, and CELLS means it is
     * multiplied by Card.CARD_SIZE.
     */
    private SizeUnits sizeUnits;

    /** Solid region for image **/
    private Rectangle4d solidRegion;

    /** Fade margin for image **/
    private Rectangle4d fadeMargin;

    /** List of patterns used to match meshes to image **/
    private final List<MatchPattern> matchPatterns =
        new ArrayList<MatchPattern>();

    /** Layer IDs **/
    private Set<String> layerIDs = null;

    /** Background element for image **/
    private Background background = null;

    /** List of customized fill appearances for specific mesh IDs **/
    private List<FillAppearance> fillAppearances;

    /** List of customized edge appearances for specific mesh IDs **/
    private List<EdgeAppearance> edgeAppearances;

    /** Indicates if image should be substituted **/
    private boolean substituted;

    /** Origin node ID **/
    private String originNodeId;

    /** Creates an empty properties object **/
    public ImageOutputProperties()
    {
        imagePattern = null;
        solidRegion = null;
        fadeMargin = null;
        size = null;
        // PIXELS is the default units, but setSize always sets both values together. The default
        // is therefore seen only through getSizeUnits when no size was given.
        sizeUnits = SizeUnits.PIXELS;
    }

    /** Checks if the image matches this pattern **/
    public boolean matches(ImageOutput imageOutput)
    {
        // Check for unspecified pattern
        if (imagePattern == null)
            return false;

        // Match the image ID against the pattern
        return imagePattern.matcher(imageOutput.getID()).matches();
    }

    /** Gets the layer IDs **/
    public Set<String> getLayerIDs()
    {
        // This is null when the element had no layers attribute, which callers may need to tell
        // apart from an empty set.
        return layerIDs;
    }

    /** Gets the mesh match patterns **/
    public List<MatchPattern> getMatchPatterns()
    {
        // This is the live internal list, so changes made by a caller show up in later mesh
        // filters.
        return matchPatterns;
    }

    /** Gets the image size in pixels **/
    public Dimension getSizeInPixels()
    {
        // With no size set, the result is one card's dimension whatever the units are.
        // Card.CARD_DIMENSION is returned as the shared instance.
        if (size == null)
            return Card.CARD_DIMENSION;

        // Check for cell units
        if (sizeUnits == SizeUnits.CELLS)
            return new Dimension(size.width * Card.CARD_SIZE, size.height * Card.CARD_SIZE);

        // This returns the stored Dimension itself rather than a copy. Since Dimension is mutable,
        // a caller that changes it also changes this object.
        return size;
    }

    /** Gets the units of size **/
    public SizeUnits getSizeUnits()
    {
        return sizeUnits;
    }

    /** Creates a mesh filter from the match patterns **/
    public Filter<String> getMeshFilter(Map<String, String> substitutionTable)
    {
        // The filter is rebuilt on every call from the current patterns and the given substitution
        // table.
        return MatchPattern.createMeshFilter(matchPatterns, substitutionTable);
    }

    /** Gets the background element **/
    public Background getBackground()
    {
        return background;
    }

    /** Gets the solid region for this image **/
    public Rectangle4d getSolidRegion()
    {
        return solidRegion;
    }

    /** Gets the fade margin for this image **/
    public Rectangle4d getFadeMargin()
    {
        return fadeMargin;
    }

    /** Gets the indicator for whether or not to render the image **/
    public boolean isRendered()
    {
        return isRendered;
    }

    /** Gets the list of fill appearance objects **/
    public List<FillAppearance> getFillAppearances()
    {
        // The field is null until the decoder sets it. An empty list is returned instead so
        // callers can always iterate.
        if (fillAppearances == null)
            return Collections.emptyList();

        return fillAppearances;
    }

    /** Gets the list of edge appearance objects **/
    public List<EdgeAppearance> getEdgeAppearances()
    {
        if (edgeAppearances == null)
            return Collections.emptyList();

        return edgeAppearances;
    }

    /** Indicates if this image is substituted **/
    public boolean isSubstituted()
    {
        return substituted;
    }

    /** Gets the origin node id **/
    public String getOriginNodeID()
    {
        return originNodeId;
    }

    /** Sets the pattern **/
    private void setImagePattern(Pattern imagePattern)
    {
        this.imagePattern = imagePattern;
    }

    /** Sets the solid region **/
    private void setSolidRegion(Rectangle4d solidRegion)
    {
        this.solidRegion = solidRegion;
    }

    /** Sets the fade margin **/
    private void setFadeMargin(Rectangle4d fadeMargin)
    {
        this.fadeMargin = fadeMargin;
    }

    /** Sets the size **/
    private void setSize(Dimension size, SizeUnits units)
    {
        this.size = size;
        this.sizeUnits = units;
    }

    /** Sets the rendered indicator **/
    private void setRendered(boolean isRendered)
    {
        this.isRendered = isRendered;
    }

    /** Sets the background **/
    private void setBackground(Background background)
    {
        this.background = background;
    }

    /** Sets the match patterns **/
    private void setMatchPatterns(List<MatchPattern> matchPatterns)
    {
        // The list field is final, so its contents are replaced in place. Clearing first ensures a
        // second call replaces the entries instead of appending to them.
        this.matchPatterns.clear();

        // A null list leaves the patterns empty rather than null, so getMatchPatterns never
        // returns null.
        if (matchPatterns != null)
            this.matchPatterns.addAll(matchPatterns);
    }

    /** Sets the layer IDs **/
    private void setLayerIDs(Set<String> layerIDs)
    {
        this.layerIDs = layerIDs;
    }

    /** Sets the fill appearances **/
    private void setFillAppearances(List<FillAppearance> fillAppearances)
    {
        this.fillAppearances = fillAppearances;
    }

    /** Sets the edge appearances **/
    private void setEdgeAppearances(List<EdgeAppearance> edgeAppearances)
    {
        this.edgeAppearances = edgeAppearances;
    }

    /** Sets the substituted state **/
    private void setSubstituted(boolean substituted)
    {
        this.substituted = substituted;
    }

    /** Sets the origin node id **/
    private void setOriginNodeID(String originMeshId)
    {
        this.originNodeId = originMeshId;
    }
}
