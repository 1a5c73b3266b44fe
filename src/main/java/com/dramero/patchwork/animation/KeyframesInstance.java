/*
 * Refers to keyframes defined elsewhere by their ID and writes out only that reference. The
 * Decoder reads the ref_id attribute, and toAS3String fills this class's template with it instead
 * of emitting keyframes of its own.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * An XML-compatible instance of shared keyframes, referenced by ID.
 */
public class KeyframesInstance extends MultiPropertyKeyframes {
    public static String ELEMENT_NAME = "kf_instance";
    public static String REF_ID_ATTR_NAME = "ref_id";

    public static class Decoder implements DocumentNodeDecoder<KeyframesInstance> {
        public KeyframesInstance decode(Node node) {
            assert node != null : "Null node";
            if (!node.getLocalName().equals(ELEMENT_NAME)) {
                return null;
            }

            Map<String, String> properties = XMLUtils.getAttributes(node);
            return new KeyframesInstance(
                    properties.get(REF_ID_ATTR_NAME));
        }
    }

    private final String refID;

    public KeyframesInstance(String refID) {
        // The reference ID doubles as this object's own id in the base class.
        super(refID);
        this.refID = refID;
    }

    @Override
    public String toAS3String(TemplateLibrary templateLibrary) throws ParseException {
        // The template is looked up by the runtime class, so each subclass needs its own template;
        // REF_ID is set before the text is processed.
        StringTemplate template = templateLibrary.getTemplate(getClass());
        assert template != null : "Missing template: " + getClass();
        template.setParameterValue("REF_ID", refID);
        return template.getProcessedText();
    }
}
