/*
 * Keeps an ordered stack of image layers and produces their alpha-blended composite, optionally
 * scaled to a fixed output size. Index 0 is drawn first and the last layer is drawn on top. Each
 * structural change, and each change a layer reports, goes through invalidate() and then
 * fireChanged(), so the composite is rebuilt lazily on the next getCompositeImage() and listeners
 * are told. The scaled composite is also cached as a PNG named after cacheUUID in cacheDir: a
 * first request may take it from disk, and encoding through Transcoder writes it back when it is
 * stale. The nested Transcoder maps the object to an element carrying the UUID, the optional
 * output size and the layers as children.
 */
package com.dramero.patchwork.app.layeredimage;

import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.SimpleTranscoder;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LayeredImage
{
	/**
	 * Reads and writes a LayeredImage, delegating each child stored under imageLayers to
	 * ImageLayer.Transcoder.
	 */
	public static class Transcoder extends SimpleTranscoder<LayeredImage>
	{
		private static final String ELEMENT_NAME = "LayeredImage";
		private static final String FIELD_IMAGE_LAYERS = "imageLayers";

		private static final String ATTR_CACHE_UUID = "cacheUUID";
		private static final String ATTR_SCALE_TO_SIZE = "scaleToSize";

		public Transcoder()
		{
			super(ELEMENT_NAME, LayeredImage.class);
			setFieldTranscoder(FIELD_IMAGE_LAYERS, new ImageLayer.Transcoder());
		}

		/**
		 * Rebuilds the object without firing change events, because layers go in through
		 * addLayerImpl rather than addLayer. A missing cacheUUID attribute makes the constructor
		 * pick a random UUID, so no earlier disk cache file matches; a malformed one makes
		 * UUID.fromString throw IllegalArgumentException.
		 */
		@Override
		protected LayeredImage decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren)
		{
			String uuidStr = attributes.get(ATTR_CACHE_UUID);
			UUID uuid = null;
			if (uuidStr != null)
				uuid = UUID.fromString(uuidStr);

			LayeredImage result = new LayeredImage(uuid);

			for (Object image : decodedChildren.getAll(FIELD_IMAGE_LAYERS))
				result.addLayerImpl((ImageLayer)image);

			String sizeStr = attributes.get(ATTR_SCALE_TO_SIZE);
			// Assigned directly, so setOutputSize's invalidation and events are bypassed.
			if (sizeStr != null)
				result.outputSize = StringUtils.decodeDimension(sizeStr);

			return result;
		}

		@Override
		protected void getAttributes(LayeredImage object, Map<String, String> destination)
		{
			super.getAttributes(object, destination);
			// The UUID is always written so a decoded copy keeps pointing at the same cache PNG.
			destination.put(ATTR_CACHE_UUID, object.cacheUUID.toString());

			if (object.outputSize != null)
				destination.put(ATTR_SCALE_TO_SIZE, StringUtils.encodeDimension(object.outputSize));
		}

		@Override
		protected void getChildren(LayeredImage object, MultiMap<String, Object> destination)
		{
			for (ImageLayer image : object.getLayers())
				destination.putLast(FIELD_IMAGE_LAYERS, image);

			// Encoding has a side effect: a composite changed since the last save is written to
			// cacheDir, provided saveCacheImage's conditions hold.
			object.saveCacheImage();
		}
	}

	public LayeredImage()
	{
		this(null);
	}

	/**
	 * True when there are no layers or every layer reports itself empty.
	 */
	public boolean isEmpty()
	{
		for (ImageLayer layer : layers)
		{
			if (!layer.isEmpty())
				return false;
		}
		return true;
	}

	public void addLayer(ImageLayer layer)
	{
		addLayerImpl(layer);
		invalidate();
		fireChanged();
	}

	public void addLayer(File file)
	{
		addLayer(new ImageLayer(file));
	}

	/**
	 * A layer not in the list is not removed, but the caches are still invalidated and listeners
	 * notified.
	 */
	public void removeLayer(ImageLayer layer)
	{
		layers.remove(layer);
		layer.removeChangeListener(layerListener);
		invalidate();
		fireChanged();
	}

	public ImageLayer.ImageLoader getImageLoader()
	{
		return imageLoader;
	}

	/**
	 * A null loader is stored but not pushed down, so existing layers keep their loader; a
	 * non-null one also reaches layers added later through addLayerImpl.
	 */
	public void setImageLoader(ImageLayer.ImageLoader imageLoader)
	{
		this.imageLoader = imageLoader;

		if (imageLoader != null)
		{
			for (ImageLayer layer : layers)
				layer.setImageLoader(imageLoader);
		}
	}

	/**
	 * Without an explicit size this is the largest width and height among the processed layer
	 * images, e.g. layers of 100x50 and 80x120 give 100x120.
	 */
	public Dimension getOutputSize()
	{
		if (outputSize != null)
			return outputSize;
		else
			return getCombinedImageSize();
	}

	public void setOutputSize(Dimension outputSize)
	{
		// Only a real change invalidates and fires, so setting the same size again does not
		// rebuild the composite.
		if (!CompareUtilities.equals(this.outputSize, outputSize))
		{
			this.outputSize = outputSize;
			invalidate();
			fireChanged();
		}
	}

	public void promoteLayer(ImageLayer layer)
	{
		// promote = increase array index = move towards end of array list (drawn on top)
		int oldIndex = layers.indexOf(layer);
		if (oldIndex < 0 || oldIndex == layers.size() - 1) // can't promote last or unrecognized
			return;

		// Example: with [A, B, C], promoting A removes it to give [B, C], then inserts at index 1,
		// giving [B, A, C].
		layers.remove(layer);
		layers.add(oldIndex + 1, layer);
		invalidate();
		fireChanged();
	}

	public void demoteLayer(ImageLayer layer)
	{
		// demote = decrease array index = move towards front of array list (drawn below)
		int oldIndex = layers.indexOf(layer);
		if (oldIndex <= 0) // can't demote first or unrecognized
			return;

		// Example: with [A, B, C], demoting C gives [A, C, B].
		layers.remove(layer);
		layers.add(oldIndex - 1, layer);
		invalidate();
		fireChanged();
	}

	/**
	 * The live list is returned; changes made through it get no listener registration,
	 * invalidation or events.
	 */
	public List<ImageLayer> getLayers()
	{
		return layers;
	}

	public List<ImageLayer> getLayersByName(String name)
	{
		List<ImageLayer> result = new ArrayList<ImageLayer>();
		for (ImageLayer layer : getLayers())
		{
			if (CompareUtilities.equals(name, layer.getName()))
				result.add(layer);
		}
		return result;
	}

	public List<BufferedImage> getLayerImages()
	{
		List<BufferedImage> result = new ArrayList<BufferedImage>();
		for (ImageLayer layer : getLayers())
			result.add(layer.getProcessedImage());
		return result;
	}

	/**
	 * May return null when all layers are empty or have zero size.
	 */
	public BufferedImage getCompositeImage()
	{
		updateComposite();
		return compositeScaled;
	}

	public BufferedImage getCompositeUnscaled()
	{
		if (isEmpty())
			return null;

		Dimension size = getCombinedImageSize();
		if (size.width == 0 || size.height == 0)
			return null;

		// A single layer's processed image is returned as is, with no copy.
		if (layers.size() == 1)
			return layers.get(0).getProcessedImage();

		// Layers are drawn in list order at the origin with SrcOver, so later layers cover earlier
		// ones and a smaller layer covers only the top-left part.
		BufferedImage result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)result.getGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		for (BufferedImage image : getLayerImages())
			g.drawImage(image, 0, 0, null);
		g.dispose();

		return result;
	}

	public File getCacheDir()
	{
		return cacheDir;
	}

	public void setCacheDir(File cacheDir)
	{
		this.cacheDir = cacheDir;
	}

	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener)
	{
		changeListeners.remove(listener);
	}

	public void refresh()
	{
		invalidate();
		for (ImageLayer layer: layers)
			layer.refresh();

		fireChanged();
	}

	private LayeredImage(UUID cacheUUID)
	{
		this.layers = new ArrayList<ImageLayer>();
		this.cacheUUID = cacheUUID != null ? cacheUUID : UUID.randomUUID();
		this.changeListeners = new ArrayList<ChangeListener>();
	}

	/**
	 * Adds without invalidating or firing. Registering layerListener makes later edits of the
	 * layer bubble up to this image.
	 */
	private void addLayerImpl(ImageLayer layer)
	{
		layers.add(layer);
		layer.addChangeListener(layerListener);
		if (imageLoader != null)
		{
			layer.setImageLoader(imageLoader);
		}
	}

	private void fireChanged()
	{
		ChangeEvent changeEvent = new ChangeEvent(this);
		// Iterates over a copy so a listener may add or remove listeners while being notified.
		for (ChangeListener listener : new ArrayList<ChangeListener>(changeListeners))
			listener.stateChanged(changeEvent);
	}

	/**
	 * Layers with no processed image are skipped; with none at all the result is 0x0, which
	 * getCompositeUnscaled treats as no image.
	 */
	private Dimension getCombinedImageSize()
	{
		int maxWidth = 0;
		int maxHeight = 0;

		for (ImageLayer layer : getLayers())
		{
			BufferedImage image = layer.getProcessedImage();
			if (image != null)
			{
				maxWidth = Math.max(maxWidth, image.getWidth());
				maxHeight = Math.max(maxHeight, image.getHeight());
			}
		}

		return new Dimension(maxWidth, maxHeight);
	}

	private void updateComposite()
	{
		// The disk cache is consulted only while nothing has changed since construction or the
		// last save; loadCacheImage reads the file at most once.
		if (!diskCacheNeedsUpdate)
			loadCacheImage();

		// A matching disk image may just have cleared this flag, in which case it is kept as the
		// composite.
		if (!memCacheNeedsUpdate)
			return;

		compositeUnscaled = getCompositeUnscaled();
		if (compositeUnscaled == null || outputSize == null)
		{
			compositeScaled = compositeUnscaled;
		}
		else
		{
			compositeScaled = ImageUtils.scale(compositeUnscaled, outputSize.width, outputSize.height);
		}

		memCacheNeedsUpdate = false;
	}

	private void saveCacheImage()
	{
		if (!diskCacheNeedsUpdate || isEmpty() || compositeScaled == null || cacheDir == null)
			return;

		File cacheFile = new File(cacheDir, cacheUUID.toString() + ".png");
		try
		{
			ImageUtils.saveImage(compositeScaled, cacheFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// The flag is cleared even when writing failed, so no new attempt is made until the next
		// invalidation.
		diskCacheNeedsUpdate = false;
	}

	private void loadCacheImage()
	{
		if (!diskCacheLoaded && cacheDir != null)
		{
			File cacheFile = new File(cacheDir, cacheUUID.toString() + ".png");
			try
			{
				compositeScaled = ImageIO.read(cacheFile);
				// A cached image is kept only when its size equals an explicit outputSize; with no
				// outputSize it is always dropped. E.g. a 200x100 file against outputSize 200x100
				// is kept and the rebuild skipped.
				if (compositeScaled == null || outputSize == null
						|| compositeScaled.getWidth() != outputSize.getWidth()
						|| compositeScaled.getHeight() != outputSize.getHeight())
					compositeScaled = null;
				else
					memCacheNeedsUpdate = false;
			}
			catch (IOException e)
			{
				// A failed read marks the disk cache stale, so updateComposite stops consulting it
				// and the next encode rewrites it.
				diskCacheNeedsUpdate = true;
			}
		}

		// Set whatever the outcome, including a null cacheDir, so the file is never read again.
		diskCacheLoaded = true;
	}

	/**
	 * After this the next getCompositeImage rebuilds, and the next encode rewrites the PNG.
	 */
	private void invalidate()
	{
		memCacheNeedsUpdate = true;
		diskCacheNeedsUpdate = true;
	}

	/**
	 * A change inside any layer is treated like a structural change of this image.
	 */
	private ChangeListener layerListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			invalidate();
			fireChanged();
		}
	};

	private final List<ImageLayer> layers;
	private final UUID cacheUUID;
	private Dimension outputSize;
	private ImageLayer.ImageLoader imageLoader;

	private final List<ChangeListener> changeListeners;

	private BufferedImage compositeUnscaled;
	private BufferedImage compositeScaled;
	/**
	 * Starts true so the first request builds the composite unless a matching disk image is
	 * loaded.
	 */
	private boolean memCacheNeedsUpdate = true;

	private boolean diskCacheLoaded;
	/**
	 * Starts false, which lets the first getCompositeImage try the disk cache before any change is
	 * made.
	 */
	private boolean diskCacheNeedsUpdate;

	private File cacheDir;
}
