package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * An instance of an existing animation. Any existing animation's ID may be used to instantiate it
 * here. This is useful if a single animation object needs to be executed more than once in the
 * scene.
 */
public class AnimationInstance extends AS3Animation {

  public static String ELEMENT_NAME = "anim_instance";
  public static String REF_ID_ATTR_NAME = "ref_id";

  public static DocumentNodeDecoder<AnimationInstance> DECODER =
    new DocumentNodeDecoder<AnimationInstance>() {

    public AnimationInstance decode(Node node) {
      assert node != null : "Null node";
      if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
      Map<String, String> properties = XMLUtils.getAttributes(node);
      // Instances are created without an id of their own; the parent animation element's decoder
      // assigns one afterwards.
      return new AnimationInstance(null, properties.get(REF_ID_ATTR_NAME));
    }
  };

  /**
   * Creates a new instance of an existing animation.
   * 
   * @param id the animation ID
   * @param refID the ID of the existing animation to refer to.
   */
  public AnimationInstance(String id, String refID) {
    super(id);
    this.refID = refID;
  }

  /**
   * {@inheritDoc}. This implementation will always return an empty set.
   */
  public Set<RenderImage> getImages(boolean renderableOnly) {
    // The instance renders no images itself; the images belong to the animation it references.
    return Collections.emptySet();
  }

  public String toAS3String(TemplateLibrary templates) throws ParseException {
    StringTemplate template = templates.getTemplate(getClass());
    assert(template != null) : "Missing template: "+ getClass();
    // The referenced id is written as given; this code does not check that it names an existing
    // animation.
    template.setParameterValue("REF_ID", refID);
    return template.getProcessedText();
  }

  private final String refID;
}
