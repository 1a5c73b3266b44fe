/*
 * Represents a single image in a scene animation, decoded from an "image" XML element and written
 * out as script text through a template. Nested image elements become child images; when children
 * exist, the image's own picture and the children's pictures are flattened into one composite,
 * built on first use and cached. A leaf image can also be split into one new StillImage per layer
 * that matches given patterns.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class StillImage extends AS3Animation implements SplitableAnimation
{
	public static String ELEMENT_NAME = "image";
	public static String IMAGE_NAME_ATTR_NAME = "name";
	public static String LAYER_IDS_ATTR_NAME = "layer_ids";
	
	public static DocumentNodeDecoder<StillImage> DECODER =
		new DocumentNodeDecoder<StillImage>()
	{
		// Returns null for elements with another name or when the layer composite cannot be built.
		// Nested image elements are decoded with this same decoder.
		@Override
		public StillImage decode(Node node)
		{
			assert (node != null) : "Null node";
			
			if (!node.getLocalName().equals(ELEMENT_NAME))
				return null;
			
			Map<String,String> properties = XMLUtils.getAttributes(node);
			List<StillImage> childImages = XMLUtils.decodeChildren(node, this);
			
			String imageName = RenderImage.completeImageName(
					properties.get(IMAGE_NAME_ATTR_NAME), node);
			String layerIDStr = properties.get(LAYER_IDS_ATTR_NAME);
			// Layer IDs are split on commas with no trimming, so spaces stay part of each ID; a
			// missing attribute passes null.
			List<String> layerIDList = (layerIDStr == null)
					? null : Arrays.asList(layerIDStr.split(","));
			
			RenderImage image;
			
			try
			{
				// A missing name still produces a StillImage, with a null image.
				image = (imageName == null)
						? null
						: RenderControl.getInstance().getLayerComposite(
								new ImageOutputID(imageName), layerIDList, null);
			}
			catch (Exception e)
			{
				Logger.getLogger(StillImage.class).warn("Decode failed: ", e);
				return null;
			}
			
			return new StillImage(properties, image, childImages);
		}
	};
	
	public StillImage(String id, RenderImage image,
			List<StillImage> childImages, long durationInMillis)
	{
		super(id);
		
		this.renderedImage = image;
		this.childImages = childImages;
		setDurationInMillis(durationInMillis);
	}
	
	public StillImage(Map<String,String> properties,
			RenderImage image, List<StillImage> childImages)
	{
		super(properties);
		
		this.renderedImage = image;
		this.childImages = childImages;
	}
	
	public StillImage(String id, RenderImage image, long durationInMillis)
	{
		this(id, image, new ArrayList<StillImage>(), durationInMillis);
	}
	
	/**
	 * Passes -1 as the duration.
	 */
	public StillImage(String id, RenderImage image)
	{
		this(id, image, new ArrayList<StillImage>(), -1);
	}
	
	public RenderImage getRenderedImage()
	{
		return renderedImage;
	}
	
	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException
	{
		StringTemplate template = templates.getTemplate(getClass());
		assert (template != null) : "Missing template: " + getClass();
		
		template.setParameterValueQuoted("ID", getID());
		
		// Uses the flattened composite when children exist, so the template names a single image
		// file.
		RenderImage actualImage = getActualImage();
		String imageVal = (actualImage == null)
				? null : actualImage.getImageFilename();
		template.setParameterValueQuoted("IMAGE_NAME", imageVal);
		template.setParameterValue("DURATION_IN_MILLIS", durationAsAS3String());
		
		return template.getProcessedText();
	}
	
	@Override
	public Set<RenderImage> getImages(boolean renderableOnly)
	{
		RenderImage actualImage = getActualImage();
		
		// An empty set means there is nothing to render: no image at all, or, when only renderable
		// images are wanted, an empty one.
		return (actualImage == null || (renderableOnly && actualImage.isEmpty()))
				? Collections.<RenderImage>emptySet()
				: Collections.singleton(actualImage);
	}
	
	@Override
	public String toString()
	{
		return "StillImage [imageName=" + renderedImage + "]";
	}
	
	@Override
	public List<AS3Animation> splitByLayer(List<String> layerPatterns)
	{
		List<AS3Animation> result = new ArrayList<AS3Animation>();
		
		// Only leaf images with an image are split; anything else returns an empty list.
		if (childImages.isEmpty() && renderedImage != null)
		{
			List<String> layerIDs = renderedImage.getMatchingLayerIDs(layerPatterns);
			
			for (String layerID : layerIDs)
			{
				RenderControl renderControl = RenderControl.getInstance();
				RenderImage splitImage = null;
				
				try
				{
					// A failed layer load is logged and still adds an entry with a null image, so
					// the result has one entry per matching layer.
					splitImage = renderControl.getLayerImage(
							renderedImage, layerID, RenderControl.DEFAULT_CONDITION);
				}
				catch (Exception e)
				{
					Logger.getLogger(getClass()).warn("Error loading images: ", e);
				}
				
				String splitID = this.getID() + "_" + layerID;
				result.add(new StillImage(splitID, splitImage));
			}
		}
		
		return result;
	}
	
	/**
	 * Layers are composited in order: this image first, then each child's own image; a child's own
	 * children are not included. Null images are skipped.
	 */
	private RenderImage getActualImage()
	{
		if (!childImages.isEmpty())
		{
			if (compositeRenderedImage == null)
			{
				List<RenderImage> images = new ArrayList<RenderImage>(
						childImages.size() + 1);
				CollectionUtils.addIfNotNull(images, renderedImage);
				
				for (StillImage child : childImages)
					CollectionUtils.addIfNotNull(images, child.getRenderedImage());
				
				// Each composite gets a fresh unique name, and it is cached so this happens at
				// most once per StillImage.
				String compName = "FLAT" + RenderControl.newUniqueIDString();
				compositeRenderedImage = RenderControl.getInstance()
						.createComposite(compName, images);
			}
			
			return compositeRenderedImage;
		}
		else
		{
			// Without children the image is returned as is, possibly null.
			return (renderedImage == null) ? null : renderedImage;
		}
	}
	
	private final RenderImage renderedImage;
	private final List<StillImage> childImages;
	private RenderImage compositeRenderedImage;
}
