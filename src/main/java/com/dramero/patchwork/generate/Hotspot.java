/*
 * Models a clickable area on a card state, decoded from a hotspot element whose type and trans
 * attributes are colon-separated strings. The type decides the bounds; MESH hotspots derive theirs
 * from a rendered image at construction. The transition decides how createAutoTransitionState
 * builds an intermediate state between two card states, and that call also redirects the hotspot
 * to the new state. toAS3String renders the ID, destination, back-out flag and bounds.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.animation.AS3Animation;
import com.dramero.patchwork.animation.AnimationInstance;
import com.dramero.patchwork.animation.CompoundAnimation;
import com.dramero.patchwork.animation.CrossMorph;
import com.dramero.patchwork.animation.NumericalAlphaFunction;
import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class Hotspot implements AS3Convertible {

	//-------------------------------------------------------------------------
	//	XML decoding
	//-------------------------------------------------------------------------
	public enum Type { BUTTON, MESH, REGION };
	/**
	 * FLAT_ZOOM and CROSS_MORPH share one branch in createAutoTransitionState and differ only in
	 * the kind of morph made for each pair.
	 */
	public enum Transition 
	{ FLAT_ZOOM,
		CROSS_MORPH,
		ANIM_REF,
		REVERSE,
		NONE ; }
	
	public static final Rectangle4d DEFAULT_BOUNDS = new Rectangle4d(0.8, 0.8, 0.15, 0.15);
	
	//-------------------------------------------------------------------------
	//	XML names
	//-------------------------------------------------------------------------
	public static String ELEMENT_NAME = "hotspot";
	public static String ID_ATTR_NAME = "id";
	public static String DESTINATION_STATE_ID_ATTR_NAME = "destination_state_id";
	public static String TYPE_ATTR_NAME = "type";
	public static String TRANSITION_ATTR_NAME = "trans";
	
	//-------------------------------------------------------------------------
	//	XML decode
	//-------------------------------------------------------------------------
	public static DocumentNodeDecoder<Hotspot> DECODER = new DocumentNodeDecoder<Hotspot>() {

		// Any element not named hotspot gives null; otherwise all attributes go to the
		// constructor, which throws if trans or type is missing.
		public Hotspot decode(Node node) {
			assert node != null : "Null node";
			
			if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
			
			Map<String, String> attributes = XMLUtils.getAttributes(node);
			return new Hotspot(attributes);
		}
		
	};
	
	//-------------------------------------------------------------------------
	//	Data
	//-------------------------------------------------------------------------
	private String id;
	/**
	 * Proportional to reference image
	 */
	private Rectangle4d bounds;
	private final String transitionIDParam;
	private String destinationStateID;
	private final Type type;
	private final Transition transition;
	
	

	/**
	 * id is assigned first because the MESH branch looks up the image hotspot through getID().
	 */
	public Hotspot(Map<String, String> properties) {
		id = properties.get(ID_ATTR_NAME);
		destinationStateID = properties.get(DESTINATION_STATE_ID_ATTR_NAME);
		
		// For example "cross_morph:face" gives CROSS_MORPH with parameter face, while "anim_ref"
		// or "cross_morph:a:b" leave the parameter null because they do not split into exactly two
		// parts. A missing attribute makes split throw NullPointerException, and an unknown kind
		// makes valueOf throw IllegalArgumentException.
		String[] transitionStrings = properties.get(TRANSITION_ATTR_NAME).split(":");
		transition = Transition.valueOf(transitionStrings[0].toUpperCase());
		if (transition == Transition.NONE || transitionStrings.length != 2) {
			transitionIDParam = null;
		}
		else {
			transitionIDParam = transitionStrings[1];
		}
		
		
		
		// Format: "BUTTON", "MESH:<image id>", "REGION[:<bounds>]"
		String[] typeStrings = properties.get(TYPE_ATTR_NAME).split(":");
		
		// The same parsing rules apply; a MESH value with no image ID part throws
		// ArrayIndexOutOfBoundsException at typeStrings[1].
		type = Type.valueOf(typeStrings[0].toUpperCase());
		
		// Create the bounds
		switch(type) {
		case MESH:
			// Bounds = image bounds * hotspot bounds
			
			// Reference the image output
			ImageOutputID imageID = new ImageOutputID(typeStrings[1]);
			RenderImage image = null;
			try {
				// Lookup errors are only printed, so with assertions disabled a missing image
				// surfaces as a NullPointerException at the hotspot lookup below.
				image = RenderControl.getInstance().getRenderImage(imageID, RenderControl.DEFAULT_CONDITION);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			assert image != null : "Failed to find image: " + imageID;
			
			// Find the image hotspot
			Rectangle4d hotspotProjected = image.getHotspotProjectedBounds(getID());
			
			assert hotspotProjected != null : "Failed to find hotspot: " + getID();
			// get image size
			Rectangle4d boundsProjected = image.getProjectedBounds();
			
			bounds = boundsProjected.toProportional(hotspotProjected);
			
			break;
			
		case REGION:
			// A REGION with no bounds part keeps null bounds, which createAutoTransitionState may
			// later fill from a cross morph.
			bounds = (typeStrings.length > 1) ? new Rectangle4d(typeStrings[1]) : null;
			break;
			
			
		default:
			// BUTTON hotspots report DEFAULT_BOUNDS unless setBounds is called.
			bounds = null;
		}
	}
	
	

	//-------------------------------------------------------------------------
	//	Getter/setters
	//-------------------------------------------------------------------------
	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getDestinationStateID() {
		return destinationStateID;
	}

	public void setDestinationStateID(String destinationStateID) {
		this.destinationStateID = destinationStateID;
	}

	public Type getType() {
		return type;
	}
	
	public Transition getTransition() {
		return transition;
	}

	/**
	 * True only when bounds came from the type attribute, a mesh image or setBounds.
	 */
	public boolean hasExplicitBounds() {
		return bounds != null;
	}
	
	public Rectangle4d getBounds() {
		if (bounds == null) return DEFAULT_BOUNDS;
		
		return bounds;
	}

	
	public void setBounds(Rectangle4d bounds) {
		this.bounds = bounds;
	}

	/**
	 * The new state plays the animations and then auto-advances to toState, and this hotspot is
	 * pointed at it, so a click leads to the transition state and then to toState. NONE returns
	 * null and leaves the destination unchanged.
	 */
	public CardState createAutoTransitionState(String transitionStateID, CardState fromState, CardState toState) {
		
		List<? extends AS3Animation> animations = Collections.emptyList();
		
		// Create animations
		switch (transition) {
		case NONE:
			return null;
		case FLAT_ZOOM:
		case CROSS_MORPH: 
			animations = createCrossMorphTransitions(transitionStateID, fromState, toState);
			// Set the hotspot bounds if necessary
			if (getType() == Type.REGION && !hasExplicitBounds()) {
				// The last morph is taken as frontmost, and its from-rectangle becomes the
				// region's bounds.
				CrossMorph frontmost = (CrossMorph) CollectionUtils.last(animations);
				setBounds(frontmost.getFromRectangle());
			}
			break;
		case ANIM_REF:
			// Plays the animation named by the trans parameter, a null reference when there is
			// none.
			animations = java.util.Collections.singletonList(new AnimationInstance(null, transitionIDParam));
			break;
		case REVERSE: {
			// Wraps the parameter's animation, under this hotspot's ID, in a compound driven by
			// the REVERSE alpha function.
			CompoundAnimation reverse = new CompoundAnimation((String)null);
			reverse.setAlphaFunction(NumericalAlphaFunction.REVERSE);
			
			reverse.setComponentAnimations(java.util.Collections.singletonList(new AnimationInstance(id, transitionIDParam)));
			
			animations = java.util.Collections.singletonList(reverse);
			break; }
		}	
		
		CardState result = new CardState(transitionStateID);
		result.setAnimations(animations);
		result.setAutoTransitionStateID(toState.getID());
		
		// Set the background color, preferring the from state's
		String bgColor = null; 
		// For example a null from colour and a to colour of "0x000000" give "0x000000"; when both
		// are null the colour is set to null.
		if (fromState.getBgColor() != null) {
			bgColor = fromState.getBgColor();
		}
		else if (toState.getBgColor() != null) {
			bgColor = toState.getBgColor();
		}
		result.setBgColor(bgColor);
		
		
		// Set the hotspot destination
		setDestinationStateID(result.getID());
		
		return result;
	}
	
	
	

	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException {
		StringTemplate template = templates.getTemplate(getClass());
		assert template != null : "Missing template: " + getClass();
		
		
		template.setParameterValue("HOTSPOT_ID", getID());
		template.setParameterValue("DESTINATION_STATE_ID", getDestinationStateID());
		// Only BUTTON hotspots are flagged as back-out.
		template.setParameterValue("IS_BACKOUT", type == Type.BUTTON ? "true" : "false");
		
		// Hotspots without explicit bounds are written with DEFAULT_BOUNDS.
		template.setParameterValue("HOTSPOT_BOUNDS", getBounds().encode());
		
		return template.getProcessedText();
	}

	//-------------------------------------------------------------------------
	//	Object methods
	//-------------------------------------------------------------------------
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", destination = " + destinationStateID + "]";
	}
	
	//-------------------------------------------------------------------------
	//	Helpers
	//-------------------------------------------------------------------------
	/**
	 * Pairs the from and to animations by index and creates a cross morph for each pair.
	 * 
	 * If a track layer ID is given, the pair with that ID is morphed directly and the
	 * other pairs track its morph.
	 */
	public List<CrossMorph> createCrossMorphTransitions(final String transitionStateID, CardState fromState, CardState toState) {

		List<AS3Animation> fromAnimations = new ArrayList<AS3Animation>(fromState.getAnimations());
		List<AS3Animation> toAnimations = new ArrayList<AS3Animation>(toState.getAnimations());
		
		
		
		List<CrossMorph> transitionAnimations = new ArrayList<CrossMorph>();
		int trackIndex = -1;
		// Pairing stops at the shorter list, so extra animations in either state get no morph. For
		// example, take transitionIDParam "face", from [bg, face, hat] and to [sky, face, hat2,
		// extra]. This pass gives [null, morph, null] with trackIndex 1, and if several pairs
		// matched, trackIndex would end at the last.
		for (int i = 0; i < fromAnimations.size() && i < toAnimations.size(); i++) {
			AS3Animation fromAnim = fromAnimations.get(i);
			AS3Animation toAnim = toAnimations.get(i);
			
			if (transitionIDParam == null) {
				transitionAnimations.add(createNonTrackingTransition(fromAnim, toAnim));
			}
			// Only create a cross morph for equality in animation IDs
			else if (transitionIDParam.equals(fromAnim.getID()) && transitionIDParam.equals(toAnim.getID())) {
				transitionAnimations.add(createNonTrackingTransition(fromAnim, toAnim));
				trackIndex = i;
			}
			else {
				// Placeholder: creation must be done for tracking morphs
				transitionAnimations.add(null);
			}
		}
		
		
		// Must be done in a second round: tracking morphs need the track layer's morph
		for (int i = 0; i < transitionAnimations.size(); i++) {
			AS3Animation fromAnim = fromAnimations.get(i);
			AS3Animation toAnim = toAnimations.get(i);
			
			// Continuing the example, indexes 0 and 2 become tracking morphs that follow index 1's
			// morph. If no pair matched, each placeholder gets an ordinary morph and logs its own
			// warning.
			if (transitionAnimations.get(i) != null) continue;
			
			if (trackIndex == -1) {
				Logger.getLogger(getClass()).warn("Failed to find track layer: " + transitionIDParam);
				transitionAnimations.set(i, createNonTrackingTransition(fromAnim, toAnim));
			}
			else {
				transitionAnimations.set(i, createTrackingTransition(fromAnim, toAnim, transitionAnimations.get(trackIndex)));
			}
		}
		
		return transitionAnimations;
	}
	
	
	private CrossMorph createNonTrackingTransition(AS3Animation fromAnim, AS3Animation toAnim) {
		// Only each animation's first image is morphed; a transition other than FLAT_ZOOM yields a
		// reference-alignment morph.
		RenderImage fromImage = CollectionUtils.first(fromAnim.getImages(false));
		RenderImage toImage = CollectionUtils.first(toAnim.getImages(false));
		
		CrossMorph morph;
		if (transition == Transition.FLAT_ZOOM) {
			morph = CrossMorph.newFlatZoomInstance(null, fromImage, toImage);
		}
		else {
			// Don't set the rectangle
			morph = CrossMorph.newReferenceAlignmentInstance(null, fromImage, toImage, null, null);
		}
		
		return morph;
	}
	
	
	private CrossMorph createTrackingTransition(AS3Animation fromAnim, AS3Animation toAnim, CrossMorph track) {
		RenderImage fromImage = CollectionUtils.first(fromAnim.getImages(false));
		RenderImage toImage = CollectionUtils.first(toAnim.getImages(false));
		
		// The new morph follows the track morph built for the matched pair.
		return CrossMorph.newTrackingInstance(null, fromImage, toImage, track);
	}

	
	
}
