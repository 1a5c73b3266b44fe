package com.dramero.patchwork.render;

import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WritableDeepImage extends DeepImage
{	
	/**
	 * Composites the supplied deep images
	 * 
	 * @param images The images to composite
	 * @param destination The image to composite into, or null to create one
	 * @return The composited image, or null if no destination was given and the image list was empty
	 */
	public static WritableDeepImage composeImages(final List<DeepImage> images, WritableDeepImage destination)
	{
		// Passing -1 turns off the alpha threshold test in compositeColor.
		return composeImages(images, destination, -1);
	}
	public static WritableDeepImage composeImages(final List<DeepImage> images, WritableDeepImage destination,
													int alphaThreshold)
	{
		/* If the user didn't offer a destination, then create one */
		if(destination == null)
		{
			/* Find the smallest rectangle that completely encloses all of the images */
			Rectangle2D combinedRect = null;
			Rectangle imageRect;
			for(DeepImage image : images)
			{
				imageRect = image.getBounds();
				if(combinedRect == null)
				{
					combinedRect = imageRect.getBounds2D();
				}
				else
				{
					combinedRect = combinedRect.createUnion(imageRect);
				}
			}
			
			/* Check for invalid input */
			if(combinedRect == null)
			{
				// An empty image list with no destination has no bounds to build, so null is
				// returned.
				return null;
			}
			
			destination = new WritableDeepImage(combinedRect.getBounds());
		}
		
		/* Prepare the destination for the composite */
		for(DeepImage image : images)
		{
			// Every source's hole map must be merged in before any pixel is composited.
			destination.prepareForComposite(image);
		}
		
		/* Iterate through the whole image plane, and compute the color */
		Rectangle totalBounds = destination.getBounds();
		// Images move from pending to row-crossing to active and back as the scan reaches them, so
		// only images covering the current pixel are sorted and composited.
		List<DeepImage> pendingImages = new ArrayList<DeepImage>(images);
		List<DeepImage> rowCrossingImages = new ArrayList<DeepImage>();
		List<DeepImage> activeImages = new ArrayList<DeepImage>();
		LocationDepthComparator comparator = new LocationDepthComparator();
		for(int y = totalBounds.y; y < totalBounds.y + totalBounds.height; y++)
		{
			/* First, update the image lists */
			Iterator<DeepImage> crossingIterator = rowCrossingImages.iterator();
			while(crossingIterator.hasNext())
			{
				DeepImage crossing = crossingIterator.next();
				// Images whose last row is behind the scan line are dropped for good.
				if(y >= (crossing.getOffset().y + crossing.getHeight()))
				{
					crossingIterator.remove();
				}
			}
			Iterator<DeepImage> pendingIterator = pendingImages.iterator();
			while(pendingIterator.hasNext())
			{
				DeepImage pending = pendingIterator.next();
				if(y >= pending.getOffset().y)
				{
					pendingIterator.remove();
					rowCrossingImages.add(pending);
				}
			}
			
			for(int x = totalBounds.x; x < totalBounds.x + totalBounds.width; x++)
			{
				/* Make sure active images still belong in the active set */
				Iterator<DeepImage> activeIterator = activeImages.iterator();
				while(activeIterator.hasNext())
				{
					DeepImage active = activeIterator.next();
					if(!active.containsPoint(x, y))
					{
						activeIterator.remove();
						rowCrossingImages.add(active);
					}
				}
				
				/* Move row crossing images into the active set if they cross the threshold now */
				Iterator<DeepImage> rowCrossingIterator = rowCrossingImages.iterator();
				while(rowCrossingIterator.hasNext())
				{
					DeepImage crossing = rowCrossingIterator.next();
					if(crossing.containsPoint(x, y))
					{
						rowCrossingIterator.remove();
						activeImages.add(crossing);
					}
				}
				
				/* Sort the active set by depth, farthest first */
				comparator.setLocation(x, y);
				// Farthest first, so nearer images are composited over farther ones in painter's
				// order.
				Collections.sort(activeImages, comparator);
				
				/* Composite each of these images from farthest to nearest */
				for(DeepImage active : activeImages)
				{
					// Overwrite is always true here, so colour order comes only from the sort and
					// not from the depth test.
					destination.compositeColor(active, x, y, alphaThreshold, true);
				}
			}
		}
			
		return destination;
	}
	
	private final DepthMap depthMap;
	
	public WritableDeepImage(int width, int height)
	{
		super(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB),
			  new DepthMap(width, height));
		// Relies on the depth function being the DepthMap passed to super; a different type fails
		// this cast.
		depthMap = (DepthMap) getDepthFunction();
	}
	public WritableDeepImage(Dimension size)
	{
		this(size.width, size.height);
	}
	public WritableDeepImage(Rectangle bounds)
	{
		super(new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB),
			  new DepthMap(bounds.width, bounds.height));
		setOffset(bounds.getLocation());
		depthMap = (DepthMap) getDepthFunction();
	}
	/**
	 * The depth function must be a DepthMap or this constructor throws ClassCastException.
	 */
	public WritableDeepImage(BufferedImage image, DepthFunction depthFunction)
	{
		super(image, depthFunction);
		depthMap = (DepthMap) getDepthFunction();
	}
	
	public void compositeColor(int x, int y, double depth, int color, 
			   				   boolean isPremultiplied, int alphaThreshold, boolean overwrite)
	{	
		/* Just return if the pixel is not contained in this image */
		if(!containsPoint(x, y)) {return;}
		
		/* Check the alpha threshold */
		if( (alphaThreshold >= 0) &&
			(ColorUtils.getComponent(color, ColorComponent.ALPHA) < alphaThreshold))
		{
			return;
		} 
		
		/* Convert the coordinates to the local frame */
		x = toLocalX(x);
		y = toLocalY(y);
		
		/* Get the original depth for comparison */
		double oldDepth = depthMap.getDepth(x, y);
		int oldColor = getImage().getRGB(x, y);
		int resultColor = 0;
		
		/* Composite the colors together */
		if(Double.isInfinite(oldDepth)) // Blot out any alpha at infinity
		{
			resultColor = color;
		}
		else if(overwrite)
		{
			resultColor = composite(color, oldColor, isPremultiplied);
		}
		else if(oldDepth >= depth) // The new color is in front
		{
			resultColor = composite(color, oldColor, isPremultiplied);
		}
		else
		{
			resultColor = composite(oldColor, color, isPremultiplied);
		}
		
		/* Write out the new color */
		if(resultColor != oldColor)
		{
			getImage().setRGB(x, y, resultColor);
		}
		
		/* Update the new depth */
		if(depth < oldDepth)
		{
			depthMap.setDepth(x, y, depth);
		}
	}
	
	public void compositeColor(DeepImage source, int x, int y, int alphaThreshold, boolean overwrite)
	{
		/* Get the source depth */
    	double depth = source.getDepth(x, y);
    	
    	/* Check if the source depth is nearer than the current one */
    	double oldDepth = depthMap.getDepth(toLocalX(x), toLocalY(y));
    	// Holes are stamped into the colour only when the source is at least as near as what is
    	// stored.
    	if(oldDepth >= depth)
    	{
    		/* Apply any potential holes from the source image */
    		Point offset = getOffset();
    		source.getHoleMap().applyTo(getImage(), offset.x, offset.y, x, y);
    	}
    	
    	/* Copy the source hole map into the destination */
    	source.getHoleMap().applyTo(getHoleMap(), x, y);
    	
    	/* Composite the colors and depths together */
		compositeColor(x, y, depth, source.getColor(x, y), 
					   source.isPremultiplied(), alphaThreshold, overwrite);
	}
	
	public void prepareForComposite(DeepImage source)
	{
		getHoleMap().prepareToAccept(source.getHoleMap());
	}
	
	public void compositeImage(DeepImage source, int alphaThreshold, boolean overwrite)
	{
		
		/* Get the source image offset */
		Point offset = source.getOffset();
		
		/* Iterate through a set of coordinates inside the target image */
		for(int y = offset.y; y < offset.y + source.getHeight(); y++)
		{
			for(int x = offset.x; x < offset.x + source.getWidth(); x++)
			{
				compositeColor(source, x, y, alphaThreshold, overwrite);
			}
		}
	}
	
	public void setHoleMapFromImage(boolean invert)
	{
		Point offset = getOffset();
		getHoleMap().setFrom(getImage(), offset.x, offset.y, invert);
	}
	
	public BufferedImage createDepthImage()
	{
		return depthMap.createDepthImage();
	}
			
	private int composite(int srcColor, int destColor, boolean isPremultiplied)
	{
		/* Preliminary check to see if the results will necessarily be the source or the
		 * destination colour
		 */
		int srcAlpha = ColorUtils.getComponent(srcColor, ColorComponent.ALPHA);
		// Full or zero source alpha skips the premultiply and blend; an opaque source simply wins
		// and a transparent one leaves the destination.
		if(srcAlpha == 255)
		{
			return srcColor;
		}
		else if(srcAlpha == 0)
		{
			return destColor;
		}
		
		/* Perform the premultiplication step (the composite formula requires premultiplied) */
		if(!isPremultiplied)
		{
			srcColor = ColorUtils.toPremultiplied(srcColor);
			destColor = ColorUtils.toPremultiplied(destColor);
		}
		
		/* Determine the mixing factors between the background and the foreground */
		float srcOpacity = srcAlpha/255f;
		float destWeight = 1 - srcOpacity;
		
		
		/* Perform the compositing operation */
		int srcComponent, destComponent, compositeValue;
		int result = 0;
		for(ColorComponent component : ColorComponent.values())
		{
			srcComponent = ColorUtils.getComponent(srcColor, component);
			destComponent = ColorUtils.getComponent(destColor, component);
			
			/* Perform the composite formula */
			compositeValue = (int) (srcComponent + (destWeight * destComponent));
			
			/* Insert the result into the output */
			result = ColorUtils.setComponent(result, component, compositeValue);		
		}
		
		/* Undo the premultiplication (keep with the logical invariant) */
		if(!isPremultiplied)
		{
			result = ColorUtils.fromPremultplied(result);
		}
		
		return result;
	}
	
	public static class LocationDepthComparator implements Comparator<DeepImage>
	{	
		private int x, y;
		
		@Override
		public int compare(DeepImage image0, DeepImage image1)
		{
			/* Null images sort first */
			if(image0 == null)
			{
				// Nulls sort first.
				return (image1 == null) ? 0 : -1;
			}
			
			if(image1 == null) return 1;
			
			/* Evaluate depths */
			double d0 = image0.getDepth(x, y);
			double d1 = image1.getDepth(x, y);
			
			/* Return in descending order */
			return Double.compare(d1, d0);
		}
		
		public void setLocation(int x, int y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
