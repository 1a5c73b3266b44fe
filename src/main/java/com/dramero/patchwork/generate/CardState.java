/*
 * Models one state of a card: its hotspots, animations, link criteria, conditional transitions,
 * masks, background colour and shadow settings, decoded from a card_state element. After decoding,
 * Card calls init to attach the state to its card. Only then can the state resolve inherit_from_id
 * through card.getState, putting the inherited state's lists ahead of its own and falling back to
 * that state's background colour. Shadow images come from a static default set built from a blank
 * image when the first CardState is constructed. When gen_shadow is set, they are built lazily
 * from a composite of the first image of each animation instead. toAS3String renders all of this
 * through the template library.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.animation.AS3Animation;
import com.dramero.patchwork.animation.AnimationMask;
import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.generate.condition.CardLinkCriteria;
import com.dramero.patchwork.generate.condition.ConditionalStateTransition;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Dimension;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class CardState
{
	public static String ELEMENT_NAME = "card_state";
	public static String ID_ATTR_NAME = "id";
	public static String GEN_SHADOW_ATTR_NAME = "gen_shadow";
	public static String SPAWN_CARD_ID_ATTR_NAME = "spawn_card_id";
	public static String BG_COLOR_ATTR_NAME = "bg_color";
	public static String AUTO_TRANSITION_ID_ATTR_NAME = "transition_to_id";
	public static String INHERIT_FROM_ID_ATTR_NAME = "inherit_from_id";
	public static String GRID_ANCHORED_ATTR_NAME = "grid_anchored";
	
	/**
	 * A missing gen_shadow or grid_anchored attribute gives false through Boolean.valueOf(null);
	 * other missing attributes leave their field null.
	 */
	public static DocumentNodeDecoder<CardState> DECODER = new DocumentNodeDecoder<CardState>()
	{
		@Override
		public CardState decode(Node node) {
			assert(node != null) : "Null node";
			
			if (!node.getLocalName().equals(ELEMENT_NAME))
				return null;
			
			Map<String, String> attributes = XMLUtils.getAttributes(node);
			
			CardState result = new CardState(attributes.get(ID_ATTR_NAME));
			result.setAnimations(XMLUtils.decodeChildren(node, AS3Animation.getSubclassDecoders()));
			result.setHotspots(XMLUtils.decodeChildren(node, Hotspot.DECODER));
			result.setCardLinkCriteria(XMLUtils.decodeChildren(node, CardLinkCriteria.DECODER));
			result.setConditionalTransitions(XMLUtils.decodeChildren(node, ConditionalStateTransition.DECODER));
			result.setAnimationMasks(XMLUtils.decodeChildren(node, AnimationMask.DECODER));
			
			result.setAutoTransitionStateID(attributes.get(AUTO_TRANSITION_ID_ATTR_NAME));
			result.setSpawnCardID(attributes.get(SPAWN_CARD_ID_ATTR_NAME));
			result.setGenerateShadow(Boolean.valueOf(attributes.get(GEN_SHADOW_ATTR_NAME)));
			result.setBgColor(GameConfig.interpretRGBConstant(attributes.get(BG_COLOR_ATTR_NAME)));
			result.setInheritFromID(attributes.get(INHERIT_FROM_ID_ATTR_NAME));
			result.setGridAnchored(Boolean.valueOf(attributes.get(GRID_ANCHORED_ATTR_NAME)));
			
			return result;
		}
	};

	private final String id;
	/**
	 * These lists hold this state's own entries only; the getters add inherited ones. The
	 * constructor's empty-list defaults mean a state built without setters yields empty lists, not
	 * null.
	 */
	private List<? extends AS3Animation> animations;
	private List<Hotspot> hotspots;
	private List<CardLinkCriteria> cardLinkCriteria;
	private List<ConditionalStateTransition> conditionalTransitions;
	private List<AnimationMask> animationMasks;
	private String autoTransitionStateID;
	private String spawnCardID;
	private String bgColor;
	private boolean generateShadow;
	private String inheritFromID;
	private boolean isGridAnchored;
	
	/**
	 * Set by init and null until then; while null, inheritance is off and getQualifiedID throws a
	 * NullPointerException.
	 */
	private Card card;
	/**
	 * Cache for custom shadows, filled by the first getShadowImages call when generateShadow is
	 * true.
	 */
	private List<RenderImage> shadowImages;
	
	/**
	 * Shared by every state and built in the first constructor call; until then
	 * getDefaultShadowImages returns an empty list instead of null.
	 */
	private static List<RenderImage> DEFAULT_SHADOW_IMAGES;
	
	public static List<RenderImage> getDefaultShadowImages() {
		if (DEFAULT_SHADOW_IMAGES == null)
			return Collections.emptyList();
		else
			return DEFAULT_SHADOW_IMAGES;
	}
	
	

	public CardState(String id)
	{
		this.id = id;		
		
		animations = Collections.emptyList();
		cardLinkCriteria = Collections.emptyList();
		conditionalTransitions = Collections.emptyList();
		hotspots = Collections.emptyList();
		animationMasks = Collections.emptyList();
		
		// Builds the defaults once from a blank CARD_SIZE dummy image named "default"; later
		// constructions reuse them.
		if (DEFAULT_SHADOW_IMAGES == null)
			DEFAULT_SHADOW_IMAGES = generateShadows(RenderControl.getInstance().createDummy("default", new Dimension(Card.CARD_SIZE, Card.CARD_SIZE)));
	}
	
	public void init(Card card) throws IOException
	{
		this.card = card;
	}
	
	public String getID() {
		return id;
	}
	
	/**
	 * Joins the card ID and state ID with a dot, e.g. card "door" and state "open" give
	 * "door.open"; getCompositeImage uses it to name the composite.
	 */
	public String getQualifiedID() {
		return getCard().getId() + "." + id; 
	}
	
	/**
	 * Inherited hotspots come first, then this state's own. The parent's getHotspots recurses, so
	 * a chain of inherit_from_id links contributes entries from the root down.
	 */
	public List<Hotspot> getHotspots() {
		CardState inheritFrom = getInheritFromState();
		if (inheritFrom != null)
			return CollectionUtils.concatenate(inheritFrom.getHotspots(), hotspots);
		else
			return hotspots;
	}

	public void setHotspots(List<Hotspot> hotspots) {
		this.hotspots = hotspots;
	}

	/**
	 * When inheriting, it builds a fresh list on each call with the parent's animations first;
	 * with no parent it returns the stored list itself.
	 */
	public List<? extends AS3Animation> getAnimations()
	{
		CardState inheritFrom = getInheritFromState();
		if (inheritFrom != null)
		{
			List<AS3Animation> result = new ArrayList<AS3Animation>();
			result.addAll(inheritFrom.getAnimations());
			result.addAll(animations);
			return result;
		}
		else
			return animations;
	}
	
	public void setAnimations(List<? extends AS3Animation> animations) {
		this.animations = animations;
	}
	
	public List<CardLinkCriteria> getCardLinkCriteria() {
		CardState inheritFrom = getInheritFromState();
		if (inheritFrom != null)
			return CollectionUtils.concatenate(inheritFrom.getCardLinkCriteria(), cardLinkCriteria);
		else
			return cardLinkCriteria;
	}

	public void setCardLinkCriteria(List<CardLinkCriteria> cardLinkCriteria) {
		this.cardLinkCriteria = cardLinkCriteria;
	}

	public List<ConditionalStateTransition> getConditionalTransitions() {
		CardState inheritFrom = getInheritFromState();
		if (inheritFrom != null)
			return CollectionUtils.concatenate(inheritFrom.getConditionalTransitions(), conditionalTransitions);
		else
			return conditionalTransitions;
	}

	public void setConditionalTransitions(List<ConditionalStateTransition> conditionalTransitions) {
		this.conditionalTransitions = conditionalTransitions;
	}
	
	public void setAnimationMasks(List<AnimationMask> animationMasks) {
		this.animationMasks = animationMasks;
	}
	
	/**
	 * Masks are not inherited; only this state's own masks are returned.
	 */
	public List<AnimationMask> getAnimationMasks() {
		return animationMasks;
	}
	
	/**
	 * This state's own bg_color wins; otherwise the nearest ancestor that has one supplies it, and
	 * null means no state in the chain sets one.
	 */
	public String getBgColor() {
		if (bgColor != null)
			return bgColor;
		
		CardState inheritFrom = getInheritFromState();
		return (inheritFrom == null) ? null : inheritFrom.getBgColor();
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public Card getCard() {
		return card;
	}
	
	public void setAutoTransitionStateID(String autoTransitionStateID) {
		this.autoTransitionStateID = autoTransitionStateID;
	}

	public void setSpawnCardID(String spawnCardID) {
		this.spawnCardID = spawnCardID;
	}

	public void setGenerateShadow(boolean generateShadow) {
		this.generateShadow = generateShadow;
	}

	public void setInheritFromID(String inheritFromID) {
		this.inheritFromID = inheritFromID;
	}

	public void setGridAnchored(boolean isGridAnchored) {
		this.isGridAnchored = isGridAnchored;
	}
	
	public boolean isGridAnchored() {
		return isGridAnchored;
	}
	
	/**
	 * With generateShadow set, the first call composites and caches the result, and later calls
	 * reuse the cache. Otherwise the static defaults are returned.
	 */
	public List<RenderImage> getShadowImages() throws IOException {
		if (generateShadow) {
			// Lazy init for custom shadows
			if (shadowImages == null)
				shadowImages = generateShadows(getCompositeImage());
			return shadowImages;
		}		
		return DEFAULT_SHADOW_IMAGES;
	}

	public String toAS3String(TemplateLibrary templates) throws ParseException, IOException
	{
		StringTemplate template = templates.getTemplate(getClass());
		assert(template != null) : "Missing template: " + getClass();
		
		StringTemplate addToArrayTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_ARRAY");
		assert(addToArrayTemplate != null) : "Missing template: ADD_TO_ARRAY";
		
		// Uses getAnimations, so inherited animations are emitted too, each wrapped by the
		// ADD_TO_ARRAY template.
		StringBuilder animDefList = new StringBuilder();
		for (AS3Animation anim : getAnimations()) {
			addToArrayTemplate.clearParameterValues();
			addToArrayTemplate.setParameterValue("ANIMATION", anim.toAS3String(templates));
			animDefList.append(addToArrayTemplate.getProcessedText());
		}
		
		template.clearParameterValues();
		template.setParameterValue("HOTSPOTS", AS3ConversionUtils.toDelimitedList(getHotspots(), templates, ","));
		template.setParameterValue("CARD_LINK_CRITERIA", AS3ConversionUtils.toDelimitedList(getCardLinkCriteria(), templates, ","));
		template.setParameterValue("CONDITIONAL_TRANSITIONS", AS3ConversionUtils.toDelimitedList(getConditionalTransitions(), templates, ","));
		template.setParameterValue("ANIMATIONS", animDefList.toString());
		// Masks are concatenated with no separator, unlike the comma-separated hotspot, criteria
		// and transition lists.
		template.setParameterValue("MASKS", AS3ConversionUtils.toDelimitedList(getAnimationMasks(), templates, ""));
		template.setParameterValue("CARD_STATE_ID", getID());
		// The quoted setter is used for these two optional IDs, which are null when their
		// attributes were absent.
		template.setParameterValueQuoted("TRANSITION_STATE_ID", autoTransitionStateID);
		template.setParameterValueQuoted("SPAWN_CARD_ID", spawnCardID);
		String bgColor = getBgColor();
		// With no colour anywhere in the chain, a fallback value is written with BG_ALPHA 0; any
		// colour that is set gets alpha 1.
		template.setParameterValue("BG_COLOR", (bgColor == null) ? "0xEEEEEE" : bgColor);
		template.setParameterValue("BG_ALPHA", Integer.toString((bgColor == null) ? 0 : 1));
		template.setParameterValue("IS_GRID_ANCHORED", Boolean.toString(isGridAnchored));
		
		// Custom shadows
		
		if (generateShadow) {
			
			// CUSTOM_SHADOW is filled only for states with gen_shadow; because the template was
			// cleared above, other states leave it unset.
			StringTemplate customShadowTemplate = templates.getTemplate(getClass(), "CUSTOM_SHADOW");
			assert(customShadowTemplate != null) : "Missing template: CUSTOM_SHADOW";
			
			StringTemplate shadowImageTemplate = templates.getTemplate("SHADOW_IMAGE");
			assert(shadowImageTemplate != null) : "Missing template: SHADOW_IMAGE";
			
			StringBuilder shadows = new StringBuilder();
			// May build the composite now if it is not cached yet, which needs init to have run
			// because the composite is named by getQualifiedID.
			List<RenderImage> shadowImages = getShadowImages();
			int index = 0;
			for (RenderImage shadowImage : shadowImages) {
				shadowImageTemplate.setParameterValue("IMAGE_NAME", shadowImage.getImageFilename());
				shadowImageTemplate.setParameterValue("IMAGE_INDEX", Integer.toString(index++));
				shadowImageTemplate.setParameterValue("IMAGE_COUNT", Integer.toString(shadowImages.size()));
				shadows.append(shadowImageTemplate.getProcessedText());
			}		
			
			customShadowTemplate.setParameterValue("SHADOW_IMAGES", shadows.toString());
			customShadowTemplate.setParameterValue("CARD_STATE_ID", getID());
			template.setParameterValue("CUSTOM_SHADOW", customShadowTemplate.getProcessedText());
		}
		
		return template.getProcessedText();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + "]";
	}
	
	/**
	 * Takes only the first image of each animation, skipping null results, and composites them
	 * under the qualified ID; e.g. animations with images [a1, a2] and [b1] composite a1 and b1.
	 */
	private RenderImage getCompositeImage() throws IOException
	{
		List<RenderImage> imagesToComposite = new ArrayList<RenderImage>();
		for (AS3Animation anim : getAnimations())
			CollectionUtils.addIfNotNull(imagesToComposite, CollectionUtils.first(anim.getImages(true)));

		return RenderControl.getInstance().createComposite(getQualifiedID(), imagesToComposite);
	}
	
	/**
	 * A missing or empty composite gives an empty list without calling generateShadows. Otherwise
	 * SHADOW_STAGES stages are generated over the radius and alpha ranges below, with no extra
	 * filters.
	 */
	private List<RenderImage> generateShadows(RenderImage composite)
	{
		if (composite == null || composite.isEmpty())
			return Collections.emptyList();
		
		List<? extends ImageFilter> filters = Collections.emptyList();
		
		return composite.generateShadows(SHADOW_STAGES, SHADOW_RADIUS_RANGE, SHADOW_ALPHA_RANGE, filters);
	}

	
	/**
	 * Null when no inherit_from_id is set, before init, or when the card has no state with that
	 * ID.
	 */
	private CardState getInheritFromState()
	{
		if (inheritFromID == null)
			return null;
		if (card == null)
			return null;
		else
			return card.getState(inheritFromID);
	}

	
	/**
	 * Shadow parameters for generateShadows: 2 stages, radius from 4 to 15 and alpha from 0.5 to
	 * 0.8; RenderImage decides how the stages span these ranges.
	 */
	private static final Range<Integer> SHADOW_RADIUS_RANGE = new Range<Integer>(4, 15);
	private static final Range<Float> SHADOW_ALPHA_RANGE = new Range<Float>(0.5f, 0.8f);
	private static final int SHADOW_STAGES = 2;
}
