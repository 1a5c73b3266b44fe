/*
 * Places one graphic on a playlist timeline and turns an elapsed fraction of the entry's total
 * time into a fraction of the graphic's own animation, an alpha value and offsets. The timeline
 * runs start delay, hold at start, the animated span, then hold at end. Each phase boundary is its
 * milliseconds divided by getDurationMillis. The nested Transcoder writes and reads every setting
 * as string attributes. Setters notify listeners through fireModified, while decoding assigns
 * fields directly.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.Icon;

public class PlayListEntry extends ProjectComponent {

	/**
	 * Maps each setting to a named attribute; float and int values round-trip through their
	 * toString and valueOf forms.
	 */
	public static class Transcoder extends ProjectComponent.Transcoder<PlayListEntry> {
		
		private static final String ELEMENT_NAME = "PlayListEntry";
		private static final String ATTR_DEST = "graphic";
		private static final String ATTR_START_FRACTION = "startFraction";
		private static final String ATTR_END_FRACTION = "endFraction";
		private static final String ATTR_DURATION_SCALE = "durationScale";
		private static final String ATTR_START_DELAY = "startDelayMillis";
		private static final String ATTR_HOLD_AT_START = "holdAtStartMillis";
		private static final String ATTR_HOLD_AT_END = "holdAtEndMillis";
		private static final String ATTR_FADE_IN_FRACTION = "fadeInFraction";
		private static final String ATTR_FADE_OUT_FRACTION = "fadeOutFraction";
		
		public Transcoder() {
			super(ELEMENT_NAME, PlayListEntry.class);
		}
		
		@Override
		protected void getAttributes(PlayListEntry object, Map<String, String> destination) {
			super.getAttributes(object, destination);
			destination.put(ATTR_DEST, object.graphic.encode());
			destination.put(ATTR_START_FRACTION, Float.toString(object.startFraction));
			destination.put(ATTR_END_FRACTION, Float.toString(object.endFraction));
			destination.put(ATTR_DURATION_SCALE, Float.toString(object.durationScale)); 
			destination.put(ATTR_START_DELAY, Integer.toString(object.startDelayMillis));
			destination.put(ATTR_HOLD_AT_START, Integer.toString(object.holdAtStartMillis));
			destination.put(ATTR_HOLD_AT_END, Integer.toString(object.holdAtEndMillis));
			destination.put(ATTR_FADE_IN_FRACTION, Float.toString(object.fadeInFraction));
			destination.put(ATTR_FADE_OUT_FRACTION, Float.toString(object.fadeOutFraction));
		}
		
		/**
		 * Builds the entry without the setters, so decoded values skip the clamping the setters
		 * apply and fire no modification. An absent attribute keeps the field default, and a
		 * malformed number throws NumberFormatException from valueOf.
		 */
		@Override
		protected final PlayListEntry decode(String id, Map<String, String> attributes, 
				MultiMap<String, Object> decodedChildren) {
			
			PlayListEntry result = new PlayListEntry(id);
			
			// The graphic reference is always rebuilt from the attribute text, with the new entry
			// as its owner.
			result.graphic = new Reference<LocationLayerGraphic>(result, attributes.get(ATTR_DEST));
			if (attributes.containsKey(ATTR_START_FRACTION))
				result.startFraction = Float.valueOf(attributes.get(ATTR_START_FRACTION));
			if (attributes.containsKey(ATTR_END_FRACTION))
				result.endFraction = Float.valueOf(attributes.get(ATTR_END_FRACTION)); 
			if (attributes.containsKey(ATTR_DURATION_SCALE))
				result.durationScale = Float.valueOf(attributes.get(ATTR_DURATION_SCALE)); 
			if (attributes.containsKey(ATTR_START_DELAY))
				result.startDelayMillis = Integer.valueOf(attributes.get(ATTR_START_DELAY));
			if (attributes.containsKey(ATTR_HOLD_AT_START))
				result.holdAtStartMillis = Integer.valueOf(attributes.get(ATTR_HOLD_AT_START));
			if (attributes.containsKey(ATTR_HOLD_AT_END))
				result.holdAtEndMillis = Integer.valueOf(attributes.get(ATTR_HOLD_AT_END));
			if (attributes.containsKey(ATTR_FADE_IN_FRACTION))
				result.fadeInFraction = Float.valueOf(attributes.get(ATTR_FADE_IN_FRACTION));
			if (attributes.containsKey(ATTR_FADE_OUT_FRACTION))
				result.fadeOutFraction = Float.valueOf(attributes.get(ATTR_FADE_OUT_FRACTION));
			
			return result;
		}		
	}
	
	public PlayListEntry(String id) {
		super(id);
		graphic = new Reference<LocationLayerGraphic>();
	}
	
	public float getStartFraction() {
		return startFraction;
	}

	public void setStartFraction(float startFraction) {
		// Negative values are raised to 0, but values above 1 are kept, so the played span can
		// cover several cycles of the graphic.
		this.startFraction = Math.max(startFraction, 0f);
		fireModified();
	}

	public float getEndFraction() {
		return endFraction;
	}

	public void setEndFraction(float endFraction) {
		this.endFraction = Math.max(endFraction, 0f);
		fireModified();
	}
	
	public int getStartDelayMillis() {
		return startDelayMillis;
	}

	public float getDurationScale() {
		return durationScale;
	}

	public void setDurationScale(float durationScale) {
		this.durationScale = durationScale;
		fireModified();
	}
	
	public void setStartDelayMillis(int startDelayMillis) {
		this.startDelayMillis = startDelayMillis;
		fireModified();
	}

	public int getHoldAtStartMillis() {
		return holdAtStartMillis;
	}

	public void setHoldAtStartMillis(int holdAtStartMillis) {
		this.holdAtStartMillis = holdAtStartMillis;
		fireModified();
	}
	
	public int getHoldAtEndMillis() {
		return holdAtEndMillis;
	}
	
	public void setHoldAtEndMillis(int holdAtEndMillis) {
		// Every negative input is stored as -1, the single marker for holding indefinitely.
		this.holdAtEndMillis = (holdAtEndMillis < 0) ? -1 : holdAtEndMillis;
		fireModified();
	}
	
	public boolean isHoldIndefinite() {
		return (holdAtEndMillis < 0);
	}

	public float getFadeInFraction() {
		return fadeInFraction;
	}

	public void setFadeInFraction(float fadeInFraction) {
		this.fadeInFraction = fadeInFraction;
		fireModified();
	}

	public float getFadeOutFraction() {
		return fadeOutFraction;
	}
	
	public void setFadeOutFraction(float fadeOutFraction) {
		this.fadeOutFraction = fadeOutFraction;
		fireModified();
	}

	public LocationLayerGraphic getGraphic() {
		return graphic.resolve();
	}
	
	public void setGraphic(LocationLayerGraphic graphic) {
		this.graphic = new Reference<LocationLayerGraphic>(this, graphic);
		fireModified();
	}
	
	/**
	 * Total time is start delay plus hold at start plus animated span plus hold at end. An
	 * indefinite hold counts as 0, and a missing or unanimated graphic has a 0 span. Example:
	 * delay 500, hold at start 250, a 2000 ms animated graphic played from fraction 0 to 1.5 at
	 * durationScale 1, and hold at end 500 give 500 + 250 + 3000 + 500 = 4250.
	 */
	public int getDurationMillis() {
		
		int intrinsicDurationMillis;
		
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			intrinsicDurationMillis = 0;
		else if (graphic.isAnimated()) {
			float elapsedCycles = Math.abs(getEndFraction() 
					- getStartFraction());
			// The cast truncates toward zero, so sub-millisecond remainders are dropped.
			int naturalDuration = (int) (elapsedCycles 
					* graphic.getDurationInMillis() * durationScale);
			intrinsicDurationMillis = naturalDuration;
		}
		else {
			intrinsicDurationMillis = 0;
		}
		
		return startDelayMillis + holdAtStartMillis +
			intrinsicDurationMillis + Math.max(holdAtEndMillis, 0);
	}
	
	public BufferedImage getImage(float elapsedFraction) {
		
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return null;
		
		// Nothing is drawn until the start delay, taken as a share of the total duration, has
		// passed.
		if (startDelayMillis > 0) {
			float startDelayFraction = (float)startDelayMillis / getDurationMillis();
			if (elapsedFraction < startDelayFraction)
				return null;
		}
		
		float graphicFraction = getGraphicFraction(elapsedFraction);
		return graphic.getImage(graphicFraction);
	}

	public float getAlpha(float elapsedFraction) {
		
		float fraction = elapsedFraction;
		// With a start delay, the fraction is rescaled to the time after the delay and clamped to
		// 0..1. Fades are therefore measured from when the graphic starts showing, not from time
		// zero.
		if (startDelayMillis > 0) {
			float totalDurationMillis = getDurationMillis(); 
			float startFraction = startDelayMillis / totalDurationMillis; 
			fraction = (float)MathUtils.clamp(MathUtils.rangeFraction(
					fraction, startFraction, 1d), 0, 1);
		}
		
		float fadeInFraction = getFadeInFraction();
		float fadeOutFraction = getFadeOutFraction();
		
		// Fade-in is checked first, so it wins when the fade-in and fade-out windows overlap.
		if (fadeInFraction > 0 && fraction < fadeInFraction) {
			return (float)MathUtils.rangeFraction(fraction, 0, fadeInFraction);
		}
		else if (!isHoldIndefinite() && fadeOutFraction > 0 && 
				(1 - fraction) < fadeOutFraction) {
			
			// The range is passed reversed, from 1 down to 1 - fadeOutFraction, so alpha falls as
			// the fraction nears the end; an indefinite hold never reaches this branch.
			return (float) MathUtils.clamp(MathUtils.rangeFraction(
					fraction, 1, 1 - fadeOutFraction), 0, 1);
		}
		else {
			return 1;
		}
	}
	
	public Point getAdditionalOffset(float elapsedFraction) {
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return null;
		
		return graphic.getAdditionalOffset(getGraphicFraction(elapsedFraction));
	}
	
	public Point getCurrentOffset(float elapsedFraction) {
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return null;
		
		return graphic.getCurrentOffset(GridCoords.ORIGIN, 
				getGraphicFraction(elapsedFraction));
	}
	
	public Rectangle4d getOutputBounds() {
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return null;
		
		return graphic.getOutputBounds();
	}
	
	@Override
	public Icon getIcon() {
		return PlayListGraphic.ICON;
	}
	
	/**
	 * Returns 0 during the start delay, the start fraction through the hold at start, and the end
	 * fraction from the hold at end onward. Between those, it maps the elapsed fraction across the
	 * animated window onto startFraction..endFraction and then wraps it. With the 4250 ms example,
	 * the boundaries fall at 500/4250 ≈ 0.118, 750/4250 ≈ 0.176 and 1 - 500/4250 ≈ 0.882.
	 */
	private float getGraphicFraction(float elapsedFraction) {
		
		float animStartFraction = 0;
		float animEndFraction = 1;
		
		float totalDurationMillis = getDurationMillis(); 
		
		if (startDelayMillis > 0) {
			float startDelayFraction = startDelayMillis / totalDurationMillis; 
			if (elapsedFraction < startDelayFraction)
				return 0;
			
			animStartFraction = startDelayFraction;
		}
		
		if (holdAtStartMillis > 0) {
			float holdAtStartFraction = 
				(startDelayMillis + holdAtStartMillis) / totalDurationMillis; 
			if (elapsedFraction <= holdAtStartFraction)
				return getWrappedFraction(startFraction);
			
			animStartFraction = holdAtStartFraction;
		}
		
		// An indefinite (negative) hold is skipped here, so the animated window then runs to the
		// end of the timeline.
		if (holdAtEndMillis > 0) {
			animEndFraction -= (holdAtEndMillis / totalDurationMillis); 
			if (elapsedFraction >= animEndFraction)
				return getWrappedFraction(endFraction);
		}
		
		float animFraction = (float) MathUtils.rangeFraction(
				elapsedFraction, animStartFraction, animEndFraction);
		
		float unwrappedFraction = (float) MathUtils.interpolate(
				animFraction, startFraction, endFraction);
		return getWrappedFraction(unwrappedFraction);
	}
	
	/**
	 * Clamps negative input to 0 and drops the whole-cycle part. The exception is an exact whole
	 * number of 1 or more, which returns 1, so the end of a cycle shows the last frame instead of
	 * jumping back to 0. Examples: 1.5 gives 0.5, 2.0 gives 1, and 0 gives 0.
	 */
	private float getWrappedFraction(float unwrappedFraction) {
		
		unwrappedFraction = Math.max(0, unwrappedFraction);
		float wrappedFraction = unwrappedFraction % 1;
		if (wrappedFraction == 0 && unwrappedFraction >= 1)
			return 1;
		else
			return wrappedFraction; 
	}
	
	/**
	 * Resolved on every call to getGraphic; when it resolves to null, the image, offset and bounds
	 * methods return null and the intrinsic duration is 0.
	 */
	private Reference<LocationLayerGraphic> graphic;
	
	/** The fraction of the underlying graphic to start at. */
	private float startFraction = 0;
	
	/** The fraction of the underlying graphic to end at. This may be less than 
	 * the starting fraction. */
	private float endFraction = 1;
	
	/** The delay in milliseconds before starting the graphic. */
	private int startDelayMillis;

	/** The delay in milliseconds before starting the animation. */
	private int holdAtStartMillis;
	
	/** The delay in milliseconds before ending the animation. A negative value 
	 * holds indefinitely. */
	private int holdAtEndMillis;

	/** The multiplier to apply to the natural duration of the underlying 
	 * graphic. */
	private float durationScale = 1;
	
	/** The fraction of the play time after the start delay to spend fading in. */
	private float fadeInFraction = 0;
	
	/** The fraction of the play time after the start delay to spend fading out. */
	private float fadeOutFraction = 0;
}
