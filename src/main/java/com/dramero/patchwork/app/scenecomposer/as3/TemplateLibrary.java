/*
 * Loads named StringTemplates from an XML document, read either by GeneratorResourceIO or from a
 * File, and serves them by id. Class-based lookups build the id from the simple class name plus an
 * optional ".name" suffix. Template elements may nest, and a nested template is attached to its
 * parent as a subtemplate only when its id is one of the parent's parameter names.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import com.dramero.patchwork.generate.GeneratorResourceIO;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TemplateLibrary {
    public static String TEMPLATE_ELEMENT_NAME = "template";
    public static String TEMPLATE_ID_ATTR_NAME = "id";

    /**
     * Holds only top-level templates; when ids repeat, a later one replaces an earlier one. Nested
     * templates are reachable only through their parent.
     */
    private final Map<String, StringTemplate> templatesByID = new HashMap<String, StringTemplate>();

    public TemplateLibrary(String filename) throws IOException, ParserConfigurationException, SAXException {
        Document document = GeneratorResourceIO.getInstance().getXMLDocument(filename);
        List<StringTemplate> templates = XMLUtils.decodeChildren(document.getDocumentElement(), TEMPLATE_DECODER);
        for(StringTemplate template : templates) {
            templatesByID.put(template.getId(), template);
        }
    }

    public TemplateLibrary(File file) throws IOException, ParserConfigurationException, SAXException {
        Document document = XMLUtils.getXMLDocument(file, true);
        List<StringTemplate> templates = XMLUtils.decodeChildren(document.getDocumentElement(), TEMPLATE_DECODER);
        for(StringTemplate template : templates) {
            templatesByID.put(template.getId(), template);
        }
    }

    public StringTemplate getTemplate(String id) {
        return templatesByID.get(id);
    }

    public StringTemplate getTemplate(Class<?> clazz) {
        return getTemplate(clazz, null);
    }

    /**
     * For example, (Card.class, "RESOURCE") looks up "Card.RESOURCE" and a null name looks up
     * "Card"; an unknown id returns null.
     */
    public StringTemplate getTemplate(Class<?> clazz, String name) {
        String id = clazz.getSimpleName();
        if(name != null) {
            id += "." + name;
        }
        return templatesByID.get(id);
    }

    private static DocumentNodeDecoder<StringTemplate> TEMPLATE_DECODER = new DocumentNodeDecoder<StringTemplate>() {
        @Override
        public StringTemplate decode(Node node) {
            assert node != null : "Null node";
            // Elements other than "template" decode to null.
            if(!node.getLocalName().equals(TEMPLATE_ELEMENT_NAME)) {
                return null;
            }
            String id = XMLUtils.getAttribute(node, TEMPLATE_ID_ATTR_NAME);
            // Child templates are decoded recursively before the parent, so deeper nesting
            // attaches from the bottom up.
            List<StringTemplate> subtemplates = XMLUtils.decodeChildren(node, TEMPLATE_DECODER);
            // Only the first text child of the element becomes the template body.
            String templateText = CollectionUtils.first(XMLUtils.getChildText(node));
            StringTemplate result = new StringTemplate(id, templateText);
            Set<String> parameterNames = null;
            try {
                parameterNames = result.getParameterNames();
            }
            catch(ParseException e) {
                Logger.getLogger(TemplateLibrary.class).warn("Failed to decode template", e);
                return null;
            }
            for(StringTemplate subtemplate : subtemplates) {
                // A child whose id is not one of the parent's parameter names is silently
                // discarded; a child with id "ADD_CARD" is kept only if the parent uses an
                // ADD_CARD parameter.
                if(parameterNames.contains(subtemplate.getId())) {
                    result.addSubtemplate(subtemplate.getId(), subtemplate);
                }
            }
            return result;
        }
    };
}
