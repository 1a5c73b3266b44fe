/*
 * Implemented by animations that can be divided into a list of AS3Animation objects for a given
 * list of layer IDs; SplitAnimation joins these lists in child order.
 */
package com.dramero.patchwork.animation;

import java.util.List;

public interface SplitableAnimation {

    List<AS3Animation> splitByLayer(List<String> layerIDs);
}
