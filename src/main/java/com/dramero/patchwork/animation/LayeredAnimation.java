/*
 * A deprecated alias: both constructors pass their arguments straight to CompoundAnimation and add
 * no behavior.
 */
package com.dramero.patchwork.animation;

import java.util.Map;

/**
 * @deprecated Use CompoundAnimation
 */
@Deprecated
public class LayeredAnimation extends CompoundAnimation {
    public LayeredAnimation(Map<String, String> properties) {
        super(properties);
    }

    public LayeredAnimation(String id) {
        super(id);
    }
}
