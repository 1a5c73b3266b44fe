/*
 * Describes a link from the current card to another card in the same grid, in a given direction
 * and optionally limited to a set of that card's states, and renders it to ActionScript through
 * this class's template. DECODER reads it from a card_link element. Unlike the condition classes,
 * it implements AS3Convertible directly and is not among the decoders that TransitionCondition
 * registers.
 */
package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class CardLinkCriteria implements AS3Convertible
{
    private final String id;
    private final GridDirection direction;
    private final String otherCardID;
    private final Set<String> otherCardStateIDs;
    
    public CardLinkCriteria(String identifier, String otherCardID, Set<String> otherCardStateIDs,
            GridDirection direction)
    {
        this.id = identifier;
        this.direction = direction;
        this.otherCardID = otherCardID;
        this.otherCardStateIDs = otherCardStateIDs;
    }
    
    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException
    {
        StringTemplate template = templates.getTemplate(getClass());
        assert(template != null): "Missing template: " + getClass();
        
        template.setParameterValue("ID", id);
        template.setParameterValue("DIRECTION", direction.toString());
        template.setParameterValue("OTHER_CARD_ID", otherCardID);
        
        String statesStr = null;
        
        if (otherCardStateIDs != null)
        {
            // Build an ActionScript array literal of quoted state IDs
            
            statesStr = StringUtils.toQuotedDelimitedList(otherCardStateIDs, ",", "\"");
            // For states {a, b} this gives something like ["a","b"]; the order follows the set's
            // iteration, which is unspecified for the HashSet the decoder builds.
            statesStr = "[" + statesStr + "]";
        }
        
        // A null set leaves statesStr null, which is why the nullable setter is used here rather
        // than setParameterValue.
        template.setParameterValueNullable("OTHER_CARD_STATES", statesStr);
        
        return template.getProcessedText();
    }
    
    public static String ELEMENT_NAME = "card_link";
    static
    {
        // element:
        // - none
        // attributes:
        // - { id } - card link identifier
        // - { other_card_id } - identifier of the other card in the same grid
        // - { other_card_states } - set of states for the other card matching this card link (optional)
        // - { direction } - direction from the current card and to the linked card
    }
    
    public static String ID_ATTR_NAME = "id";
    public static String OTHER_CARD_ID_ATTR_NAME = "other_card_id";
    public static String OTHER_CARD_STATES_ATTR_NAME = "other_card_states";
    public static String DIRECTION_ATTR_NAME = "direction";
    
    public static DocumentNodeDecoder<CardLinkCriteria> DECODER = new DocumentNodeDecoder<CardLinkCriteria>()
    {
        @Override
        public CardLinkCriteria decode(Node node)
        {
            assert (node != null) : "Null node";
            
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;
            
            final Map<String, String> attributes = XMLUtils.getAttributes(node);
            
            // The attribute is upper-cased and looked up by enum name, so "up" becomes
            // GridDirection.valueOf("UP"); an unknown name throws IllegalArgumentException, and a
            // missing attribute throws NullPointerException from toUpperCase.
            final GridDirection direction = GridDirection.valueOf(attributes.get(DIRECTION_ATTR_NAME).toUpperCase());

            final String statesStr = attributes.get(OTHER_CARD_STATES_ATTR_NAME);
            
            // An absent other_card_states attribute yields a null set, not an empty one. Otherwise
            // the comma-separated text is split into a HashSet, so repeated state IDs collapse to
            // one.
            final Set<String> otherCardStateIDs = (statesStr == null) ? null :
                (Set<String>) StringUtils.split(statesStr, ",", true, new HashSet<String>());
            
            return new CardLinkCriteria(attributes.get(ID_ATTR_NAME), attributes.get(OTHER_CARD_ID_ATTR_NAME),
                otherCardStateIDs, direction);
        }
    };
}
