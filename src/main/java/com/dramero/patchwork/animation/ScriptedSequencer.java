/*
 * Sequencer holding one MultiPropertyKeyframes per animation index, with the position in the list
 * serving as the index. The decoder fills that list from the child elements of a scripted_seq
 * element. toAS3String fills the ADD_KEYFRAMES sub-template once per entry with its index and the
 * times and values of the "cycles" and "layer" properties. It joins those blocks and places them
 * into the main ScriptedSequencer template.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ScriptedSequencer extends AnimationSequencer {

    public static String ELAPSED_CYCLES_PROPERTY = "cycles";
    public static String LAYER_INDEX_PROPERTY = "layer";

    public static class Decoder implements DocumentNodeDecoder<ScriptedSequencer> {
        @Override
        public ScriptedSequencer decode(Node node) {
            assert node != null: "Null node";
            if (!node.getLocalName().equals(ELEMENT_NAME)) return null;

            List<MultiPropertyKeyframes> keyframesByAnimIndex =
                    XMLUtils.decodeChildren(node, MultiPropertyKeyframes.getSubclassDecoders());

            return new ScriptedSequencer(keyframesByAnimIndex);
        }
    }

    /* package private */ static String ELEMENT_NAME = "scripted_seq";

    /**
     * Final list whose contents setKeyframesByAnimIndex replaces; reordering it changes which
     * index each keyframe set is written under.
     */
    private final List<MultiPropertyKeyframes> keyframesByAnimIndex =
            new ArrayList<MultiPropertyKeyframes>();

    public ScriptedSequencer() {
    }

    public ScriptedSequencer(List<MultiPropertyKeyframes> keyframesByAnimIndex) {
        this();
        setKeyframesByAnimIndex(keyframesByAnimIndex);
    }

    public void setKeyframesByAnimIndex(List<MultiPropertyKeyframes> keyframesByAnimIndex) {
        this.keyframesByAnimIndex.clear();
        // Copies the entries into this list, so later changes to the argument list are not seen,
        // though the MultiPropertyKeyframes objects themselves are shared.
        this.keyframesByAnimIndex.addAll(keyframesByAnimIndex);
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        StringTemplate template = templates.getTemplate(ScriptedSequencer.class);
        assert template != null: "Missing template: " + ScriptedSequencer.class;
        StringTemplate addKeyframesTemplate = templates.getTemplate(ScriptedSequencer.class, "ADD_KEYFRAMES");
        assert addKeyframesTemplate != null: "Missing template: ADD_KEYFRAMES";

        StringBuilder addKeyframes = new StringBuilder();
        int animIndex = 0;
        for (MultiPropertyKeyframes multiKeyframes: keyframesByAnimIndex) {
            // The same template object is reused for every entry, and clearing first stops any
            // value from the previous entry carrying into this block.
            addKeyframesTemplate.clearParameterValues();
            addKeyframesTemplate.setParameterValue("ANIM_INDEX", animIndex);
            // Times and values of one property go out as separate arrays whose positions line up,
            // so element i of each forms one keyframe.
            addKeyframesTemplate.setParameterValue("CYCLES_TIMES",
                    AS3ConversionUtils.toArrayLiteral(
                            multiKeyframes.getKeyframes(ELAPSED_CYCLES_PROPERTY).getTimes()));
            addKeyframesTemplate.setParameterValue("CYCLES_VALUES",
                    AS3ConversionUtils.toArrayLiteral(
                            multiKeyframes.getKeyframes(ELAPSED_CYCLES_PROPERTY).getValues()));
            addKeyframesTemplate.setParameterValue("LAYER_TIMES",
                    AS3ConversionUtils.toArrayLiteral(
                            multiKeyframes.getKeyframes(LAYER_INDEX_PROPERTY).getTimes()));
            addKeyframesTemplate.setParameterValue("LAYER_VALUES",
                    AS3ConversionUtils.toArrayLiteral(
                            multiKeyframes.getKeyframes(LAYER_INDEX_PROPERTY).getValues()));
            addKeyframes.append(addKeyframesTemplate.getProcessedText());
            animIndex++;
        }

        // With no entries this parameter is set to an empty string.
        template.setParameterValue("ADD_KEYFRAMES", addKeyframes.toString());

        return template.getProcessedText();
    }
}
