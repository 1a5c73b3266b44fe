/*
 * Decodes a card element from an XML document into a Card and generates ActionScript source for
 * it. DECODER reads the card's attributes and decodes its child states, animations and keyframe
 * sets. The constructor then indexes the states by ID, binds each state to the card and collects
 * the images the states and animations need. It also appends one generated transition state per
 * hotspot that has a transition. toAS3String fills the template library's templates with all
 * states, resources, default shadow images and ID-bearing animations and keyframes. States keep a
 * reference back to the card, which they use to look up the states they inherit from.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.animation.AS3Animation;
import com.dramero.patchwork.animation.MultiPropertyKeyframes;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Card
{
	public static String ELEMENT_NAME = "card";
	public static String ID_ATTR_NAME = "id";
	public static String STARTING_SATE_ID_ATTR_NAME = "starting_state_id";
	public static String STARTING_COORDS_ATTR_NAME = "starting_coords";
	
	/**
	 * Side length shared by CARD_RECT and CARD_DIMENSION; CardState also uses it to size the blank
	 * image behind the default shadows.
	 */
	public static int CARD_SIZE = 300;
	public static Rectangle4d CARD_RECT = new Rectangle4d(0, 0, CARD_SIZE, CARD_SIZE);
	public static Rectangle4d CANONICAL_RECT = new Rectangle4d(0, 0, 1, 1);
	public static Dimension CARD_DIMENSION = new Dimension(CARD_SIZE, CARD_SIZE);
	
	
	// Returns the card ID if the document's root element is a card, otherwise null
	public static String getCardID(Document document)
	{
		Node docNode = document.getDocumentElement();
		if (docNode.getLocalName().equals(ELEMENT_NAME))
			return XMLUtils.getAttributes(docNode).get(ID_ATTR_NAME);
		
		return null;
	}
	
	/**
	 * Returns null for any element other than card. It also returns null, after logging a warning,
	 * when building the Card throws an IOException, for instance while a state produces its shadow
	 * images.
	 */
	public static DocumentNodeDecoder<Card> DECODER = new DocumentNodeDecoder<Card>() {
		@Override
		public Card decode(Node node) {
			assert(node != null) : "Null node";
			
			if (!node.getLocalName().equals(Card.ELEMENT_NAME))
				return null;
			
			Map<String, String> attributes = XMLUtils.getAttributes(node);
			
			Card result;
			try {				
				// Child elements are decoded by type, and the starting coordinates come from
				// StringUtils.decodePoint applied to the starting_coords attribute.
				result = new Card(
						attributes.get(ID_ATTR_NAME),
						XMLUtils.decodeChildren(node, CardState.DECODER),
						XMLUtils.decodeChildren(node, AS3Animation.getSubclassDecoders()),
						XMLUtils.decodeChildren(node, MultiPropertyKeyframes.getSubclassDecoders()),
						attributes.get(STARTING_SATE_ID_ATTR_NAME),
						StringUtils.decodePoint(attributes.get(STARTING_COORDS_ATTR_NAME)));
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// before the IOException one; both log and give null.
				Logger.getLogger(Card.class).warn("Failed to instantiate: ", e);
				return null;
			}
			catch (IOException e) {
				Logger.getLogger(Card.class).warn("Failed to instantiate: ", e);
				return null;
			}
			
			return result;
		}
		};
		
		/**
		 * Reads only the id attribute of a card element, without constructing the card or its
		 * states; non-card elements give null.
		 */
		public static DocumentNodeDecoder<String> ID_DECODER = new DocumentNodeDecoder<String>() {
			@Override
			public String decode(Node node) {
				assert(node != null) : "Null node";
				
				if (!node.getLocalName().equals(Card.ELEMENT_NAME))
					return null;
				
				Map<String, String> attributes = XMLUtils.getAttributes(node);
				return attributes.get(ID_ATTR_NAME);
			}
		};
		
	private final String id;
	/**
	 * Insertion-ordered: decoded states come first, in document order, then generated transition
	 * states, which fixes the order in which getStates and toAS3String emit them.
	 */
	private final Map<String, CardState> statesByID;
	private final List<AS3Animation> animations;
	private final List<MultiPropertyKeyframes> keyframes;
	/**
	 * Images from each decoded state's shadows and animations and from the card's own animations;
	 * as a HashSet it keeps images that are equal by equals/hashCode only once.
	 */
	private final Set<RenderImage> images;
	private final String startingStateID;
	private final Point startingCoords;
		
	public Card(String id,
			List<CardState> states,
			List<AS3Animation> animations,
			List<MultiPropertyKeyframes> keyframes,
			String startingStateID,
			Point startingCoords) throws FileNotFoundException, IOException
	{
		this.id = id;
		
		statesByID = new LinkedHashMap<String, CardState>();
		
		this.animations = animations;
		this.keyframes = keyframes;
		
		// Every state must be in the map before any state is initialised, because inherited
		// hotspots, animations and shadows are resolved through card.getState.
		for (CardState state : states)
			statesByID.put(state.getID(), state);
		
		this.startingStateID = startingStateID;
		this.startingCoords = startingCoords;
		
		images = new HashSet<RenderImage>();
		
		// Init states, register images
		
		Collection<CardState> nonTransitionStates = new ArrayList<CardState>(statesByID.values());
		// init must run before getShadowImages: a state with custom shadows builds its composite
		// from getAnimations and getQualifiedID, and both reach the card.
		for (CardState state : nonTransitionStates) {
			state.init(this);
			images.addAll(state.getShadowImages());
			for (AS3Animation anim : state.getAnimations()) {
				images.addAll(anim.getImages(true));
			}
		}
		
		// Register animation images
		
		for (AS3Animation anim : animations)
			images.addAll(anim.getImages(true));
		
		// Generate hotspot transitions
		
		generateHotspotTransitions();
	}
	
	public String getId() {
		return id;
	}
	
	public List<CardState> getStates() {
		return new ArrayList<CardState>(statesByID.values());
	}
	
	public CardState getState(String id) {
		return statesByID.get(id);
	}
	
	public String getStartingStateID() {
		return startingStateID;
	}
	
	public Collection<RenderImage> getImages() {
		return images;
	}

	public String toAS3String(TemplateLibrary templates) throws ParseException, FileNotFoundException, IOException
	{
		// Builds each section in its own buffer, then clears the card template and fills all of
		// its parameters in one pass.
		StringTemplate template = templates.getTemplate(getClass());
		assert(template != null) : "Missing template: " + getClass();
		
		StringTemplate resourceTemplate = templates.getTemplate(getClass(), "RESOURCE");
		assert(resourceTemplate != null) : "Missing template: RESOURCE";
		
		StringTemplate shadowImageTemplate = templates.getTemplate("SHADOW_IMAGE");
		assert(shadowImageTemplate != null) : "Missing template: SHADOW_IMAGE";
		
		StringTemplate addAnimToDictTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_DICTIONARY");
		assert(addAnimToDictTemplate != null) : "Missing template: ADD_TO_DICTIONARY";
		
		StringTemplate addKeyframesToDictTemplate = templates.getTemplate(MultiPropertyKeyframes.class, "ADD_TO_DICTIONARY");
		assert(addKeyframesToDictTemplate != null) : "Missing template: ADD_TO_DICTIONARY";
		
		StringBuilder stateDefList = new StringBuilder();
		for (CardState state : getStates())
			stateDefList.append(state.toAS3String(templates));
		
		StringBuilder resources = new StringBuilder();
		// resourceTemplate is reused for every image without clearing; both of its parameters are
		// overwritten on each pass, so no value carries over from the previous image.
		for (RenderImage resource : getImages()) {
			resourceTemplate.setParameterValue("IMAGE_NAME", resource.getImageFilename());
			resourceTemplate.setParameterValue("IMAGE_OFFSET", StringUtils.encodePoint(resource.getOffset()));
			resources.append(resourceTemplate.getProcessedText());
		}
				
		StringBuilder shadows = new StringBuilder();
		// The card lists the shared default shadows whatever its states' gen_shadow flags are;
		// with three images the entries get IMAGE_INDEX 0, 1, 2 and IMAGE_COUNT 3 each.
		List<RenderImage> shadowImages = CardState.getDefaultShadowImages();
		int index = 0;
		for (RenderImage shadowImage : shadowImages) {
			shadowImageTemplate.setParameterValue("IMAGE_NAME", shadowImage.getImageFilename());
			shadowImageTemplate.setParameterValue("IMAGE_INDEX", Integer.toString(index++));
			shadowImageTemplate.setParameterValue("IMAGE_COUNT", Integer.toString(shadowImages.size()));
			shadows.append(shadowImageTemplate.getProcessedText());
		}		
		
		StringBuilder animDefList = new StringBuilder();
		for (AS3Animation anim : animations) {
			// Animations without an ID are left out of the dictionary, although the constructor
			// still registered their images.
			if (anim.getID() == null)
				continue;
			addAnimToDictTemplate.clearParameterValues();
			addAnimToDictTemplate.setParameterValue("ID", anim.getID());
			addAnimToDictTemplate.setParameterValue("ANIMATION", anim.toAS3String(templates));
			animDefList.append(addAnimToDictTemplate.getProcessedText());	
		}
		
		StringBuilder keyframesDefList = new StringBuilder();
		for (MultiPropertyKeyframes pkf : keyframes) {
			// As with animations, keyframe sets without an ID are not added to the dictionary.
			if (pkf.getID() == null)
				continue;
			addKeyframesToDictTemplate.clearParameterValues();
			addKeyframesToDictTemplate.setParameterValue("ID", pkf.getID());
			addKeyframesToDictTemplate.setParameterValue("KEYFRAMES", pkf.toAS3String(templates));
			keyframesDefList.append(addKeyframesToDictTemplate.getProcessedText());
		}
		
		template.clearParameterValues();
		template.setParameterValue("CARD_ID", getId());
		template.setParameterValue("CARD_STATES", stateDefList.toString());
		template.setParameterValue("STARTING_STATE_ID", getStartingStateID());
		template.setParameterValue("COORDS", StringUtils.encodePoint(startingCoords));
		template.setParameterValue("ANIMATIONS", animDefList.toString());
		template.setParameterValue("KEYFRAMES", keyframesDefList.toString());
		template.setParameterValue("RESOURCES", resources.toString());
		template.setParameterValue("SHADOW_IMAGES", shadows.toString());
		
		return template.getProcessedText();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + "]";
	}

	
	private void generateHotspotTransitions() throws FileNotFoundException, IOException
	{		
		// Iterates over a snapshot because new transition states are put into statesByID inside
		// the loop; this also means generated states are not themselves scanned for hotspots.
		for (CardState state : new ArrayList<CardState>(statesByID.values())) {
			for (Hotspot hotspot : state.getHotspots()) {
				
				// Get destination
				
				Hotspot.Transition transitionType = hotspot.getTransition();
				// Hotspots whose transition is NONE get no intermediate state.
				if (transitionType == Hotspot.Transition.NONE)
					continue;
				
				CardState destinationState = statesByID.get(hotspot.getDestinationStateID());
				// A hotspot pointing at an unknown state is logged and skipped, and the card is
				// still built.
				if (destinationState == null) {
					Logger.getLogger(getClass()).warn("Hotspot detination state not found: " + hotspot.getDestinationStateID());
					continue;
				}
					
				// Transition IDs join the source and destination IDs with a double underscore,
				// e.g. states "open" and "closed" give "open__closed".
				String transitionStateID = getUniqueStateID(state.getID() + "__" + destinationState.getID());
				CardState transition = hotspot.createAutoTransitionState(transitionStateID, state, destinationState);
				transition.init(this);
				
				statesByID.put(transition.getID(), transition);
			}
		}
	}
	
	/**
	 * Appends 0, 1, 2… to the desired ID until the result is unused: if "a__b" and "a__b0" exist,
	 * it returns "a__b1". Each suffix is added to the original ID, not to the previous candidate.
	 */
	private String getUniqueStateID(String desiredID)
	{
		String result = desiredID;
		int index = 0;
		while (statesByID.containsKey(result))
			result = desiredID + index++;
		return result;
	}
}
