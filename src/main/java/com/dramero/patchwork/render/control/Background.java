package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Represents the background image to be used.
 *
 */
public class Background {

    public static final String ELEMENT_NAME = "background";

    public static final String FILENAME_ATTR_NAME = "filename";
    public static final String SCALE_MODE_ATTR_NAME = "scale_mode";

    // TODO: does this really belong here, or should it be in the OpenGLRenderer?
    public enum ScaleMode {

        /**
         * Do not scale the image.
         */
        NONE,

        /**
         * Scale image so it fits inside the rendering camera.
         */
        FIT_CAMERA, // better name?

        /**
         * Scale image to fill the image to be rendered.
         */
        FIT_IMAGE,

        ;
    }

    /**
     * Document decoder for {@link Background} elements.
     */
    public static DocumentNodeDecoder<Background> DECODER = new DocumentNodeDecoder<Background>() {

        @Override
        public Background decode(Node node) {
            assert (node != null) : "Null node";

            // A different element gives null, which lets callers try other decoders on the same
            // node.
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;

            Map<String, String> attributes = XMLUtils.getAttributes(node);

            // scale_mode is required and matched case-insensitively. If it is missing, toUpperCase
            // throws NullPointerException. A missing filename is passed on as null.
            return new Background(attributes.get(FILENAME_ATTR_NAME),
                    ScaleMode.valueOf(attributes.get(SCALE_MODE_ATTR_NAME).toUpperCase()));
        }

    };

    private final String filename;
    private final ScaleMode scaleMode;

    public Background(String filename, ScaleMode scaleMode) {
        this.filename = filename;
        this.scaleMode = scaleMode;
        // TODO: add in some rendering parameters?
    }

    public String getFilename() {
        return this.filename;
    }

    public ScaleMode getScaleMode() {
        return this.scaleMode;
    }
}
