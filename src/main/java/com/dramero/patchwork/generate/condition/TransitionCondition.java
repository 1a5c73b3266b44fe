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
     * order does not matter.
     */
    static
    {
        TRANSITION_DECODERS.add(CompoundCondition.DECODER);
        TRANSITION_DECODERS.add(CardLinkCondition.DECODER);
        TRANSITION_DECODERS.add(OnGridCondition.DECODER);
    }
}
