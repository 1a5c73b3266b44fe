/*
 * Represents a condition with no data beyond a negation flag and renders it through this class's
 * template. DECODER builds it from an on_grid_condition element and is reached via
 * TransitionCondition's shared decoder set.
 */
package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

public class OnGridCondition extends TransitionCondition
{
    private final boolean negate;
    
    public OnGridCondition(boolean negate)
    {
        this.negate = negate;
    }
    
    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException
    {
        StringTemplate template = templates.getTemplate(getClass());
        assert(template != null): "Missing template: " + getClass();
        
        // Only NEGATE is set, so the template text alone determines what the condition tests.
        template.setParameterValue("NEGATE", Boolean.toString(negate));
        
        return template.getProcessedText();
    }
    
    public static String ELEMENT_NAME = "on_grid_condition";
    static
    {
        // element:
        // - none
        // attributes:
        // - { negate } - negation flag
    }
    
    public static String NEGATE_ATTR_NAME = "negate";
    
    public static DocumentNodeDecoder<OnGridCondition> DECODER = new DocumentNodeDecoder<OnGridCondition>()
    {
        @Override
        public OnGridCondition decode(Node node)
        {
            assert (node != null) : "Null node";
            
            // A different element name yields null, leaving the node for another decoder in the
            // shared set.
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;
                        
            final Map<String, String> attributes = XMLUtils.getAttributes(node);
                        
            // Without a negate attribute, or with any text other than true in some case, the flag
            // is false.
            return new OnGridCondition(Boolean.valueOf(attributes.get(NEGATE_ATTR_NAME)));
        }
    };
}
