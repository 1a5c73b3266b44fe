/*
 * Stores one named property's keyframes as two parallel lists, with time i paired with value i.
 * Keyframes come from a "kf" XML element or from the add and insert methods, each of which writes
 * both lists at the same position to keep them aligned. applyAlphaFunc expands the segment between
 * two neighbouring keyframes into intermediate keyframes taken from a NumericalAlphaFunction's
 * sample points. getKeyframe and the iterator hand back (time, value) pairs.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.Pair;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class PropertyKeyframes implements Iterable<Pair<Float, Float>> {

    public static String ELEMENT_NAME = "kf";
    public static String PROPERTY_ATTR_NAME = "property";
    public static String TIMES_ATTR_NAME = "times";
    public static String VALUES_ATTR_NAME = "values";

    public static DocumentNodeDecoder<PropertyKeyframes> DECODER =
            new DocumentNodeDecoder<PropertyKeyframes>() {
                @Override
                public PropertyKeyframes decode(Node node) {
                    assert node != null: "Null node";
                    if (!node.getLocalName().equals(ELEMENT_NAME)) return null;

                    Map<String, String> properties = XMLUtils.getAttributes(node);
                    // Both attributes are comma-separated, for example times="0,0.5,1" with
                    // values="10,15,20".
                    float[] times = StringUtils.decodeFloatArray(properties.get(TIMES_ATTR_NAME), ",");
                    float[] values = StringUtils.decodeFloatArray(properties.get(VALUES_ATTR_NAME), ",");
                    return new PropertyKeyframes(properties.get(PROPERTY_ATTR_NAME),
                            CollectionUtils.asList(times), CollectionUtils.asList(values));
                }
            };

    private final String propertyName;
    private final ArrayList<Float> times;
    private final ArrayList<Float> values;

    public PropertyKeyframes(String propertyName) {
        this(propertyName, new ArrayList<Float>(), new ArrayList<Float>());
    }

    public PropertyKeyframes(String propertyName, List<Float> times, List<Float> values) {
        this.propertyName = propertyName;
        // Copies the argument lists, so later caller changes are not seen; the length check below
        // is made on the originals.
        this.times = new ArrayList<Float>(times);
        this.values = new ArrayList<Float>(values);
        assert times.size() == values.size(): "Times and values must have the same length";
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Returns the live list; editing it without editing the values list breaks the index pairing.
     */
    public List<Float> getTimes() {
        return times;
    }

    public List<Float> getValues() {
        return values;
    }

    public int getKeyframeCount() {
        return times.size();
    }

    /**
     * An index outside the lists makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public Pair<Float, Float> getKeyframe(int index) {
        return new Pair<Float, Float>(times.get(index), values.get(index));
    }

    public final void addKeyframe(Float time, Float value) {
        times.add(time);
        values.add(value);
    }

    public final void addKeyframe(Pair<Float, Float> keyframe) {
        addKeyframe(keyframe.getFirst(), keyframe.getSecond());
    }

    /**
     * Inserting at the same index in both lists shifts later keyframes right by one in each,
     * keeping pairs matched.
     */
    public final void insertKeyframe(int index, Float time, Float value) {
        times.add(index, time);
        values.add(index, value);
    }

    public final void insertKeyframe(int index, Pair<Float, Float> keyframe) {
        insertKeyframe(index, keyframe.getFirst(), keyframe.getSecond());
    }

    /**
     * beforeIndex must point at the second keyframe of a segment, from 1 to count-1. Samples are
     * inserted at that same index from last to first, so each insertion lands ahead of the
     * previous one. For samples a then b, b is inserted first and a then pushes it right, leaving
     * them in ascending order between start and end. The number of keyframes grows by the number
     * of samples not skipped.
     */
    public void applyAlphaFunc(NumericalAlphaFunction func, int beforeIndex) {
        assert beforeIndex > 0: "beforeIndex must be > 0";
        Pair<Float, Float> start = getKeyframe(beforeIndex - 1);
        Pair<Float, Float> end = getKeyframe(beforeIndex);
        List<Float> funcInputs = func.getInputValues();
        List<Float> funcOutputs = func.getOutputValues();

        for (int i = funcInputs.size() - 1; i >= 0; i--) {
            float input = funcInputs.get(i), output = funcOutputs.get(i);

            // Exact float checks drop only the points lying on the segment's own ends; REVERSE's
            // (0,1) and (1,0) are not skipped, so both are inserted.
            if ((input == 0f && output == 0f) || (input == 1f && output == 1f)) {
                // No-op (already covered by outer keyframes)
                continue;
            }

            float newTime = (float) MathUtils.interpolate(input,
                    start.getFirst(), end.getFirst());
            float newValue = (float) MathUtils.interpolate(output,
                    start.getSecond(), end.getSecond());

            insertKeyframe(beforeIndex, newTime, newValue);
        }
    }

    @Override
    public Iterator<Pair<Float, Float>> iterator() {
        final Iterator<Float> timesIter = times.iterator();
        final Iterator<Float> valuesIter = values.iterator();

        return new Iterator<Pair<Float, Float>>() {
            @Override
            public boolean hasNext() {
                return timesIter.hasNext();
            }

            @Override
            public Pair<Float, Float> next() {
                return new Pair<Float, Float>(timesIter.next(), valuesIter.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [propertyName=" + propertyName
                + ", times=" + times + ", values=" + values + "]";
    }
}
