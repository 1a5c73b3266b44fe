/*
 * Compound animation that plays its component animations one after another and renders them to
 * AS3. The decoder reads attributes, child animations and the first child keyframe set, which
 * becomes the container keyframes. toAS3String delegates when simplify() returns a different
 * animation. Otherwise it wraps each component's AS3 text in ADD_TO_ARRAY and fills the main
 * template with id, layers, duration, optional alpha function and evenly spaced start times.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A set of animation transitions between a set of states in a sequence. The animation will gradually
 * morph from one state to another as defined by a sequence of component animations.
 *
 * @deprecated
 */
@Deprecated
public class SerialAnimation extends CompoundAnimation {

    public static String ELEMENT_NAME = "serial_anim";

    public static DocumentNodeDecoder<SerialAnimation> DECODER =
            new DocumentNodeDecoder<SerialAnimation>() {
                @Override
                public SerialAnimation decode(Node node) {
                    assert node != null: "Null node";
                    if (!node.getLocalName().equals(ELEMENT_NAME)) return null;

                    Map<String, String> properties = XMLUtils.getAttributes(node);
                    SerialAnimation result = new SerialAnimation(properties);
                    // The same node is scanned twice, once with animation decoders and once with
                    // keyframe decoders; each pass keeps only the children its decoders accept.
                    result.setComponentAnimations(XMLUtils.decodeChildren(node, AS3Animation.getSubclassDecoders()));

                    // Only the first decoded keyframe set is used; any further ones are ignored.
                    MultiPropertyKeyframes keyframes =
                            CollectionUtils.first(XMLUtils.decodeChildren(node,
                                    MultiPropertyKeyframes.getSubclassDecoders()));

                    result.setContainerKeyframes(keyframes);

                    return result;
                }
            };

    public SerialAnimation(Map<String, String> properties) {
        super(properties);
    }

    public SerialAnimation(String id) {
        super(id);
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        // When simplify() yields a different animation, that object renders itself and none of the
        // template filling below runs.
        AS3Animation simplified = simplify();
        if (simplified != this) {
            return simplified.toAS3String(templates);
        }

        StringTemplate template = templates.getTemplate(SerialAnimation.class);
        assert template != null: "Missing template: " + SerialAnimation.class;
        StringTemplate addToArrayTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_ARRAY");
        assert addToArrayTemplate != null: "Missing template: ADD_TO_ARRAY";

        StringBuilder animDefList = new StringBuilder();
        for (AS3Animation anim: getComponentAnimations()) {
            // The ADD_TO_ARRAY template is shared across iterations, so it is cleared before each
            // component's text is set.
            addToArrayTemplate.clearParameterValues();
            addToArrayTemplate.setParameterValue("ANIMATION", anim.toAS3String(templates));
            animDefList.append(addToArrayTemplate.getProcessedText());
        }

        template.setParameterValueQuoted("ID", getID());
        template.setParameterValue("ANIMATION_LAYERS", animDefList.toString());
        template.setParameterValue("DURATION_IN_MILLIS", durationAsAS3String());
        // The nullable setter is used because an animation may have no alpha function.
        template.setParameterValueNullable("ALPHA_FUNCTION", alphaFunctionAsAS3String(templates));
        template.setParameterValue("ANIMATION_TIMES", StringUtils.toDelimitedList(getAnimationTimes(), ","));

        return template.getProcessedText();
    }

    /**
     * Start fractions spaced evenly by component count. For 4 components the result is 0, 0.25,
     * 0.5, 0.75, so the last one never starts at 1. With no components the array is empty and no
     * division happens.
     */
    protected double[] getAnimationTimes() {
        int size = getComponentAnimations().size();

        double[] result = new double[size];
        for (int i = 0; i < size; i++) result[i] = (double) i / size;
        return result;
    }
}
