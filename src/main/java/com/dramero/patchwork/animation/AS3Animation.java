package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * An abstract superclass for animations to be rendered to ActionScript 3.
 */
public abstract class AS3Animation implements AS3Convertible {

  public static String ELEMENT_NAME = "animation";
  public static String ID_ATTR_NAME = "id";
  public static String DURATION_ATTR_NAME = "duration";


  /**
   * Decodes an animation element whose children describe the real animations. The element's id and
   * duration are copied onto every child, overriding whatever the child decoders set. One child is
   * returned as-is, several are wrapped in a compound animation under the same id, and none yields
   * null.
   */
  public static DocumentNodeDecoder<AS3Animation> DECODER =
    new DocumentNodeDecoder<AS3Animation>() {
    public AS3Animation decode(Node node) {
      assert node != null : "Null node";
      // Returns null for any other element so this decoder can sit alongside others and let a
      // different one claim the node.
      if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
      Map<String, String> properties = XMLUtils.getAttributes(node);
      String id = properties.get(ID_ATTR_NAME);
      // A missing duration decodes to -1, which is then written onto every child as well.
      long durationInMillis = decodeDuration(properties.get(DURATION_ATTR_NAME));
      List<AS3Animation> animations =
        XMLUtils.decodeChildren(node, AS3Animation.getSubclassDecoders());
      for (AS3Animation animation : animations) {
        animation.setID(id);
        animation.setDurationInMillis(durationInMillis);
      }
      if (animations.size() == 1) return animations.get(0);
      else if (animations.size() > 1) {
        CompoundAnimation result = new CompoundAnimation(id);
        result.setComponentAnimations(animations);
        return result;
      }
      //...and not enough animations
      return null;
    }
  };

  /**
   * Obtains all subclass decoders.
   *
   * @return all subclass decoders.
   */
  public static final Set<DocumentNodeDecoder<? extends AS3Animation>> getSubclassDecoders() {
    // Callers get a read-only view, so the registered decoder set can only change in the static
    // block below.
    return Collections.unmodifiableSet(SUBCLASS_DECODERS);
  }

  /**
   * Maps a missing attribute to -1 and "Infinity" to Long.MAX_VALUE. Any other value must parse as
   * a long or a NumberFormatException is thrown, so "2.5" fails.
   */
  public static long decodeDuration(String durationStr) {
    if (durationStr == null) return -1;
    else if (durationStr.equals("Infinity")) return Long.MAX_VALUE;
    else return Long.valueOf(durationStr);
  }

  private String id;
  private long durationInMillis;
  private AlphaFunction alphaFunction;

  /**
   * Creates a new animation.
   *
   * @param properties a {@link Map}
   */
  public AS3Animation(Map<String, String> properties) {
    this(properties.get(ID_ATTR_NAME));
    this.durationInMillis = decodeDuration(properties.get(DURATION_ATTR_NAME));
  }

  /**
   * Creates a new animation.
   * 
   * @param id the animation ID.
   * @param durationInMillis the duration of the animation, in milliseconds.
   */
  public AS3Animation(String id, long durationInMillis) {
    this.id = id;
    this.durationInMillis = durationInMillis;
  }

  /**
   * A duration of -1 means none was given, matching what decodeDuration returns for a missing
   * attribute.
   */
  public AS3Animation(String id) {
    this(id, -1);
  }

  /**
   * Obtains the animation ID. The application uses animation IDs to track animations in
   * Actionscript.
   *
   * @return the animation ID.
   */
  public String getID() {
    return id;
  }

  public void setID(String id) {
    this.id = id;
  }

  /** 
   * Obtains the duration of the animation.
   *
   * @return the animation duration, in milliseconds.
   */
  public long getDurationInMillis() {
    return durationInMillis;
  }

  public void setDurationInMillis(long durationInMillis) {
    this.durationInMillis = durationInMillis;
  }

  /**
   * Obtains the animation's alpha function.
   * 
   * @return the animation's alpha function (may be <code>null</code>)
   */
  public AlphaFunction getAlphaFunction() {
    return alphaFunction;
  }

  /**
   * Defines an alpha function for this animation.
   * 
   * @param alphaFunction the animation's alpha function (may be <code>null</code>)
   */
  public void setAlphaFunction(AlphaFunction alphaFunction) {
    this.alphaFunction = alphaFunction;
  }

  /**
   * Obtains all images used in this animation.
   * 
   * @param renderableOnly if <code>true</code> only images that will be rendered are returned
   * @return the image objects used in this animation.
   */
  public abstract Set<RenderImage> getImages(boolean renderableOnly);

  protected final String durationAsAS3String() {
    // Reverses decodeDuration's "Infinity" mapping so Long.MAX_VALUE is written back as "Infinity"
    // rather than as a huge number.
    return durationInMillis == Long.MAX_VALUE ? "Infinity" : Long.toString(durationInMillis);
  }

  public final String alphaFunctionAsAS3String(TemplateLibrary templates) throws ParseException {
    // Returns null when no alpha function is set, so template code must allow a null value.
    return (alphaFunction == null) ? null : alphaFunction.toAS3String(templates);
  }

  private static Set<DocumentNodeDecoder<? extends AS3Animation>> SUBCLASS_DECODERS;
  static {
    // The order of decoders is not defined, so each decoder must reject elements it does not own
    // by returning null.
    SUBCLASS_DECODERS = new HashSet<DocumentNodeDecoder<? extends AS3Animation>>();
    SUBCLASS_DECODERS.add(AnimationInstance.DECODER);
    SUBCLASS_DECODERS.add(CrossMorph.DECODER);
    SUBCLASS_DECODERS.add(CompoundAnimation.DECODER);
    SUBCLASS_DECODERS.add(SplitAnimation.DECODER);
    SUBCLASS_DECODERS.add(StillImage.DECODER);
    SUBCLASS_DECODERS.add(MoveTransition.DECODER);
    SUBCLASS_DECODERS.add(ImportedAnimation.DECODER);
    SUBCLASS_DECODERS.add(AnimationGenerator.DECODER);
    SUBCLASS_DECODERS.add(DECODER);
  }
}
