/*
 * Decodes a "filter" XML element into an image filter paired with the properties read from the
 * element's name/value children, and applies that pair to images. The DECODER finds the filter
 * through KnownImageFilter by the upper-cased name attribute, and apply passes each input image
 * and the stored properties to the filter.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Represents an image filtering operation to be applied to a camera image.
 *
 */
public class AppearanceFilter {

    public static String ELEMENT_NAME = "filter";

    public static String FILTER_ATTR_NAME = "name";

    public static DocumentNodeDecoder<AppearanceFilter> DECODER = new DocumentNodeDecoder<AppearanceFilter>() {

        @Override
        public AppearanceFilter decode(Node node) {
            assert (node != null) : "Null node";

            // An element with any other local name decodes to null rather than raising an error.
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;

            // Extract the filter name.
            Map<String, String> attributes = XMLUtils.getAttributes(node);

            // The name is upper-cased first, so it matches in any case; an unknown name makes
            // valueOf throw IllegalArgumentException, and a missing name attribute fails with a
            // NullPointerException at toUpperCase.
            KnownImageFilter knownFilter = KnownImageFilter.valueOf(
                    attributes.get(FILTER_ATTR_NAME).toUpperCase());

            ImageFilter imageFilter = knownFilter.getInstance();

            // When the known filter has no instance, the whole element decodes to null.
            if (imageFilter != null)
                return new AppearanceFilter(imageFilter, XMLUtils.childrenAsProperties(node, "name", "value"));
            else
                return null;
        }

    };

    private final ImageFilter filter;
    private final Properties properties;

    public AppearanceFilter(KnownImageFilter knownFilter) {
        // Built this way, the filter runs with an empty property set.
        this(knownFilter.getInstance(), new Properties());
    }

    public AppearanceFilter(ImageFilter filter, Properties properties) {
        this.filter = filter;
        this.properties = properties;
    }

    public BufferedImage apply(BufferedImage input) {
        return filter.apply(input, properties);
    }

}
