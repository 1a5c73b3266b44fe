package com.dramero.patchwork.render.control;

import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Image to display as a billboard
 */
public class ImageFill {

	/**
	 * The image DOM element name
	 */
	public static String ELEMENT_NAME = "image_fill";

	/**
	 * Name of the XML attribute containing the image filename
	 */
	public static String IMAGE_ATTR_NAME = "image";

	/**
	 * Name of the XML attribute saying whether or not the image is a render layer
	 */
	public static String IS_RENDER_ATTR_NAME = "is_render";

	/**
	 * Name of the XML attribute that specifies where the image should be placed in the scene image.
	 */
	public static String BOUNDS_ATTR_NAME = "bounds";

	/**
	 * DOM node decoder for an image
	 */
	public static DocumentNodeDecoder<ImageFill> DECODER = new DocumentNodeDecoder<ImageFill>() {

		@Override
		public ImageFill decode(Node node) {
			assert node != null : "Null node";
			// Decoding stops here for elements of other kinds, so callers can run this decoder
			// over mixed children.
			if (!node.getLocalName().equals(ELEMENT_NAME)) {
				return null;
			} // note that we must do this before looking for children, since object may not exist

			Map<String, String> attributes = XMLUtils.getAttributes(node);
			String imageName = attributes.get(IMAGE_ATTR_NAME);
			boolean isRenderImage = Boolean.valueOf(attributes.get(IS_RENDER_ATTR_NAME));
			String boundsStr = attributes.get(BOUNDS_ATTR_NAME);
			// A missing bounds attribute leaves bounds null, which places the image at the input
			// origin.
			Rectangle bounds = (boundsStr == null) ? null : StringUtils.decodeRectangle(boundsStr);
			return new ImageFill(imageName, isRenderImage, bounds);

		}
	};

	/**
	 * True if this image is a render image rather than a file
	 */
	private final boolean isRenderImage;

	/**
	 * The filename of this image, or the image output (layer) ID if it's a render image
	 */
	private final String imageName;

	/**
	 * The loaded image, kept to avoid constantly reloading it
	 */
	private BufferedImage image;

	/**
	 * If the image has been loaded yet
	 */
	private boolean imageLoaded;

	/**
	 * The pixel bounds of where the image is to be placed in the final composite image. May be null
	 * if it should be placed at (0,0).
	 */
	private final Rectangle bounds;

	public Rectangle getBounds() {
		return bounds;
	}

	public BufferedImage getImage() {
		// A failed load still sets imageLoaded, so the image stays null and is never retried for
		// this instance.
		if (!imageLoaded) {
			if (isRenderImage) { // is a render image, from previous render

				RenderControl renderControl = RenderControl.getInstance();
				RenderImage renderImage = null;

				try {

					// Names containing "_L" are read as layer IDs; any other name is read as a
					// plain image output ID.
					if (ImageOutputLayerID.isWellFormedID(imageName)) {
						// is a full layer ID
						renderImage = renderControl.getRenderImage(new ImageOutputLayerID(imageName), RenderControl.RenderCondition.NEVER);
					}
					else { // is just an image ID
						renderImage = renderControl.getRenderImage(new ImageOutputID(imageName), RenderControl.RenderCondition.NEVER);
					}

				} catch (Exception e) {
					Logger.getLogger(getClass()).warn("Failed to load fill image: " + imageName, e);
				}

				if (renderImage != null) {
					image = renderImage.getImage();
				}

			}
			else { // is a file

				RenderResourceIO resourceIO = RenderResourceIO.getInstance();
				try {
					image = resourceIO.getInputImage(imageName);
				} catch (IOException e) {
					Logger.getLogger(getClass()).warn("Failed to load fill image: " + imageName, e);
				}

			}

			imageLoaded = true;
		}

		return image;
	}

	public ImageFill(String imageName, boolean isRenderImage, Rectangle bounds) {
		super();
		this.imageName = imageName;
		this.isRenderImage = isRenderImage;
		this.bounds = bounds;
	}

	/**
	 * Draws into and returns the same input image; its earlier contents are lost whenever a fill
	 * image loads.
	 */
	public BufferedImage apply(BufferedImage input, Point inputOffset) {

		// load image (may be null)
		BufferedImage fillImage = getImage();
		// With no loadable image the input passes through untouched.
		if (fillImage == null) {
			return input;
		}

		if(bounds != null) {
			
			// scale so it is the right size
			fillImage = ImageUtils.scale(fillImage, bounds.width, bounds.height);
			
		}
		else {

			// scale image to the size of the input
			fillImage = ImageUtils.scale(fillImage, input.getWidth(), input.getHeight());
			
		}
		

		// clear out the input
		Graphics2D graphics = (Graphics2D) input.getGraphics();
		// Clear wipes every pixel to transparent; Src then copies the fill image's alpha as is
		// instead of blending it over anything left behind.
		graphics.setComposite(AlphaComposite.Clear);
		graphics.fillRect(0, 0, input.getWidth(), input.getHeight());
		graphics.setComposite(AlphaComposite.Src);

		// paste in resized image
		if (bounds != null) {
			// Bounds are in final-image coordinates, so the input's offset is subtracted; bounds
			// at (100,50) with offset (80,40) draw at (20,10).
			graphics.drawImage(fillImage, bounds.x - inputOffset.x, bounds.y - inputOffset.y, null);
		}
		else {
			graphics.drawImage(fillImage, 0, 0, null);
		}

		graphics.dispose();

		return input;
	}

}
