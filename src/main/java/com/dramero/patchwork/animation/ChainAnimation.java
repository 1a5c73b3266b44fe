package com.dramero.patchwork.animation;

import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Builds a chain of animations in which each link is shown in turn over one cycle and at most
 * visibleLinks links are shown at once.
 */
public class ChainAnimation extends AnimationGenerator
{
	// Parameters.
	public static final String PARAM_ANIM_IDS = "animIDs";
	public static final String PARAM_KF_ID = "kfID";
	public static final String PARAM_VISIBLE_LINKS = "visibleLinks";
	public static final String PARAM_LOOP_COUNT = "loopCount";

	@Override
	protected Set<String> getRequiredParameters()
	{
		// The following parameters must be specified:
		//  animIDs
		//  kfID
		return CollectionUtils.asHashSetIgnoreNulls(new String[] { PARAM_ANIM_IDS, PARAM_KF_ID });
	}

	@Override
	public AS3Animation createAnimation(
		String id, long duration, Properties parameters)
	{
		CompoundAnimation result = new CompoundAnimation(id, duration);

		// Extract the animation parameters.
		String[] animIDs = StringUtils.decodeStringArray(parameters.getProperty(
			PARAM_ANIM_IDS), ",");
		String kfID = parameters.getProperty(PARAM_KF_ID);

		// An empty animIDs value gives zero links, and createKeyframes is then never called, so no
		// division by zero occurs.
		int totalLinks = animIDs.length;

		// Unless otherwise specified, all links in the chain are visible.
		int visibleLinks = totalLinks;
		if (parameters.containsKey(PARAM_VISIBLE_LINKS))
			visibleLinks = Integer.valueOf(parameters.getProperty(PARAM_VISIBLE_LINKS));

		// If looping is not specified, default to 1 loop.
		int loopCount = 1;
		if (parameters.containsKey(PARAM_LOOP_COUNT))
			loopCount = Integer.valueOf(parameters.getProperty(PARAM_LOOP_COUNT));

		// Create link animations.
		List<AS3Animation> linkAnimations = createLinkAnimations(kfID, animIDs,
			id + "-link");
		result.setComponentAnimations(linkAnimations);

		// Create and set sequencer.
		result.setSequencer(createSequencer(totalLinks, visibleLinks));

		// Set optional alpha function.
		if (loopCount > 1)
		{
			NumericalAlphaFunction loopFunction = new NumericalAlphaFunction();
			loopFunction.setLoops(loopCount);
			result.setAlphaFunction(loopFunction);
		}

		return result;
	}

	/**
	 * Creates the individual link animations.
	 */
	private List<AS3Animation> createLinkAnimations(String kfID, String[] animIDs,
		String idBase)
	{
		List<AS3Animation> result = new ArrayList<AS3Animation>();

		int animIndex = 0;
		for (String animID : animIDs)
		{
			// Assign an ID to the chain link animation.
			CompoundAnimation linkAnimation = new CompoundAnimation(idBase +
				animIndex);
			linkAnimation.setContainerKeyframes(new KeyframesInstance(kfID));
			// Add the referenced animation to the link.
			linkAnimation.setComponentAnimations(Collections.singletonList(
				new AnimationInstance(null, animID.trim())));
			result.add(linkAnimation);
			animIndex++;
		}

		return result;
	}

	/**
	 * Creates the animation sequencer.
	 */
	private AnimationSequencer createSequencer(int totalLinks, int visibleLinks)
	{
		List<MultiPropertyKeyframes> keyframesByAnimIndex =
			new ArrayList<MultiPropertyKeyframes>();
		for (int i = 0; i < totalLinks; i++)
			keyframesByAnimIndex.add(createKeyframes(totalLinks, visibleLinks, i));

		return new ScriptedSequencer(keyframesByAnimIndex);
	}

	/**
	 * Create child keyframes controlling the layering and visibility of
	 * individual chain animations.
	 */
	private MultiPropertyKeyframes createKeyframes(int totalLinks, int visibleLinks,
		int linkIndex)
	{
		MultiPropertyKeyframes result = new MultiPropertyKeyframes(null);

		// Time positions of when the keyframes of the current link start
		// and end.
		// For example, with a total of 2 links, link 0 starts at t=0 and
		// link 1 starts at t=0.5.
		float visibleStart = (float)linkIndex / totalLinks;
		float visibleEnd;
		// With every link visible, start equals end, so the span wraps the whole cycle and the
		// hidden segment is skipped.
		if (totalLinks == visibleLinks)
			// All links are visible.
			visibleEnd = visibleStart;
		else
			// One or more links are active at once.
			visibleEnd = (visibleStart + (float)visibleLinks / totalLinks) % 1f;

		if (visibleEnd <= visibleStart)
		{
			// The animation spans the end of the cycle.
			float boundaryVal = (1f - visibleStart) / (1f - visibleStart + visibleEnd);
			// When visibleEnd is 0 the span ends exactly at the cycle end, so no part falls at the
			// start of the cycle.
			if (visibleEnd > 0f)
			{
				// The animation starts at time 0.
				addKeyframe(0f, boundaryVal, linkIndex, result);
				addKeyframe(visibleEnd, 1f, linkIndex, result);
			}

			if (visibleStart != visibleEnd)
			{
				// Hidden between visibleEnd and visibleStart.
				addKeyframe(visibleEnd, 0f, -1f, result);
				addKeyframe(visibleStart, 0f, -1f, result);
			}

			addKeyframe(visibleStart, 0f, linkIndex, result);
			addKeyframe(1f, boundaryVal, linkIndex, result);
		}
		else
		{
			// The animation lies within the cycle.
			if (visibleStart > 0f)
			{
				// The animation starts at a time greater than 0.
				addKeyframe(0f, 0f, -1f, result);
				addKeyframe(visibleStart, 0f, -1f, result);
			}

			addKeyframe(visibleStart, 0f, linkIndex, result);
			addKeyframe(visibleEnd, 1f, linkIndex, result);

			// visibleStart is always below 1 because linkIndex < totalLinks, so the trailing
			// hidden segment is always added.
			if (visibleStart < 1f)
			{
				// The animation ends at a time less than 1.
				addKeyframe(visibleEnd, 0f, -1f, result);
				addKeyframe(1f, 0f, -1f, result);
			}
		}

		return result;
	}

	/**
	 * Both properties get a keyframe at every time, so elapsed cycles and layer index change at
	 * the same instants.
	 */
	private void addKeyframe(float time, float elapsedCycles, float layerIndex,
		MultiPropertyKeyframes keyframes)
	{
		keyframes.addKeyframe(ScriptedSequencer.ELAPSED_CYCLES_PROPERTY, time,
			elapsedCycles);
		keyframes.addKeyframe(ScriptedSequencer.LAYER_INDEX_PROPERTY, time,
			layerIndex);
	}
}
