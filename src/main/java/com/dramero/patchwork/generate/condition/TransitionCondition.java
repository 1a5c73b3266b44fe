package com.dramero.patchwork.generate.condition;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;

import java.util.HashSet;
import java.util.Set;

public abstract class TransitionCondition implements AS3Convertible
{
    /**
     * Decoder set shared by nested and top-level conditions; add new condition types here for them
     * to be decoded.
     */
    public static Set<DocumentNodeDecoder<? extends TransitionCondition>> TRANSITION_DECODERS =
        new HashSet<DocumentNodeDecoder<? extends TransitionCondition>>();

    /**
     * Filled when this class initializes; each decoder returns null for foreign elements, so set
     * order does not matter. A subclass used first initializes this class before its own DECODER
     * is assigned, so each entry reads the subclass's DECODER only when it decodes.
     */
    static
    {
        TRANSITION_DECODERS.add(node -> CompoundCondition.DECODER.decode(node));
        TRANSITION_DECODERS.add(node -> CardLinkCondition.DECODER.decode(node));
        TRANSITION_DECODERS.add(node -> OnGridCondition.DECODER.decode(node));
    }
}
