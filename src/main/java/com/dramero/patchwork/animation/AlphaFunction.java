package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An alpha function as defined in ActionScript 3.
 */
public abstract class AlphaFunction implements AS3Convertible {

  /**
   * Obtains all currently known subclass decoders.
   * 
   * @return all currently known subclass decoders.
   */
  public static final Set<DocumentNodeDecoder<? extends AlphaFunction>> getSubclassDecoders() {
    // This is a read-only view; new alpha function types must be registered in the static block
    // below.
    return Collections.unmodifiableSet(SUBCLASS_DECODERS);
  }

  private static Set<DocumentNodeDecoder<? extends AlphaFunction>> SUBCLASS_DECODERS;
  static {
    SUBCLASS_DECODERS = new HashSet<DocumentNodeDecoder<? extends AlphaFunction>>();
    // Only numerical alpha functions can be decoded at present; the ramp function has no decoder
    // here.
    SUBCLASS_DECODERS.add(new NumericalAlphaFunction.Decoder());
  }
}
