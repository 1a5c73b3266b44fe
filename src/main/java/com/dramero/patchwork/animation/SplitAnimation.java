/*
 * Compound animation built by splitting each child animation by layer. The decoder reads a
 * comma-separated layer_ids attribute and decodes the children with the registered splitable
 * decoders, which start with CrossMorph and MoveTransition. The constructor asks each splitable,
 * in child order, for its per-layer animations and joins them all into the component list.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class SplitAnimation extends CompoundAnimation {

    public static String ELEMENT_NAME = "split";
    public static String LAYER_IDS_ATTR_NAME = "layer_ids";

    public static DocumentNodeDecoder<SplitAnimation> DECODER =
            new DocumentNodeDecoder<SplitAnimation>() {
                @Override
                public SplitAnimation decode(Node node) {
                    assert node != null: "Null node";
                    if (!node.getLocalName().equals(ELEMENT_NAME)) return null;

                    Map<String, String> properties = XMLUtils.getAttributes(node);
                    // A missing layer_ids attribute leaves an empty list, which is still passed to
                    // each splitByLayer call.
                    List<String> splitIDs = Collections.emptyList();
                    String splitIDStr = properties.get(LAYER_IDS_ATTR_NAME);
                    // Splitting does not trim, so "a, b" yields "a" and " b".
                    if (splitIDStr != null) splitIDs = Arrays.asList(splitIDStr.split(","));

                    List<SplitableAnimation> splitables =
                            XMLUtils.decodeChildren(node, SPLITABLE_DECODERS);

                    return new SplitAnimation(properties.get(AS3Animation.ID_ATTR_NAME),
                            splitables, splitIDs);
                }
            };

    /**
     * Static set shared by every decode; a decoder registered here is used for all later
     * SplitAnimation decoding. A HashSet keeps no ordering of its decoders.
     */
    private static Set<DocumentNodeDecoder<? extends SplitableAnimation>> SPLITABLE_DECODERS =
            new HashSet<DocumentNodeDecoder<? extends SplitableAnimation>>();
    static {
        SPLITABLE_DECODERS.add(CrossMorph.DECODER);
        SPLITABLE_DECODERS.add(MoveTransition.DECODER);
    }

    @Deprecated
    public static final <T extends SplitableAnimation> void registerSplitableDecoder(
            DocumentNodeDecoder<T> decoder) {
        SPLITABLE_DECODERS.add(decoder);
    }

    public static final Set<DocumentNodeDecoder<? extends SplitableAnimation>> getSplitableDecoders() {
        // Read-only view of the live set: it reflects later registrations but cannot be changed
        // through it.
        return Collections.unmodifiableSet(SPLITABLE_DECODERS);
    }

    public SplitAnimation(String id,
                          List<SplitableAnimation> splitables, List<String> layerIDs) {
        super(id);

        List<AS3Animation> componentAnimations =
                new ArrayList<AS3Animation>(layerIDs.size() * splitables.size());
        for (SplitableAnimation splitable: splitables) {
            componentAnimations.addAll(splitable.splitByLayer(layerIDs));
        }

        setComponentAnimations(componentAnimations);
    }
}
