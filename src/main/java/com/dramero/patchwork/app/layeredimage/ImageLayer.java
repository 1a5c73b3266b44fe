package com.dramero.patchwork.app.layeredimage;

import com.dramero.patchwork.app.scenecomposer.model.ConfiguredImageFilter;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.SimpleTranscoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Is backed by a source image, and has functionality with regard to cropping and processing (using a
 * {@link ConfiguredImageFilter})
 * 
 * 
 */
public class ImageLayer {

	private String name; // an optional name for this layer
	private File sourceImageFile;
	/**
	 * Cached after the first successful load; cleared by refresh, setName and setSourceImageFile
	 * so the next call reloads.
	 */
	private BufferedImage sourceImage; // may only be obtained from within getSourceImage()
	/**
	 * Cleared whenever the source image or the crop rectangle changes, so it never outlives the
	 * image it was cut from.
	 */
	private BufferedImage sourceImageCropped; // just the cropped version of the source
	private Rectangle4d sourceImageRect; // if null, rectangle is the default and is not cropped
	private boolean sourceRectIsProportional;
	private List<ConfiguredImageFilter> filters = new ArrayList<ConfiguredImageFilter>();
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private ImageLoader imageLoader;
	/**
	 * Set by getSourceImage when the file is null or reported missing; reset only when the file
	 * changes or on refresh.
	 */
	private boolean fileNotFound;

	public static class Transcoder extends SimpleTranscoder<ImageLayer> {

		private static final String ELEMENT_NAME = "ImageLayer";
		private static final String ATTR_NAME = "name";
		private static final String ATTR_INPUT_FILENAME = "inputFilename";
		private static final String ATTR_SOURCE_RECT = "sourceRect";
		private static final String ATTR_SOURCE_RECT_IS_PROPORTIONAL = "sourceRectIsProportional";
		private static final String FIELD_CONFIGURED_FILTERS = "configuredFilters";

		public Transcoder() {
			super(ELEMENT_NAME, ImageLayer.class);
			setFieldTranscoder(FIELD_CONFIGURED_FILTERS, new ConfiguredImageFilter.Transcoder());
		}

		@Override
		protected ImageLayer decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
			// A missing inputFilename attribute reaches the File constructor as null.
			ImageLayer result = new ImageLayer(new File(attributes.get(ATTR_INPUT_FILENAME)));
			result.name = (attributes.get(ATTR_NAME));
			// Filters are added in stored order, which is the order getProcessedImage applies
			// them.
			for (Object filter : decodedChildren.getAll(FIELD_CONFIGURED_FILTERS)) {
				result.filters.add((ConfiguredImageFilter) filter);
			}
			if (attributes.containsKey(ATTR_SOURCE_RECT)) {
				result.sourceImageRect = new Rectangle4d(attributes.get(ATTR_SOURCE_RECT));
			}
			if (attributes.containsKey(ATTR_SOURCE_RECT_IS_PROPORTIONAL)) {
				result.sourceRectIsProportional = Boolean.valueOf(attributes.get(ATTR_SOURCE_RECT_IS_PROPORTIONAL));
			}
			return result;
		}

		@Override
		protected void getAttributes(ImageLayer object, Map<String, String> destination) {
			destination.put(ATTR_INPUT_FILENAME, object.sourceImageFile.getPath());
			destination.put(ATTR_NAME, object.getName());
			if (object.sourceImageRect != null) {
				destination.put(ATTR_SOURCE_RECT, object.sourceImageRect.encode());
			}
			// Always written, so a round trip keeps the proportional flag even when no rectangle
			// is stored.
			destination.put(ATTR_SOURCE_RECT_IS_PROPORTIONAL, Boolean.toString(object.sourceRectIsProportional));
		}

		@Override
		protected void getChildren(ImageLayer object, MultiMap<String, Object> destination) {
			for (ConfiguredImageFilter filter : object.filters) {
				destination.putLast(FIELD_CONFIGURED_FILTERS, filter);
			}
		}

	}

	/**
	 * Allows you to specify a strategy for loading and indicating the availability of the source image
	 */
	public interface ImageLoader {

		BufferedImage loadImage(ImageLayer layer, File inputImageFile);

		boolean imageExists(ImageLayer imageLayer, File inputImageFile);
	}

	public ImageLayer(File inputImageFile) {
		this.sourceImageFile = inputImageFile;

		// The anonymous loader reads the layer's current sourceImageFile field, not the file
		// argument it is passed.
		imageLoader = new ImageLoader() {
			@Override
			public BufferedImage loadImage(ImageLayer layer, File inputImageFile) {
				try {
					return ImageIO.read(sourceImageFile);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			public boolean imageExists(ImageLayer layer, File inputImageFile) {
				return inputImageFile.exists();
			}
		};
	}

	public ImageLayer(String name, File inputImageFile) {
		this(inputImageFile);
		this.name = name;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		assert imageLoader != null : "image loader is null";
		this.imageLoader = imageLoader;
	}

	public void setName(String name) {
		if (!CompareUtilities.equals(this.name, name)) {
			this.name = name;
			// The cached images are dropped on a name change so that a custom ImageLoader, which
			// receives the layer, can load a different image for the new name.
			this.sourceImage = null;
			this.sourceImageCropped = null;
			fireChanged();
		}
	}

	public String getName() {
		return name;
	}

	public final BufferedImage getSourceImage() {
		if (sourceImage == null) {
			// When the load yields null, fileNotFound stays false, sourceImage stays null, and the
			// next call tries again.
			if (sourceImageFile != null && imageLoader.imageExists(this, sourceImageFile)) {
				sourceImage = imageLoader.loadImage(this, sourceImageFile);
			} else {
				fileNotFound = true;
			}
		}
		return sourceImage;
	}

	public final BufferedImage getSourceImageCropped() {
		BufferedImage uncropped = getSourceImage();
		if (sourceImageRect == null || uncropped == null) {
			return uncropped;
		}
		if (sourceImageCropped == null) {
			// A source image is loaded here, since a missing image is returned as null above.
			Rectangle4d pixelRectUncropped =
				new Rectangle4d(0, 0, uncropped.getWidth(), uncropped.getHeight());
			// A proportional rectangle is scaled by the image size: 0.25 of a 400-pixel width
			// gives 100 pixels.
			Rectangle4d pixelRect = sourceRectIsProportional
				? pixelRectUncropped.fromProportional(sourceImageRect)
				: sourceImageRect;
			// Fractional pixel values are truncated toward zero by the int casts.
			sourceImageCropped =
				ImageUtils.safeSubimage(uncropped, (int) pixelRect.getX(), (int) pixelRect.getY(),
					(int) pixelRect.getWidth(), (int) pixelRect.getHeight());
		}
		return sourceImageCropped;
	}

	public boolean isEmpty() {
		return getSourceImage() == null;
	}

	public final void setSourceImageFile(File inputImageFile) {
		assert inputImageFile != null;
		// Fails when the current file is null; the cached images are kept when the same file is
		// set again.
		if (!sourceImageFile.equals(inputImageFile)) {
			this.sourceImageFile = inputImageFile;
			this.sourceImage = null; // discard currently loaded image so it's reloaded next time.
			this.sourceImageCropped = null;
			fileNotFound = false;
			fireChanged();
		}
	}

	public final File getSourceImageFile() {
		return sourceImageFile;
	}

	/**
	 * Returns the source image rectangle for this layer. If this is null, the rectangle should be considered the default
	 * (i.e., the entire image.) The rectangle is non-proportional (i.e., in pixels) unless it was set as proportional,
	 * in which case its values are fractions of the image size (e.g., 0.25.)
	 * 
	 * @return the source image rectangle, or null for the entire image
	 */
	public Rectangle4d getSourceImageRect() {
		return sourceImageRect;
	}

	/**
	 * Sets the source image rectangle for this layer. All sizes must be specified. Set to null to use the entire image.
	 * The rectangle is non-proportional (i.e., in pixels) if isProportional
	 * is false. Otherwise, they are proportional (i.e., as a fraction, e.g., 0.25.)
	 * 
	 * @param sourceImageRect rectangle to use, or null to not use any rectangle
	 * @param isProportional true if the rectangle is given as fractions of the image size
	 */
	public void setSourceImageRect(Rectangle4d sourceImageRect, boolean isProportional) {
		// Changing only the proportional flag still counts as a change, because the same numbers
		// mean something else.
		if (!CompareUtilities.equals(this.sourceImageRect, sourceImageRect)
			|| sourceRectIsProportional != isProportional) {
			this.sourceImageRect = sourceImageRect;
			this.sourceRectIsProportional = isProportional;
			sourceImageCropped = null;
			fireChanged();
		}
	}

	/**
	 * Returns the processed image.
	 * 
	 * @return BufferedImage processed output image
	 */
	public final BufferedImage getProcessedImage() {
		// The filters may draw into their input, so they get a copy and the cached source is kept.
		BufferedImage result = filters.isEmpty() ? getSourceImageCropped() : ImageUtils.copy(getSourceImageCropped());
		for (ConfiguredImageFilter filter : filters) {
			// Each filter receives the previous filter's output, so list order decides the result.
			result = filter.apply(result);
		}
		return result;
	}

	public List<ConfiguredImageFilter> getFilters() {
		return filters;
	}

	/**
	 * Adds a configured image filter to the list of filters, notifying change listeners.
	 * 
	 * @param filter
	 */
	public void addFilter(ConfiguredImageFilter filter) {
		filters.add(filter);
		fireChanged();
	}

	/**
	 * Removes a configured image filter from the list of filters, notifying change listeners.
	 * 
	 * @param filter
	 */
	public void removeFilter(ConfiguredImageFilter filter) {
		filters.remove(filter);
		fireChanged();
	}

	/**
	 * Moves a filter one position later in the list, notifying change listeners.
	 * 
	 * @param filter
	 */
	public void promoteFilter(ConfiguredImageFilter filter) {

		int oldIndex = filters.indexOf(filter);
		// Nothing happens when the filter is absent or already last, and no event fires.
		if (oldIndex >= 0 && oldIndex != filters.size() - 1) {
			filters.remove(filter);
			filters.add(oldIndex + 1, filter);
			fireChanged();
		}
	}

	/**
	 * Moves a filter one position earlier in the list, notifying change listeners.
	 * 
	 * @param filter
	 */
	public void demoteFilter(ConfiguredImageFilter filter) {

		int oldIndex = filters.indexOf(filter);
		// An index of -1 means absent and 0 means already first; either way nothing moves and no
		// event fires.
		if (oldIndex <= 0) {
			return;
		}
		filters.remove(filter);
		filters.add(oldIndex - 1, filter);
		fireChanged();
	}

	public boolean isFileNotFound() {
		return fileNotFound;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}

	/**
	 * Clears the source image so it must be loaded again.
	 */
	public void refresh() {
		// No change event is fired, so listeners are not told that the image will reload.
		sourceImage = null;
		sourceImageCropped = null;
		fileNotFound = false;
	}

	@Override
	public String toString() {
		String result = sourceImageFile.getName();
		if (name != null) {
			result = "(" + name + ") " + result;
		}
		return result;
	}
	
	private void fireChanged() {
		ChangeEvent changeEvent = new ChangeEvent(this);
		// copy into array so that any listeners removing themselves from the collection works
		for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners)) {
			listener.stateChanged(changeEvent);
		}
	}

}
