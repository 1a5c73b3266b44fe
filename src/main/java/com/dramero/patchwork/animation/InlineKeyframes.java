/*
 * Holds keyframes written directly inside an XML element: the Decoder reads the id attribute and
 * decodes each child with PropertyKeyframes.DECODER, and the constructor registers every decoded
 * set under its own property name.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A definition of MultiPropertyKeyframes which is specified inline with an application description.
 */
public class InlineKeyframes extends MultiPropertyKeyframes {
    public static String ELEMENT_NAME = "inline_keyframes";
    public static String ID_ATTR_NAME = "id";

    public static class Decoder implements DocumentNodeDecoder<InlineKeyframes> {
        public InlineKeyframes decode(Node n) {
            assert n != null : "Null node";
            if (!n.getLocalName().equals(ELEMENT_NAME)) {
                return null;
            }

            Map<String, String> properties = XMLUtils.getAttributes(n);
            return new InlineKeyframes(
                    properties.get(ID_ATTR_NAME),
                    XMLUtils.decodeChildren(n, PropertyKeyframes.DECODER));
        }
    }

    /**
     * If two definitions share a property name, each is passed to setKeyframes in list order, so
     * the later one is passed last.
     */
    public InlineKeyframes(String id, List<PropertyKeyframes> keyframeDefinitions) {
        super(id);
        for (PropertyKeyframes keyframes : keyframeDefinitions) {
            setKeyframes(keyframes.getPropertyName(), keyframes);
        }
    }
}
