/*
 * Alpha function without parameters. Its AS3 form is simply the processed template for its runtime
 * class, with no values set, so its behaviour is defined entirely by that template.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;

import java.text.ParseException;

public class SinFunction extends AlphaFunction {

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        StringTemplate template = templates.getTemplate(getClass());
        assert template != null: "Missing template: " + getClass();
        return template.getProcessedText();
    }
}
