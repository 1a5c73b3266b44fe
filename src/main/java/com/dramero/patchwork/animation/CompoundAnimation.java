/*
 * Groups child animations with optional container keyframes, per-child keyframes, an alpha
 * function and a sequencer, built either through the setters or from a comp_anim XML element by
 * DECODER. toAS3String first calls simplify, which may return a still image or the single child
 * instead. Otherwise it fills the CompoundAnimation template, wrapping each child with the
 * ADD_TO_ARRAY template and each per-child keyframe set with ADD_CHILD_KEYFRAMES. Children get IDs
 * only when setComponentAnimations runs, so this animation's ID must already be set for them to be
 * named.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public class CompoundAnimation extends AS3Animation
{
	public static String ELEMENT_NAME = "comp_anim";

	public static DocumentNodeDecoder<CompoundAnimation> DECODER =
		new DocumentNodeDecoder<CompoundAnimation>()
	{
		@Override
		public CompoundAnimation decode(Node node)
		{
			assert node != null: "Null node";
			// A different local name returns null, meaning this decoder does not handle the node.
			if (!node.getLocalName().equals(ELEMENT_NAME))
				return null;

			Map<String, String> properties = XMLUtils.getAttributes(node);
			// XML attributes become the base properties; child elements are then decoded as
			// animations, container keyframes, alpha function and sequencer, in that order.
			CompoundAnimation result = new CompoundAnimation(properties);

			// Decode child animations.
			result.setComponentAnimations(XMLUtils.decodeChildren(node,
				AS3Animation.getSubclassDecoders()));

			// Decode container keyframes.
			MultiPropertyKeyframes keyframes = CollectionUtils.first(XMLUtils.decodeChildren(node,
				MultiPropertyKeyframes.getSubclassDecoders()));
			result.setContainerKeyframes(keyframes);

			// Decode alpha function.
			AlphaFunction alphaFunction = CollectionUtils.first(XMLUtils.decodeChildren(node,
				AlphaFunction.getSubclassDecoders()));
			result.setAlphaFunction(alphaFunction);

			// Decode sequencer.
			AnimationSequencer sequencer = CollectionUtils.first(XMLUtils.decodeChildren(node,
				AnimationSequencer.getSubclassDecoders()));
			result.setSequencer(sequencer);

			return result;
		}
	};

	/**
	 * Owned list that setComponentAnimations refills in place; getComponentAnimations returns this
	 * same list, so a caller's edits change what toAS3String emits.
	 */
	private final List<AS3Animation> componentAnimations =
		new ArrayList<AS3Animation>();

	/**
	 * Emitted by toAS3String with each entry's position as INDEX; the decoder never fills it.
	 */
	private final List<MultiPropertyKeyframes> componentKeyframes =
		new ArrayList<MultiPropertyKeyframes>();

	/**
	 * Keyframes that are applied to this compound animation (container).
	 */
	private MultiPropertyKeyframes containerKeyframes;

	private AnimationSequencer sequencer = null;

	public CompoundAnimation(Map<String, String> properties)
	{
		super(properties);
	}

	public CompoundAnimation(String id, long durationInMillis)
	{
		super(id, durationInMillis);
	}

	public CompoundAnimation(String id)
	{
		this(id, -1);
	}

	/**
	 * Sets the component animations of this compound animation. Components
	 * without an ID get one derived from the ID of this animation.
	 */
	public void setComponentAnimations(List<? extends AS3Animation> componentAnimations)
	{
		this.componentAnimations.clear();
		this.componentAnimations.addAll(componentAnimations);

		// With ID "chain" and three children where only the second lacks an ID, that child becomes
		// "chain-1": the index counts every child, named or not. With a null ID, no child is
		// renamed.
		if (this.getID() != null)
		{
			int childIndex = 0;
			for (AS3Animation animation: this.componentAnimations)
			{
				if (animation.getID() == null)
					animation.setID(this.getID() + "-" + childIndex);
				childIndex++;
			}
		}
	}

	public void setComponentKeyframes(List<MultiPropertyKeyframes> componentKeyframes)
	{
		this.componentKeyframes.clear();
		this.componentKeyframes.addAll(componentKeyframes);
	}

	public List<AS3Animation> getComponentAnimations()
	{
		return componentAnimations;
	}

	@Deprecated
	public void setContainerKeyframes(MultiPropertyKeyframes containerKeyframes)
	{
		this.containerKeyframes = containerKeyframes;
	}

	public void setSequencer(AnimationSequencer sequencer)
	{
		this.sequencer = sequencer;
	}

	public AS3Animation simplify()
	{
		// With no children, a still image with this ID and duration stands in for the compound.
		if (componentAnimations.size() == 0)
		{
			return new StillImage(this.getID(), null,
				this.getDurationInMillis());
		}
		else if (containerKeyframes == null && getAlphaFunction() == null &&
			componentAnimations.size() == 1)
		{
			AS3Animation animation = componentAnimations.get(0);

			if (animation.getDurationInMillis() == this.getDurationInMillis())
			{
				// When both have IDs the compound is kept, so the child's ID is not overwritten; a
				// child without an ID takes this ID, changing the child itself.
				if (this.getID() != null)
				{
					if (animation.getID() != null)
						return this;
					animation.setID(this.getID());
				}

				return animation;
			}
		}
		return this;
	}

	public final String containerKeyframesAsAS3String(TemplateLibrary templates)
		throws ParseException
	{
		// Null when no container keyframes are set, and that null is passed straight to the
		// template parameter.
		return (containerKeyframes == null ? null : containerKeyframes.
			toAS3String(templates));
	}

	public final String sequencerAsAS3String(TemplateLibrary templates)
		throws ParseException
	{
		return (sequencer == null ? null: sequencer.toAS3String(templates));
	}

	@Override
	public Set<RenderImage> getImages(boolean renderableOnly)
	{
		// The set merges images that several children share.
		Set<RenderImage> result = new HashSet<RenderImage>();

		for (AS3Animation anim: componentAnimations)
			result.addAll(anim.getImages(renderableOnly));

		return result;
	}

	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException
	{
		// A simplified result is rendered by its own toAS3String and template, not this one.
		AS3Animation simplified = simplify();
		if (simplified != this)
			return simplified.toAS3String(templates);

		StringTemplate template = templates.getTemplate(CompoundAnimation.class);
		assert template != null : "Missing template: " + CompoundAnimation.class;

		StringTemplate addToArrayTemplate = templates.getTemplate(
			AS3Animation.class, "ADD_TO_ARRAY");
		assert addToArrayTemplate != null: "Missing template: ADD_TO_ARRAY";

		StringTemplate addChildKeyframesTemplate = templates.getTemplate(
			CompoundAnimation.class, "ADD_CHILD_KEYFRAMES");
		assert addChildKeyframesTemplate != null: "Missing template: " +
			"ADD_CHILD_KEYFRAMES";

		// Build animation defs.
		StringBuilder animDefList = new StringBuilder();
		for (AS3Animation anim : getComponentAnimations())
		{
			// The same template object serves every child, so its values are cleared before each
			// fill.
			addToArrayTemplate.clearParameterValues();
			addToArrayTemplate.setParameterValue("ANIMATION",
				anim.toAS3String(templates));
			animDefList.append(addToArrayTemplate.getProcessedText());
		}

		StringBuilder childKeyframesList = new StringBuilder();
		int index = 0;
		for (MultiPropertyKeyframes keyframes : componentKeyframes)
		{
			addChildKeyframesTemplate.clearParameterValues();
			// INDEX is the zero-based position in componentKeyframes.
			addChildKeyframesTemplate.setParameterValue("INDEX", index);
			addChildKeyframesTemplate.setParameterValue("KEYFRAMES", keyframes.
				toAS3String(templates));
			childKeyframesList.append(addChildKeyframesTemplate.getProcessedText());
			index++;
		}

		template.setParameterValueQuoted("ID", this.getID());
		template.setParameterValue("ANIMATION_LAYERS", animDefList.toString());
		template.setParameterValue("DURATION_IN_MILLIS",
			durationAsAS3String());
		template.setParameterValue("ALPHA_FUNCTION",
			alphaFunctionAsAS3String(templates));
		template.setParameterValue("CONTAINER_KEYFRAMES",
			containerKeyframesAsAS3String(templates));
		template.setParameterValue("CHILD_KEYFRAMES",
			childKeyframesList.toString());
		template.setParameterValue("SEQUENCER",
			sequencerAsAS3String(templates));

		return template.getProcessedText();
	}
}
