package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.StringTemplate;

import java.text.ParseException;

/**
 * An {@link AlphaFunction} that starts at 0, rises to full over a certain interval, and stays there
 * to the end of the animation.
 */
public class AdjustableRampFunction extends AlphaFunction {

  /**
   * Creates a new ramp function.
   * 
   * @param rampStart the position in the animation when the alpha value should begin to 
   *           rise (0 means start of animation, 1 means end).
   * @param rampEnd the position in the animation when the alpha value should reach
   *           full value (0 means start of animation, 1 means end).
   */
  public AdjustableRampFunction(double rampStart, double rampEnd) {
    // Start and end become the minimum and maximum of the range; the code does not check that
    // start is at most end.
    this(new Range<Double>(rampStart, rampEnd));
  }

  public AdjustableRampFunction(Range<Double> ramp) {
    this.ramp = ramp;
  }

  /**
   * Expects the form "start,end", for example "0.2,0.8". Only assertions enforce the count of two,
   * so one component throws an ArrayIndexOutOfBoundsException and extra components are ignored.
   */
  public AdjustableRampFunction(String encodedForm) {
    String[] components = encodedForm.split(SEPARATOR);
    assert(components.length == 2) : "Wrong number of components: "+ components.length;
    ramp = new Range<Double>(Double.valueOf(components[0]), Double.valueOf(components[1]));
  }

  /**
   * Obtains the ramp represented by this function.
   * 
   * @return the ramp represented by this function.
   */
  public Range<Double> getRamp() {
    return ramp;
  }

  public String toAS3String(TemplateLibrary templates) throws ParseException {
    // The template is looked up by runtime class, so subclasses need a template of their own.
    StringTemplate template = templates.getTemplate(getClass());
    assert(template != null) : "Missing template: "+ getClass();
    template.setParameterValue("ALPHA_RAMP_START", ramp.getMin().doubleValue());
    template.setParameterValue("ALPHA_RAMP_END", ramp.getMax().doubleValue());
    return template.getProcessedText();
  }

  private final Range<Double> ramp;
  
  public static String SEPARATOR = ",";
}
