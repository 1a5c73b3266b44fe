/*
 * Sequencer that writes its list of animation times into its AS3 template as a single array
 * literal.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;

import java.text.ParseException;
import java.util.List;

public class SerialSequencer extends AnimationSequencer {

    private final List<Double> animationTimes;

    public SerialSequencer(List<Double> animationTimes) {
        // Keeps the caller's list reference, so changes the caller makes later appear in the
        // generated AS3.
        this.animationTimes = animationTimes;
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        StringTemplate template = templates.getTemplate(SerialSequencer.class);
        assert template != null: "Missing template: " + SerialSequencer.class;
        template.setParameterValue("ANIMATION_TIMES", AS3ConversionUtils.toArrayLiteral(animationTimes));

        return template.getProcessedText();
    }
}
