package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Applies an animation as a mask for animation (causing the mask animation to show through the
 * target).
 */
public class AnimationMask implements AS3Convertible {

  public static String ELEMENT_NAME = "mask";
  public static String TARGET_ID_NAME = "target_id";
  public static String MASK_ID_NAME = "mask_id";

  public static DocumentNodeDecoder<AnimationMask> DECODER =
    new DocumentNodeDecoder<AnimationMask>() {
    
    public AnimationMask decode(Node node) {
      assert node != null : "Null node";
      if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
      Map<String, String> attributes = XMLUtils.getAttributes(node);
      // Either id may be null if its attribute is missing; the ids are not checked against known
      // animations.
      return new AnimationMask(attributes.get(TARGET_ID_NAME), attributes.get(MASK_ID_NAME));
    }
  };
  
  /**
   * Creates a new animation mask.
   * 
   * @param targetAnimationID the ID of the animation to apply the mask to.
   * @param maskAnimationID the ID of the animation to use as the mask.
   */
  public AnimationMask(String targetAnimationID, String maskAnimationID) {
    this.targetAnimationID = targetAnimationID;
    this.maskAnimationID = maskAnimationID;
  }

  public String toAS3String(TemplateLibrary templates) throws ParseException {
    // The template is looked up by runtime class, so a subclass would need its own template.
    StringTemplate template = templates.getTemplate(getClass());
    assert(template != null) : "Missing template: "+ getClass();
    template.setParameterValue("TARGET_ID", targetAnimationID);
    template.setParameterValue("MASK_ID", maskAnimationID);
    return template.getProcessedText();
  }

  private final String targetAnimationID;
  private final String maskAnimationID;
}
