/*
 * Objects that render themselves as AS3 text from a TemplateLibrary.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import java.text.ParseException;

public interface AS3Convertible {
    public String toAS3String(TemplateLibrary templates) throws ParseException;
}
