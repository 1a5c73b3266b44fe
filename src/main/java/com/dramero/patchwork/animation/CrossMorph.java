package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Cross dissolve morph between two depictions. The camera zooms while
 * interpolating between static images. Use an instance of StillImage
 * as the 'from' and/or 'to' animation if you want to morph individual frames in
 * an animation.
 * 
 */
public class CrossMorph extends CompoundAnimation implements SplitableAnimation {
	public static String ELEMENT_NAME = "cross_morph";
	public static String FROM_NAME_ATTR_NAME = "from_name";
	public static String TO_NAME_ATTR_NAME = "to_name";
	public static String FROM_RAMP_ATTR_NAME = "from_ramp";
	public static String TO_RAMP_ATTR_NAME = "to_ramp";
	public static String LAYER_IDS_ATTR_NAME = "layer_ids";
	public static String DOMINANT_LAYER_ATTR_NAME = "dominant_layer_id";

	/**
	 * decode document nodes which are morph nodes. return a cross morph
	 * which uses the corresponding source and target renders
	 */
	public static DocumentNodeDecoder<CrossMorph> DECODER = new DocumentNodeDecoder<CrossMorph>() {
		@Override
		public CrossMorph decode(Node node) {
			assert (node != null) : "Null node"; //$NON-NLS-1$
			// Returns null for any other element, so this decoder can be tried against nodes of
			// every kind.
			if (!node.getLocalName().equals(ELEMENT_NAME))
				return null;
			Map<String, String> properties = XMLUtils.getAttributes(node);
			String id = properties.get(ID_ATTR_NAME);
			String fromImageName = RenderImage.completeImageName(properties.get(FROM_NAME_ATTR_NAME), node);
			String toImageName = RenderImage.completeImageName(properties.get(TO_NAME_ATTR_NAME), node);
			String layerIDStr = properties.get(LAYER_IDS_ATTR_NAME);
			// With no layer_ids attribute the null list is passed on unchanged; a present value is
			// split on commas without trimming, so "a, b" yields " b" as its second ID.
			List<String> layerIDList = layerIDStr == null ? null : Arrays.asList(layerIDStr.split(","));
			String dominantLayerID = properties.get(DOMINANT_LAYER_ATTR_NAME);
			RenderControl renderControl = RenderControl.getInstance();
			RenderImage fromImage, toImage;
			try {
				fromImage = renderControl.getLayerComposite(new ImageOutputID(fromImageName), //
						layerIDList, dominantLayerID);
				toImage = renderControl.getLayerComposite(new ImageOutputID(toImageName), //
						layerIDList, dominantLayerID);
			} catch (Exception e) {
				// Failure to build either composite drops the whole morph; the caller sees null,
				// the same result as a wrong element name.
				LOGGER.warn("Decode failed: " + e);
				return null;
			}

			String fromRampStr = properties.get(FROM_RAMP_ATTR_NAME);
			NumericalAlphaFunction fromRamp = fromRampStr == null ? null : //
					NumericalAlphaFunction.createRamp(fromRampStr);

			String toRampStr = properties.get(TO_RAMP_ATTR_NAME);
			NumericalAlphaFunction toRamp = toRampStr == null ? null : //
					NumericalAlphaFunction.createRamp(toRampStr);

			// Decoded morphs always use reference alignment; a missing ramp attribute leaves null,
			// which initAnimation later replaces with a ramp chosen from which animations exist.
			CrossMorph result = newReferenceAlignmentInstance(id, fromImage, toImage, fromRamp, toRamp);

			String durationStr = properties.get(DURATION_ATTR_NAME);
			// An explicit duration is kept when initAnimation first runs.
			if (durationStr != null) {
				result.setDurationInMillis(Long.valueOf(durationStr));
				result.durationExplicit = true;
			}
			return result;
		}
	};

	private Rectangle4d fromRectangle, toRectangle;
	private AS3Animation fromAnim, toAnim;
	private NumericalAlphaFunction fromAlphaFunction, toAlphaFunction;

	/**
	 * Static factory method. Returns an instance which does a cross-dissolve
	 * zooming morph on whole images. The camera motion is chosen so that the
	 * effect is like moving the camera as the objects in the scene move closer
	 * or further away.
	 */
	public static CrossMorph newFlatZoomInstance(String id, RenderImage fromImage, RenderImage toImage) {
		// choose from (source) and to (destination) card rectangles. Use
		// canonical rectangles when one of the images is missing
		Rectangle4d toRectangle, fromRectangle;
		// With either image absent both rectangles are canonical, so the widths match, fromInFront
		// is false and the ramps come out as END_RAMP and EARLY_RAMP.
		if ((fromImage == null) || (toImage == null))
			toRectangle = fromRectangle = Card.CANONICAL_RECT;
		else {
			// The to image fills the canonical card and the from image is placed at the to image's
			// bounds expressed relative to the from image.
			Rectangle4d destBounds = toImage.getBoundsProportionalTo(fromImage);
			toRectangle = Card.CANONICAL_RECT;
			fromRectangle = destBounds;
		}

		// zoom from source to destination. the from image will be in front if
		// it's scaled larger than the to image
		boolean fromInFront = fromRectangle.getWidth() > toRectangle.getWidth();

		// load one image at full visibility while the other one fades in/out
		NumericalAlphaFunction fromAlphaFunction = fromInFront ? //
				LATE_RAMP : END_RAMP;
		// Whichever image is in front is the one that fades, so the one behind stays fully visible
		// and the frame never shows both half transparent.
		NumericalAlphaFunction toAlphaFunction = fromInFront ? //
				START_RAMP : EARLY_RAMP;

		// create new animation with line up sources
		AS3Animation fromAnim = (fromImage == null) || fromImage.isEmpty() ? //
				null : new StillImage(null, fromImage);
		AS3Animation toAnim = (toImage == null) || toImage.isEmpty() ? //
				null : new StillImage(null, toImage);
		return new CrossMorph(id, fromAnim, toAnim, //
				fromRectangle, toRectangle, //
				fromAlphaFunction, toAlphaFunction);
	}

	/**
	 * Creates a new instance with rectangle alignment based on the reference
	 * rectangle of each image and the given from and to alpha functions.
	 */
	public static CrossMorph newReferenceAlignmentInstance(String id, RenderImage fromImage, RenderImage toImage, //
			NumericalAlphaFunction fromAlphaFunction, NumericalAlphaFunction toAlphaFunction) {
		// choose rectangles from each image
		Rectangle4d fromRectangle = null;
		// Falls back to the canonical rectangle both for a null image and for an image with no
		// reference rectangle.
		if (fromImage != null)
			fromRectangle = fromImage.getReferenceRectangle(true);
		if (fromRectangle == null)
			fromRectangle = Card.CANONICAL_RECT;

		Rectangle4d toRectangle = null;
		if (toImage != null)
			toRectangle = toImage.getReferenceRectangle(true);
		if (toRectangle == null)
			toRectangle = Card.CANONICAL_RECT;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating ref align. From = " + fromImage + ", to = " + toImage); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			LOGGER.debug("fromRect: " + fromRectangle + ", toRect: " + toRectangle); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// create new animation with line up sources
		AS3Animation fromAnim = (fromImage == null) || fromImage.isEmpty() ? //
				null : new StillImage(null, fromImage);
		AS3Animation toAnim = (toImage == null) || toImage.isEmpty() ? //
				null : new StillImage(null, toImage);
		return new CrossMorph(id, fromAnim, toAnim, fromRectangle, toRectangle, //
				fromAlphaFunction, toAlphaFunction);
	}

	/**
	 * Returns a new instance of this animation with the given bounding
	 * rectangles from another instance and new images
	 */
	public static CrossMorph newTrackingInstance(String id, RenderImage fromImage, RenderImage toImage, CrossMorph tracked) {
		// Reuses the tracked morph's rectangles and ramps by reference, so the new morph moves
		// exactly like the tracked one; tracked must not be null.
		AS3Animation fromAnim = (fromImage == null) || fromImage.isEmpty() ? //
				null : new StillImage(null, fromImage);
		AS3Animation toAnim = (toImage == null) || toImage.isEmpty() ? //
				null : new StillImage(null, toImage);
		return new CrossMorph(id, fromAnim, toAnim, //
				tracked.getFromRectangle(), tracked.getToRectangle(), //
				tracked.getFromAlphaFunction(), tracked.getToAlphaFunction());
	}

	/**
	 * constructs new cross morph instance. the from rectangle is the proportion
	 * of the card which the from image will fill; likewise for the to
	 * rectangle.
	 */
	public CrossMorph(String id, AS3Animation fromAnim, AS3Animation toAnim, //
			Rectangle4d fromRectangle, Rectangle4d toRectangle, //
			NumericalAlphaFunction fromAlphaFunction, NumericalAlphaFunction toAlphaFunction) {
		super(id);
		this.fromAnim = fromAnim;
		this.toAnim = toAnim;
		this.fromRectangle = fromRectangle;
		this.toRectangle = toRectangle;
		this.fromAlphaFunction = fromAlphaFunction;
		this.toAlphaFunction = toAlphaFunction;
	}

	/**
	 * proportional rectangle of the card covered by the from animation
	 */
	public Rectangle4d getFromRectangle() {
		return fromRectangle;
	}

	/**
	 * proportional rectangle of the card covered by the to animation
	 */
	public Rectangle4d getToRectangle() {
		return toRectangle;
	}

	public NumericalAlphaFunction getFromAlphaFunction() {
		return fromAlphaFunction;
	}

	public NumericalAlphaFunction getToAlphaFunction() {
		return toAlphaFunction;
	}

	/**
	 * splits this animation into a list of animations, each of which has only
	 * one image layer, specified by the given list of layer patterns
	 */
	@Override
	public List<AS3Animation> splitByLayer(List<String> layerPatterns) {
		List<AS3Animation> result = new ArrayList<AS3Animation>();
		RenderImage fromImage = null, toImage = null;
		// Layers can be split only when both sides are still images; otherwise both images stay
		// null and an empty list is returned.
		if ((fromAnim instanceof StillImage) && (toAnim instanceof StillImage)) {
			fromImage = ((StillImage) fromAnim).getRenderedImage();
			toImage = ((StillImage) toAnim).getRenderedImage();
		}
		List<String> layerIDs;
		// Layer IDs come from the from image whenever it exists; layers present only in the to
		// image are not split out.
		if (fromImage != null)
			layerIDs = fromImage.getMatchingLayerIDs(layerPatterns);
		else if (toImage != null)
			layerIDs = toImage.getMatchingLayerIDs(layerPatterns);
		else
			return result;
		for (String layerID : layerIDs) {
			// load images for this layer
			RenderControl renderControl = RenderControl.getInstance();
			RenderImage splitFromImage = null, splitToImage = null;
			try {
				splitFromImage = fromImage == null ? null : //
						renderControl.getLayerImage(fromImage, layerID, //
								RenderControl.DEFAULT_CONDITION);
				splitToImage = toImage == null ? null : //
						renderControl.getLayerImage(toImage, layerID, //
								RenderControl.DEFAULT_CONDITION);
			} catch (Exception e) {
				// A failed load is only logged; the split is still created with whichever image is
				// null, and its ramps then fall back to canonical alignment for that side.
				LOGGER.warn("Error loading images: ", e); //$NON-NLS-1$
			}

			// create generator for this layer and add to result
			String splitID = getID() + "_" + layerID; //$NON-NLS-1$
			CrossMorph splitMorph = CrossMorph.newReferenceAlignmentInstance(splitID, //
					splitFromImage, splitToImage, //
					fromAlphaFunction, toAlphaFunction);
			// Copies the current duration, which may not yet be the preferred one if this morph
			// was never initialized.
			splitMorph.setDurationInMillis(getDurationInMillis());
			splitMorph.durationExplicit = durationExplicit || animationInitialized;
			result.add(splitMorph);
		}
		return result;
	}

	/**
	 * returns the animation as a string targeting ActionScript
	 */
	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException {
		initAnimation();
		return super.toAS3String(templates);
	}

	/**
	 * returns set of images involved in this animation
	 */
	@Override
	public Set<RenderImage> getImages(boolean renderableOnly) {
		initAnimation();
		return super.getImages(renderableOnly);
	}

	/**
	 * create animations and initialize animation list
	 */
	private void initAnimation() {
		// only do this once. return if already initialized
		if (animationInitialized)
			return;

		// convert source and destination bounds to canvas coordinates
		Rectangle4d fromRectImage = Card.CARD_RECT.fromProportional(fromRectangle);
		Rectangle4d toRectImage = Card.CARD_RECT.fromProportional(toRectangle);

		// zoom from source to destination. the from image will be in front if
		// it's scaled larger than the to image
		boolean fromInFront = fromRectangle.getWidth() > toRectangle.getWidth();

		// init keyframes
		MultiPropertyKeyframes fromKeyframes = null;
		MultiPropertyKeyframes toKeyframes = null;

		// each animation morphs from the from bounds to the to bounds while
		// its alpha is ramped out (from) or in (to)
		if (fromAnim != null) {
			// Both animations follow the same path from the from bounds to the to bounds, each
			// starting from its own rectangle, so the two images stay lined up during the zoom.
			fromKeyframes = AnimationUtils.getMorphKeyframes(fromRectImage, //
					fromRectImage, toRectImage);
			fromKeyframes.addKeyframe(AnimationUtils.ALPHA_PROPERTY, 0f, 1f);
			fromKeyframes.addKeyframe(AnimationUtils.ALPHA_PROPERTY, 1f, 0f);
			NumericalAlphaFunction rampFunc = //
			fromAlphaFunction == null ? chooseFromAlphaFunction() : fromAlphaFunction;
			// The ramp reshapes the linear 1 to 0 fade; for example STANDARD_FROM_RAMP keeps full
			// alpha until 0.6 of the duration and reaches 0 at 0.8.
			fromKeyframes.getKeyframes(AnimationUtils.ALPHA_PROPERTY) //
					.applyAlphaFunc(rampFunc, 1);
		}
		if (toAnim != null) {
			toKeyframes = AnimationUtils.getMorphKeyframes(toRectImage, //
					fromRectImage, toRectImage);
			toKeyframes.addKeyframe(AnimationUtils.ALPHA_PROPERTY, 0f, 0f);
			toKeyframes.addKeyframe(AnimationUtils.ALPHA_PROPERTY, 1f, 1f);
			NumericalAlphaFunction rampFunc = //
			toAlphaFunction == null ? chooseToAlphaFunction() : toAlphaFunction;
			toKeyframes.getKeyframes(AnimationUtils.ALPHA_PROPERTY) //
					.applyAlphaFunc(rampFunc, 1);
		}

		// create animation list in correct drawing order
		List<? extends AS3Animation> layerAnimations;
		List<MultiPropertyKeyframes> componentKeyframes;
		// Later entries are drawn on top, so the animation listed last is in front; nulls are
		// dropped so a single remaining side still forms a valid list.
		if (fromInFront) {
			layerAnimations = CollectionUtils.asListIgnoreNulls(//
					new AS3Animation[] { toAnim, fromAnim });
			componentKeyframes = CollectionUtils.asListIgnoreNulls(//
					new MultiPropertyKeyframes[] { toKeyframes, fromKeyframes });
		} else {
			layerAnimations = CollectionUtils.asListIgnoreNulls(//
					new AS3Animation[] { fromAnim, toAnim });
			componentKeyframes = CollectionUtils.asListIgnoreNulls(//
					new MultiPropertyKeyframes[] { fromKeyframes, toKeyframes });
		}
		setComponentAnimations(layerAnimations);
		setComponentKeyframes(componentKeyframes);
		// The preferred duration is used unless a duration was set explicitly.
		if (!durationExplicit)
			setDurationInMillis(getPreferredDuration());

		// set flag
		animationInitialized = true;
	}

	/**
	 * reports preferred duration based on the bounding rectangles
	 */
	public long getPreferredDuration() {
		// calculate duration based on the ratio of the smaller to the larger
		// rectangle width; bigger size changes take longer
		double ratio = fromRectangle.getWidth() / toRectangle.getWidth();
		if (ratio > 1.0)
			ratio = 1.0 / ratio;
		return Math.max(MIN_PREF_DURATION, //
				(long) (MAX_PREF_DURATION * (1.0 - ratio)));
	}

	/**
	 * chooses a ramp for the from animation
	 */
	private NumericalAlphaFunction chooseFromAlphaFunction() {
		// With nothing to cross-fade into, the from animation stays fully visible to the end.
		if (toAnim == null)
			return END_RAMP;
		return STANDARD_FROM_RAMP;
	}

	/**
	 * chooses a ramp for the to animation
	 */
	private NumericalAlphaFunction chooseToAlphaFunction() {
		// With nothing to fade from, the to animation is fully visible from the start.
		if (fromAnim == null)
			return START_RAMP;
		return STANDARD_TO_RAMP;
	}

	private boolean animationInitialized = false;
	private boolean durationExplicit = false;
	/**
	 * The standard pair overlaps between 0.6 and 0.8: the to image is fully in before the from
	 * image starts to fade.
	 */
	private final static NumericalAlphaFunction
		STANDARD_FROM_RAMP	= NumericalAlphaFunction.createRamp(0.6f, 0.8f);
	private final static NumericalAlphaFunction
		STANDARD_TO_RAMP 	= NumericalAlphaFunction.createRamp(0.0f, 0.6f);	
	private final static NumericalAlphaFunction
		EARLY_RAMP 		= NumericalAlphaFunction.createRamp(0.0f, 0.4f);
	private final static NumericalAlphaFunction
		LATE_RAMP 		= NumericalAlphaFunction.createRamp(0.8f, 1.0f);	
	private final static NumericalAlphaFunction 
		END_RAMP 		= NumericalAlphaFunction.createRamp(1.0f, 1.0f);
	private final static NumericalAlphaFunction	
		START_RAMP 		= NumericalAlphaFunction.createRamp(0.0f, 0.0f);
	private final static long MAX_PREF_DURATION = 1000;
	private final static long MIN_PREF_DURATION = 500;
	private final static Logger LOGGER = Logger.getLogger(CrossMorph.class);
}
