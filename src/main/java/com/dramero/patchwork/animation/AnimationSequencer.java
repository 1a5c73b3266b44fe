package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Controls when animations are started, stopped and plugged into their transition points.
 */
public class AnimationSequencer implements AS3Convertible {

  /**
   * Obtains all known subclass decoders (encoded forms, in other words).
   * 
   * @return all known subclass decoders.
   */
  public static final Set<DocumentNodeDecoder<? extends AnimationSequencer>> getSubclassDecoders() {
    // This is a read-only view; new sequencer decoders are registered in the static block below.
    return Collections.unmodifiableSet(SUBCLASS_DECODERS);
  }

  public String toAS3String(TemplateLibrary templates) throws ParseException {
    // The template is always looked up by this base class, even when a subclass calls this method.
    StringTemplate template = templates.getTemplate(AnimationSequencer.class);
    assert(template != null) : "Missing template: "+ AnimationSequencer.class;
    return template.getProcessedText();
  }

  private static Set<DocumentNodeDecoder<? extends AnimationSequencer>> SUBCLASS_DECODERS;
  static {
    SUBCLASS_DECODERS = new HashSet<DocumentNodeDecoder<? extends AnimationSequencer>>();
    SUBCLASS_DECODERS.add(new ScriptedSequencer.Decoder());
  }
}
