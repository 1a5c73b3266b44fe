/*
 * Represents a transition condition tied to one card link ID, with a negation flag, and renders it
 * to ActionScript by filling the template the library holds for this class. Its DECODER builds one
 * from a link_condition XML element and is reached through the shared decoder set that
 * TransitionCondition fills.
 */
package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

public class CardLinkCondition extends TransitionCondition
{
    private final String linkID;
    private final boolean negate;
    
    public CardLinkCondition(String linkID, boolean negate)
    {
        this.linkID = linkID;
        this.negate = negate;
    }
    
    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException
    {
        StringTemplate template = templates.getTemplate(getClass());
        assert(template != null): "Missing template: " + getClass();
        
        template.setParameterValue("LINK_ID", linkID);
        template.setParameterValue("NEGATE", Boolean.toString(negate));
        
        return template.getProcessedText();
    }
    
    public static String ELEMENT_NAME = "link_condition";
    static
    {
        // element:
        // - none
        // attributes:
        // - { link_id } - link ID of some card in current grid
        // - { negate } - negation flag
    }
    
    public static String LINK_ID_ATTR_NAME = "link_id";
    public static String NEGATE_ATTR_NAME = "negate";
    
    public static DocumentNodeDecoder<CardLinkCondition> DECODER = new DocumentNodeDecoder<CardLinkCondition>()
    {
        @Override
        public CardLinkCondition decode(Node node)
        {
            assert (node != null) : "Null node";
            
            // Returning null rather than throwing lets the shared decoder set offer the node to
            // the other decoders; getLocalName ignores any namespace prefix.
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;
                        
            final Map<String, String> attributes = XMLUtils.getAttributes(node);
                        
            // Boolean.valueOf is true only for the text true, in any case, so a missing or
            // misspelled negate attribute means not negated; a missing link_id passes null.
            return new CardLinkCondition(attributes.get(LINK_ID_ATTR_NAME), Boolean.valueOf(attributes.get(NEGATE_ATTR_NAME)));
        }
    };
}
