package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scanimport.OffsetImage;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.app.scenecomposer.parallax.ParallaxedImage;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * A graphic which serves as a reference to another graphic.
 */
public class LinkedGraphic extends LocationLayerGraphic
{
	public static final Icon ICON =
			IconLoader.loadIcon("silk/photo_link.png");

	private Reference<LocationLayerGraphic> graphic;
	private boolean useRemoteCamera;
	private boolean prescaleGraphic = false;
	private BufferedImage publishedImage;

	public static class Transcoder
			extends LocationLayerGraphic.Transcoder<LinkedGraphic>
	{
		private static final String ELEMENT_NAME = "LinkedGraphic";
		private static final String ATTR_GRAPHIC = "graphic";
		private static final String ATTR_USE_REMOTE_CAMERA = "useRemoteCamera";
		private static final String ATTR_PRESCALE_GRAPHIC = "prescaleGraphic";

		public Transcoder()
		{
			super(ELEMENT_NAME, LinkedGraphic.class);
		}

		@Override
		protected void getAttributes(LinkedGraphic object,
				Map<String, String> destination)
		{
			super.getAttributes(object, destination);
			// The reference is encoded unconditionally; an unset reference from the public
			// constructor must be able to encode itself.
			destination.put(ATTR_GRAPHIC, object.graphic.encode());
			destination.put(ATTR_USE_REMOTE_CAMERA,
					Boolean.toString(object.useRemoteCamera));
			destination.put(ATTR_PRESCALE_GRAPHIC,
					Boolean.toString(object.prescaleGraphic));
		}

		@Override
		protected LinkedGraphic decodeGraphic(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren)
		{
			LinkedGraphic result = new LinkedGraphic(id);
			// The reference is rebuilt from its encoded form with this graphic as owner;
			// resolution is deferred to resolve().
			result.graphic = new Reference<LocationLayerGraphic>(
					result, attributes.get(ATTR_GRAPHIC));

			if (attributes.containsKey(ATTR_USE_REMOTE_CAMERA))
			{
				result.useRemoteCamera =
					Boolean.valueOf(attributes.get(ATTR_USE_REMOTE_CAMERA));
			}
			if (attributes.containsKey(ATTR_PRESCALE_GRAPHIC))
			{
				result.prescaleGraphic =
					Boolean.valueOf(attributes.get(ATTR_PRESCALE_GRAPHIC));
			}

			return result;
		}
	}

	public LinkedGraphic(String id)
	{
		super(id);
		graphic = new Reference<LocationLayerGraphic>();
	}

	public LocationLayerGraphic getGraphic()
	{
		return graphic.resolve();
	}

	public void setGraphic(LocationLayerGraphic graphic)
	{
		this.graphic = new Reference<LocationLayerGraphic>(this, graphic);
		fireModified();
	}

	/**
	 * @return
	 *   Flag indicating whether to use the referenced graphic's camera
	 *   directly for rendering the image from this graphic, or to use this
	 *   graphic's camera.
	 */
	public boolean getUseRemoteCamera()
	{
		return useRemoteCamera;
	}

	public void setUseRemoteCamera(boolean useRemoteCamera)
	{
		this.useRemoteCamera = useRemoteCamera;
		fireModified();
	}

	/**
	 * @return
	 *   Flag indicating whether the referenced graphic should be prescaled
	 *   to the appropriate output scale when rendering the image from this
	 *   graphic, or if scaling should be performed after the image is 
	 *   transformed in this graphic.
	 */
	public boolean isPrescaleGraphic()
	{
		return prescaleGraphic;
	}

	public void setPrescaleGraphic(boolean preScaleGraphic)
	{
		this.prescaleGraphic = preScaleGraphic;
		fireModified();
	}

	@Override
	public boolean isAnimated()
	{
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return false;
		return graphic.isAnimated();
	}

	@Override
	public boolean isEmpty()
	{
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return true;
		return graphic.isEmpty();
	}

	@Override
	public BufferedImage getImageImpl(float elapsedTime, boolean doScale)
	{
		// When output is published, load the layer image as the scaled output
		// image.
		BufferedImage publishedImage = getPublishedImage();
		if (publishedImage != null)
			return publishedImage;

		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return null;

		SceneLocationLayer sourceLayer =
				graphic.getAncestorByType(SceneLocationLayer.class);

		// Return the same thing as for the source graphic.
		if (sourceLayer.isBackground())
			return graphic.getImage(elapsedTime);

		// Get the source graphic's image.
		Set<ImageEffect> effects = EnumSet.of(ImageEffect.FLIP);
		// Output scaling is applied up front unless the remote camera reprojects an unscaled
		// image; SCALE_TO_OUTPUT is skipped only when useRemoteCamera is on and prescaleGraphic is
		// off.
		if (prescaleGraphic || !useRemoteCamera)
			effects.add(ImageEffect.SCALE_TO_OUTPUT);
		BufferedImage sourceImage = graphic.getImage(elapsedTime, effects);
		if (sourceImage == null)
			return null;

		// Perform parallax projection onto a new canvas.
		if (useRemoteCamera)
		{
			// Create a ParallaxedImage backed by the image from the source
			// graphic.
			Point sourceOffset = graphic.getSourceTotalOffset();
			// The source image keeps its total offset, so the parallax projection sees it where
			// the source graphic placed it.
			final OffsetImage sourceOffsetImage =
					new OffsetImage(sourceImage,
							sourceOffset.x, sourceOffset.y);
			ParallaxedImage parallaxedImage =
				new ParallaxedImage(
						graphic.getViewpoint().getCamera(),
						graphic.getViewport(true),
						graphic.getOutputSize(),
						sourceLayer.getRefPoint()
					)
				{
					@Override
					protected OffsetImage getHomeImage()
					{
						return sourceOffsetImage;
					}
				};

			// Render the parallaxed image to the destination image, using
			// the destination graphic's camera.
			Viewpoint myViewpoint = getViewpoint();
			OffsetImage offsetResult =
				new OffsetImage(getDestinationImage(), 0, 0);

			// The source image is reprojected from the source camera into this graphic's camera
			// and viewport, then scaled to this graphic's output.
			parallaxedImage.getTransformedImage(myViewpoint.getCamera(),
					getViewport(true),
					getOutputSize(),
					offsetResult,
					null/*renderOptions*/,
					true/*highQuality*/);

			return offsetResult.getImage();
		}
		else
		{
			// Position the image in this graphic to match the position of the
			// source graphic.
			Rectangle4d sourceBounds = graphic.getOutputBounds();
			Rectangle4d destBounds = getOutputBounds();

			// Create a canvas that matches this graphic's output size.
			BufferedImage result = getDestinationImage();

			final Graphics2D g = (Graphics2D)result.getGraphics();

			// Clear the image.
			g.setComposite(AlphaComposite.Clear);
			// The destination canvas may be reused, so it is cleared to full transparency before
			// drawing.
			g.fillRect(0, 0, result.getWidth(), result.getHeight());

			// Transform the source image into this graphic.
			g.setComposite(AlphaComposite.SrcOver);
			AffineTransform entryTransform = new AffineTransform();
			// The shift is the difference of the output origins; for example, a source at x 100
			// and a destination at x 60 draws the image 40 pixels to the right.
			entryTransform.translate(sourceBounds.getX() - destBounds.getX(),
				sourceBounds.getY() - destBounds.getY());
			g.drawImage(sourceImage, entryTransform, null);
			g.dispose();
			return result;
		}
	}

	@Override
	public int getDurationInMillis()
	{
		LocationLayerGraphic graphic = getGraphic();
		if (graphic == null)
			return 0;
		return graphic.getDurationInMillis();
	}

	@Override
	public Icon getIcon()
	{
		return ICON;
	}

	@Override
	public Rectangle4d getMarginsRegion()
	{
		LocationLayerGraphic graphic = getGraphic();
		if (graphic != null)
		{
			SceneLocationLayer sourceLayer =
				graphic.getAncestorByType(SceneLocationLayer.class);

			// If this is a background layer, self adjust according to the
			// underlying graphic.
			if (sourceLayer.isBackground())
				return graphic.getMarginsRegion();
		}

		return super.getMarginsRegion();
	}

	@Override
	public boolean publish()
	{
		// Only the remote-camera, non-prescaled, non-animated configuration is written as a static
		// resource.
		if (!canPublish())
			return false;

		// Publish the image only if it changed since the last published file.
		long lastModified = getLastModified();
		long fileLastModified =
			ResourceManager.getLastModification(getGUID() + ".png");
		if (lastModified > fileLastModified)
		{
			BufferedImage image = getImageImpl(0f);
			if (image != null)
			{
				try
				{
					ResourceManager.publishImageResource(image, getGUID());
				}
				catch (IOException e)
				{
					LOGGER.warn("Failed to publish " + getID() + ": " +
								e.getMessage());
				}

				// As in LayeredImageGraphic, true is returned even when the write threw.
				return true;
			}
		}

		return false;
	}

	/**
	 * Preloads the published image to avoid a delay later in the processing
	 * when actually accessed.
	 */
	@Override
	public void preload()
	{
		getPublishedImage();
	}

	private BufferedImage getPublishedImage()
	{
		BufferedImage result = null;

		// Load the layer image as the scaled output image iff the project is
		// published and this image can be published.
		PatchworkProject project =
			(PatchworkProject)getPath().get(0);
		if (project.isPublished() && canPublish())
		{
			// Cache the published image, since it can be accessed many times.
			if (publishedImage == null)
				publishedImage = ResourceManager.getImageResourceByID(getGUID());
			result = publishedImage;
		}

		return result;
	}

	private boolean canPublish()
	{
		// Publishing requires the remote camera, no prescaling and a non-animated source.
		return useRemoteCamera && !prescaleGraphic && !isAnimated();
	}

	private static final Logger LOGGER =
			Logger.getLogger(LinkedGraphic.class);
}
