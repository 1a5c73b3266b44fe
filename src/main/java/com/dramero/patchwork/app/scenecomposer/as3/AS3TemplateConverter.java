/*
 * Wraps one StringTemplate as an AS3Converter: each call clears it, lets the subclass fill
 * parameters, then returns the processed text.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import com.dramero.patchwork.util.StringTemplate;

import java.text.ParseException;

public abstract class AS3TemplateConverter<T> implements AS3Converter<T> {
    private final StringTemplate template;

    public AS3TemplateConverter(StringTemplate template) {
        this.template = template;
    }

    @Override
    public String convert(T obj) {
        template.clearParameterValues();
        populateTemplate(obj, template);
        try {
            return template.getProcessedText();
        }
        catch(ParseException e) {
            // A parse failure becomes null, which AS3ConversionUtils.toAS3String skips.
            return null;
        }
    }

    protected abstract void populateTemplate(T obj, StringTemplate template);
}
