/*
 * Pairs a destination state ID with one transition condition and renders both through this class's
 * template, placing the condition's rendered ActionScript inside it. DECODER reads a
 * conditional_trans element, taking the destination from its attribute and the condition from its
 * children via the shared TransitionCondition decoders.
 */
package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

public class ConditionalStateTransition implements AS3Convertible
{
    private final String destinationStateID;
    private final TransitionCondition condition;
    
    public ConditionalStateTransition(String destinationStateID, TransitionCondition condition)
    {
        this.destinationStateID = destinationStateID;
        this.condition = condition;
    }
    
    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException
    {
        StringTemplate template = templates.getTemplate(getClass());
        assert(template != null): "Missing template: " + getClass();
        
        template.setParameterValue("DESTINATION_STATE_ID", destinationStateID);
        // The condition is rendered first with its own template, and the resulting text becomes
        // the CONDITION parameter; a null condition throws NullPointerException here.
        template.setParameterValue("CONDITION", condition.toAS3String(templates));
        
        return template.getProcessedText();
    }
    
    public static String ELEMENT_NAME = "conditional_trans";
    static
    {
        // element:
        // - none
        // attributes:
        // - { destination_state_id } - destination state identifier
        // children: (one) - { condition }
    }
    
    public static String DESTINATION_STATE_ID_ATTR_NAME = "destination_state_id";
    
    public static DocumentNodeDecoder<ConditionalStateTransition> DECODER = new DocumentNodeDecoder<ConditionalStateTransition>()
    {
        @Override
        public ConditionalStateTransition decode(Node node)
        {
            assert (node != null) : "Null node";
            
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;
                        
            final Map<String, String> attributes = XMLUtils.getAttributes(node);
                        
            // Only the first entry of the decoded children list is kept, and any later decoded
            // conditions are ignored; a missing destination_state_id passes null.
            return new ConditionalStateTransition(attributes.get(DESTINATION_STATE_ID_ATTR_NAME),
                CollectionUtils.first(XMLUtils.decodeChildren(node, TransitionCondition.TRANSITION_DECODERS)));
        }
    };
}
