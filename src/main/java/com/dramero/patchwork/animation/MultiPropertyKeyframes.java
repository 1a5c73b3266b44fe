/*
 * Holds keyframe tracks for several named properties under one id and turns them into AS3 text
 * through templates. Each property name maps to one PropertyKeyframes track, created on first use
 * by addKeyframe or replaced by setKeyframes. toAS3String fills the ADD_KEYFRAMES sub-template
 * once per track and puts the joined text into the class's main template. A static set of subclass
 * decoders is filled when the class loads and handed out read-only.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.Collection.Pair;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MultiPropertyKeyframes implements AS3Convertible {
    private final String id;
    /**
     * HashMap gives no fixed iteration order, so the order of tracks in the AS3 output is
     * unspecified.
     */
    private final Map<String, PropertyKeyframes> keyframesByPropertyName;

    /**
     * Returns a read-only view of the shared set, so callers can read the registered decoders but
     * cannot add or remove any.
     */
    public static final Set<DocumentNodeDecoder<? extends MultiPropertyKeyframes>> getSubclassDecoders() {
        return Collections.unmodifiableSet(SUBCLASS_DECODERS);
    }

    public MultiPropertyKeyframes(String id) {
        this.id = id;
        keyframesByPropertyName = new HashMap<String, PropertyKeyframes>();
    }

    public String getID() {
        return id;
    }

    /**
     * This is the map's live key set, so removing a name through it also drops that property's
     * track.
     */
    public Set<String> getPropertyNames() {
        return keyframesByPropertyName.keySet();
    }

    public final void setKeyframes(String propertyName, PropertyKeyframes keyframes) {
        keyframesByPropertyName.put(propertyName, keyframes);
    }

    /**
     * Creates the track on first use, so two calls with the same property name append both
     * keyframes to one track.
     */
    public final void addKeyframe(String propertyName, Float time, Float value) {
        if (!keyframesByPropertyName.containsKey(propertyName)) {
            keyframesByPropertyName.put(propertyName, new PropertyKeyframes(propertyName));
        }
        keyframesByPropertyName.get(propertyName).addKeyframe(time, value);
    }

    public final void addKeyframe(String propertyName, Pair<Float, Float> keyframe) {
        addKeyframe(propertyName, keyframe.getFirst(), keyframe.getSecond());
    }

    /**
     * Returns null when no track was set or added under that name.
     */
    public PropertyKeyframes getKeyframes(String propertyName) {
        return keyframesByPropertyName.get(propertyName);
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        StringTemplate template = templates.getTemplate(MultiPropertyKeyframes.class);
        assert template != null: "Missing template: " + MultiPropertyKeyframes.class;
        StringTemplate addKeyframesTemplate = templates.getTemplate(MultiPropertyKeyframes.class, "ADD_KEYFRAMES");
        assert addKeyframesTemplate != null: "Missing template: ADD_KEYFRAMES";
        StringBuilder addKeyframes = new StringBuilder();
        for (Map.Entry<String, PropertyKeyframes> entry: keyframesByPropertyName.entrySet()) {
            PropertyKeyframes keyframes = entry.getValue();
            // One sub-template object is reused for every track, so its values are cleared first
            // to keep one property's parameters out of the next.
            addKeyframesTemplate.clearParameterValues();
            addKeyframesTemplate.setParameterValueQuoted("PROPERTY_NAME", entry.getKey());
            addKeyframesTemplate.setParameterValue("INPUTS", AS3ConversionUtils.toArrayLiteral(keyframes.getTimes()));
            addKeyframesTemplate.setParameterValue("OUTPUTS", AS3ConversionUtils.toArrayLiteral(keyframes.getValues()));
            addKeyframes.append(addKeyframesTemplate.getProcessedText());
        }
        // With no tracks this parameter is set to an empty string.
        template.setParameterValue("ADD_KEYFRAMES", addKeyframes.toString());
        return template.getProcessedText();
    }

    /**
     * Filled once by the static block below, which runs after this field is initialised because
     * static initialisers run in textual order.
     */
    private static Set<DocumentNodeDecoder<? extends MultiPropertyKeyframes>> SUBCLASS_DECODERS =
            new HashSet<DocumentNodeDecoder<? extends MultiPropertyKeyframes>>();

    // Registers the default subclass decoders for keyframe XML elements.
    static {
        SUBCLASS_DECODERS.add(new ImportedKeyframes.Decoder());
        SUBCLASS_DECODERS.add(new KeyframesInstance.Decoder());
        SUBCLASS_DECODERS.add(new InlineKeyframes.Decoder());
    }
}
