/*
 * Offers the selectable easing curves as InterpolationFunction values, each delegating to the
 * function it wraps. NONE wraps nothing and passes the fraction through unchanged, which is why it
 * displays as "Linear".
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.animation.AccelerationInterpFunction;
import com.dramero.patchwork.animation.InterpolationFunction;
import com.dramero.patchwork.animation.SineInterpFunction;

public enum InterpFunction implements InterpolationFunction {
  NONE(null) {
    @Override
    public String toString() {
      return "Linear";
    }
  },
  SINE(new SineInterpFunction()) {
    @Override
    public String toString() {
      return "Sine";
    }
  },
  ACCELERATION(new AccelerationInterpFunction(0.2f, 0.2f, 1f)) {
    @Override
    public String toString() {
      return "Acceleration";
    }
  }
  ;
  private final InterpolationFunction func;
  
  @Override
  public float getInterpFraction(float inputFraction) {
    // NONE takes this branch, so an input of 0.25 returns 0.25.
    if(func == null) return inputFraction;
    return func.getInterpFraction(inputFraction);
  }

  InterpFunction(InterpolationFunction func) {
    this.func = func;
  }
}
