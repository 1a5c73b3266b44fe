package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * A factory class for animations. Users can provide their own implementations of this abstract
 * class to extend the application's animation support.
 */
public abstract class AnimationGenerator {

  /**
   * These fields are package-visible and not final, so code in the package could change them.
   */
  static String ELEMENT_NAME = "gen_anim";
  static String ID_ATTR_NAME = "id";
  static String DURATION_ATTR_NAME = "duration";
  static String CLASS_ATTR_NAME = "class";

  public static DocumentNodeDecoder<AS3Animation> DECODER = new DocumentNodeDecoder<AS3Animation>() {
    public AS3Animation decode(Node node) {
      assert node != null : "Null node";
      if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
      Map<String, String> attributes = XMLUtils.getAttributes(node);
      Class< ? > generatorClass;
      Object generatorObj;
      try {
        // The class attribute is resolved relative to this package, so "Foo" loads this package's
        // Foo. A class elsewhere cannot be named, and it needs a public no-argument constructor.
        String className = attributes.get(CLASS_ATTR_NAME);
        String packageName = AnimationGenerator.class.getPackage().getName();
        generatorClass = Class.forName(packageName +"."+ className);
        generatorObj = generatorClass.newInstance();
      }
      catch (Exception e) {
        // Any loading or instantiation failure, including a missing class attribute, is logged and
        // yields null instead of propagating.
        Logger.getLogger(AnimationGenerator.class).warn("Decode failed: ", e);
        return null;
      }
      // Only this assertion checks the type; with assertions off, a wrong class throws a
      // ClassCastException on the next line.
      assert generatorObj instanceof AnimationGenerator : "Invalid generator type: "+ generatorClass;
      AnimationGenerator generator = (AnimationGenerator)generatorObj;
      // Parameters come from child elements, each holding name and value attributes.
      Properties paramaters = XMLUtils.childrenAsProperties(node, "name", "value");
      //check required parameters are there
      for (String requiredParam : generator.getRequiredParameters()) {
        if (!paramaters.containsKey(requiredParam)) {
          Logger.getLogger(AnimationGenerator.class).warn("Missing parameter: "+ requiredParam);
          return null;
        }
      }
      return generator.createAnimation(attributes.get(ID_ATTR_NAME),
          AS3Animation.decodeDuration(attributes.get(DURATION_ATTR_NAME)), paramaters);
    }
  };

  /**
   * Obtains the names of parameters that are required by this generator. The default
   * implementation simply returns an empty set.
   * 
   * @return the names of parameters that are required by this generator.
   */
  protected Set<String> getRequiredParameters() {
    return Collections.emptySet();
  }

  /**
   * Generates a new animation.
   * 
   * @param id the animation's ID.
   * @param durationInMillis the animation's duration, in milliseconds.
   * @param parameters properties containing any settings required.
   * @return the new animation.
   */
  protected abstract AS3Animation createAnimation(String id, long durationInMillis,
      Properties parameters);
}
