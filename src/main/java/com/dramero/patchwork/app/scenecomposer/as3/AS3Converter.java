/*
 * Turns one object into AS3 text; a null result is skipped by AS3ConversionUtils.toAS3String.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

public interface AS3Converter<T> {
    public String convert(T obj);
}
