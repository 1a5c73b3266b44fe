/*
 * Combines a list of transition conditions into one, with a satisfy-all flag and a negation flag,
 * and renders it by embedding each sub-condition's own ActionScript in this class's template. Its
 * DECODER builds the sub-condition list by running the shared TransitionCondition decoders over
 * the element's children. Compound conditions can therefore nest, and both decoding and rendering
 * recurse through them.
 */
package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class CompoundCondition extends TransitionCondition
{
    private final List<? extends TransitionCondition> subConditions;
    private final boolean satisfyAll;
    private final boolean negate;
    
    public CompoundCondition(List<? extends TransitionCondition> subConditions, boolean satisfyAll, boolean negate)
    {
        this.subConditions = subConditions;
        this.satisfyAll = satisfyAll;
        this.negate = negate;
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException
    {
        StringTemplate template = templates.getTemplate(getClass());
        assert(template != null): "Missing template: " + getClass();
        
        // Each sub-condition is rendered with its own template and the results are joined with
        // commas. This argument is fully evaluated before any parameter of this template is set,
        // including any nested compound condition that fetches this same class's template.
        template.setParameterValue("CONDITIONS", StringUtils.toDelimitedList(AS3ConversionUtils.toAS3String(subConditions, templates), ","));
        template.setParameterValue("SATISFY_ALL", Boolean.toString(satisfyAll));
        template.setParameterValue("NEGATE", Boolean.toString(negate));
        
        return template.getProcessedText();
    }

    public static String ELEMENT_NAME = "compound_condition";
    static
    {
        // element:
        // - none
        // attributes:
        // - { satisfy_all } - satisfy all conditions flag
        // - { negate } - negation flag
        // children - TransitionCondition
    }
    
    public static String SATISFY_ALL_ATTR_NAME = "satisfy_all";
    public static String NEGATE_ATTR_NAME = "negate";

    public static DocumentNodeDecoder<CompoundCondition> DECODER = new DocumentNodeDecoder<CompoundCondition>()
    {
        @Override
        public CompoundCondition decode(Node node)
        {
            assert (node != null) : "Null node";
            
            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;
                        
            final Map<String, String> attributes = XMLUtils.getAttributes(node);
                        
            // Missing satisfy_all or negate attributes read as false through Boolean.valueOf.
            return new CompoundCondition(XMLUtils.decodeChildren(node, TRANSITION_DECODERS),
                Boolean.valueOf(attributes.get(SATISFY_ALL_ATTR_NAME)), Boolean.valueOf(attributes.get(NEGATE_ATTR_NAME)));
        }
    };
}
