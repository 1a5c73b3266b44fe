/*
 * Holds a piecewise alpha function as two paired sample lists, where input i maps to output i, and
 * writes it into an AS3 template. Values arrive through the XML decoder, the two-list constructor,
 * or the ramp, evenly-spaced and loop helpers. Each of these ends in setValues, which replaces
 * both lists together so their lengths stay equal. toAS3String then writes each list as an array
 * literal into the template found for the runtime class.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class NumericalAlphaFunction extends AlphaFunction {

    public static String ELEMENT_NAME = "numeric_alpha";

    public static String INPUT_VALUES_ATTR_NAME = "input_values";
    public static String OUTPUT_VALUES_ATTR_NAME = "output_values";

    public static class Decoder implements DocumentNodeDecoder<NumericalAlphaFunction> {
        @Override
        public NumericalAlphaFunction decode(Node node) {
            assert node != null: "Null node";
            // Other element names get null rather than an error, so this decoder can be offered
            // any node and only claims numeric_alpha elements.
            if (!node.getLocalName().equals(ELEMENT_NAME)) return null;

            Map<String, String> properties = XMLUtils.getAttributes(node);
            List<Float> inputValues = CollectionUtils.asList(StringUtils.decodeFloatArray(properties.get(INPUT_VALUES_ATTR_NAME)));
            List<Float> outputValues = CollectionUtils.asList(StringUtils.decodeFloatArray(properties.get(OUTPUT_VALUES_ATTR_NAME)));
            // The two attributes must decode to arrays of equal length, otherwise setValues fails
            // its assertion when assertions are enabled.
            return new NumericalAlphaFunction(inputValues, outputValues);
        }
    }

    /**
     * Maps input 0 to output 1 and input 1 to output 0, so the alpha runs backwards.
     */
    public static final NumericalAlphaFunction REVERSE = new NumericalAlphaFunction(CollectionUtils.asList(0.0f, 1.0f),
            CollectionUtils.asList(1.0f, 0.0f));

    /**
     * The point (0,0) is added only when the ramp starts after 0, and (1,1) only when it ends
     * before 1, so no sample is duplicated. For example 0.25 and 0.75 give inputs [0, 0.25, 0.75,
     * 1] and outputs [0, 0, 1, 1], while 0 and 1 give just [0, 1] and [0, 1].
     */
    public static NumericalAlphaFunction createRamp(float rampStart, float rampEnd) {
        assert rampStart <= rampEnd: "rampStart > rampEnd";

        List<Float> inputValues = new ArrayList<Float>();
        List<Float> outputValues = new ArrayList<Float>();

        if (rampStart > 0) {
            inputValues.add(0.0f);
            outputValues.add(0.0f);
        }

        inputValues.add(rampStart);
        outputValues.add(0.0f);

        inputValues.add(rampEnd);
        outputValues.add(1.0f);

        if (rampEnd < 1.0f) {
            inputValues.add(1.0f);
            outputValues.add(1.0f);
        }

        return new NumericalAlphaFunction(inputValues, outputValues);
    }

    /**
     * Expects "start,end", for example "0.2,0.8"; text that is not a number makes Float.valueOf
     * throw NumberFormatException.
     */
    public static NumericalAlphaFunction createRamp(String encodedForm) {
        String[] components = encodedForm.split(",");
        assert components.length == 2: "Wrong number of components: " + components.length;
        return createRamp(Float.valueOf(components[0]), Float.valueOf(components[1]));
    }

    private final List<Float> inputValues = new ArrayList<Float>();
    private final List<Float> outputValues = new ArrayList<Float>();

    public NumericalAlphaFunction() {
    }

    public NumericalAlphaFunction(List<Float> inputValues, List<Float> outputValues) {
        this();
        setValues(inputValues, outputValues);
    }

    public void setValues(List<Float> inputValues, List<Float> outputValues) {
        assert inputValues != null && inputValues.size() > 0: "Invalid inputValues: " + inputValues;
        assert outputValues != null && outputValues.size() > 0: "Invalid outputValues: " + outputValues;
        assert inputValues.size() == outputValues.size():
                "Input and output values must be of the same length";

        // Clearing and refilling keeps the final field's list object while copying the caller's
        // values in, so later changes to the argument lists do not reach this function.
        this.inputValues.clear();
        this.inputValues.addAll(inputValues);
        this.outputValues.clear();
        this.outputValues.addAll(outputValues);
    }

    public void setEvenlySpacedOutputs(List<Float> outputValues) {
        assert outputValues != null && outputValues.size() > 0: "Invalid outputValues: " + outputValues;

        List<Float> inputValues = new ArrayList<Float>(outputValues.size());
        // With 3 outputs n is 2 and the inputs become 0, 0.5, 1. With a single output n is 0, the
        // loop never runs and no division by zero happens, leaving the one input at 1.0.
        final int n = outputValues.size() - 1;
        for (int i = 0; i < n; i++) inputValues.add((float) i / n);
        inputValues.add(1.0f);
        setValues(inputValues, outputValues);
    }

    /**
     * Builds a sawtooth that rises from 0 to 1 once per loop. For 2 loops the step is 0.5, giving
     * inputs [0, 0.5, 0.5, 1] and outputs [0, 1, 0, 1]. Zero loops leaves both lists empty and
     * fails setValues' assertion, and a negative count makes the ArrayList constructor throw
     * IllegalArgumentException.
     */
    public void setLoops(int loops) {
        List<Float> inputValues = new ArrayList<Float>(2 * loops);
        List<Float> outputValues = new ArrayList<Float>(2 * loops);

        final float loopStep = 1.0f / loops;
        float loopStart = 0.0f;
        for (int i = 0; i < loops; i++) {
            inputValues.add(loopStart);
            outputValues.add(0.0f);
            // Math.min stops accumulated float rounding from pushing the last input past 1.
            inputValues.add(Math.min(1.0f, loopStart + loopStep));
            outputValues.add(1.0f);

            loopStart += loopStep;
        }

        setValues(inputValues, outputValues);
    }

    /**
     * Returns the internal list itself, so changes made through it alter this function.
     * PropertyKeyframes.applyAlphaFunc reads it together with getOutputValues by index.
     */
    public List<Float> getInputValues() {
        return inputValues;
    }

    public List<Float> getOutputValues() {
        return outputValues;
    }

    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        // The template is looked up by runtime class, so a subclass is rendered with its own
        // template.
        StringTemplate template = templates.getTemplate(getClass());
        assert template != null: "Missing template: " + getClass();

        template.setParameterValue("INPUT_VALUES", AS3ConversionUtils.toArrayLiteral(inputValues));
        template.setParameterValue("OUTPUT_VALUES", AS3ConversionUtils.toArrayLiteral(outputValues));

        return template.getProcessedText();
    }
}
