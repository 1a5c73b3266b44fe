package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.layeredimage.ImageLayer;
import com.dramero.patchwork.app.layeredimage.LayeredImage;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * A graphic composed of multiple image layers.
 * <p>
 * In addition to the multiple image layers, a LayeredImage graphic contains the
 * filename of the COLLADA scene file to which it corresponds, along with the
 * name of the "pivot" node in the scene file that can be used to align the
 * geometry, background, and foreground layers.
 */
public class LayeredImageGraphic extends LocationLayerGraphic
{
	/**
	 * Prefix used in COLLADA files to name empty transforms which represent
	 * pivot points.
	 */
	public static final String PIVOT_NODE_PREFIX = "PIVOT";

	public static final Icon ICON =
			IconLoader.loadIcon("silk/photo.png");
	public static final Icon EMPTY_ICON =
			IconLoader.loadIcon("silk/shape_handles.png");
	
	/**
	 * The LayeredImage encapsulated by this graphic.
	 */
	private LayeredImage image;

	/**
	 * The filename of the collada scene file whose pivot node names this
	 * graphic references during rendering.
	 */
	private File pivotColladaFile;

	/**
	 * The name of the empty node in the collada scene file to be used as the
	 * pivot point.
	 */
	private String pivotNodeName;

	/**
	 * The pivot point of this image in absolute rendering coordinates, prior to
	 * the application of any default or manual offset.
	 */
	private final Point pivotPoint;

	/**
	 * Manual pivot offset point of this image in absolute rendering
	 * coordinates.
	 */
	private final Point manualPivotPoint;

	/**
	 * Scene graph constructed from the specified COLLADA scene file.
	 */
	private SceneGraph sceneGraph;

	/**
	 * The change listener which may change the images as the properties of this
	 * graphic change.
	 */
	private final ChangeListener imageChangeListener;

	public static class Transcoder
			extends LocationLayerGraphic.Transcoder<LayeredImageGraphic>
	{
		private static final String ELEMENT_NAME = "LayeredImageGraphic";
		private static final String ATTR_PIVOT_FILENAME = "pivotFilename";
		private static final String ATTR_PIVOT_NODE_NAME = "pivotNodeName";
		private static final String ATTR_MANUAL_PIVOT = "manualPivotPoint";
		private static final String ATTR_PIVOT_POINT = "pivotPoint";
		private static final String FIELD_IMAGE = "layeredImage";

		public Transcoder()
		{
			super(ELEMENT_NAME, LayeredImageGraphic.class);
			setFieldTranscoder(FIELD_IMAGE, new LayeredImage.Transcoder());
		}

		@Override
		protected void getAttributes(LayeredImageGraphic object,
				Map<String, String> destination)
		{
			super.getAttributes(object, destination);
			if (object.pivotColladaFile != null)
			{
				destination.put(ATTR_PIVOT_FILENAME,
						object.pivotColladaFile.toString());
			}
			if (object.pivotNodeName != null)
			{
				destination.put(ATTR_PIVOT_NODE_NAME,
						object.pivotNodeName);
			}

			destination.put(ATTR_MANUAL_PIVOT,
					StringUtils.encodePoint(object.manualPivotPoint));
                        destination.put(ATTR_PIVOT_POINT,
                                StringUtils.encodePoint(object.pivotPoint));
		}

		@Override
		protected void getChildren(LayeredImageGraphic object,
				MultiMap<String, Object> destination)
		{
			destination.putLast(FIELD_IMAGE, object.image);
		}

		@Override
		protected LayeredImageGraphic decodeGraphic(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren)
		{
			LayeredImageGraphic result = new LayeredImageGraphic(id,
					(LayeredImage)decodedChildren.getFirst(FIELD_IMAGE));

			if (attributes.containsKey(ATTR_PIVOT_FILENAME))
				result.pivotColladaFile =
					new File(attributes.get(ATTR_PIVOT_FILENAME));

			if (attributes.containsKey(ATTR_PIVOT_NODE_NAME))
				result.pivotNodeName =
					attributes.get(ATTR_PIVOT_NODE_NAME);

			if (attributes.containsKey(ATTR_MANUAL_PIVOT))
			{
				result.manualPivotPoint.setLocation(
						StringUtils.decodePoint(
								attributes.get(ATTR_MANUAL_PIVOT)));
			}
                        if (attributes.containsKey(ATTR_PIVOT_POINT))
			{
				result.pivotPoint.setLocation(
						StringUtils.decodePoint(
								attributes.get(ATTR_PIVOT_POINT)));
			}

			return result;
		}
	}

	public LayeredImageGraphic(String id)
	{
		this(id, null);
	}

	/**
	 * @return
	 *     The LayeredImage encapsulated by this graphic.
	 */
	public LayeredImage getLayeredImage()
	{
		return image;
	}

	@Override
	public boolean isEmpty()
	{
		// Once the project is published, emptiness is judged by whether a published image resource
		// loads, not by the layers in memory.
		PatchworkProject project =
			getAncestorByType(PatchworkProject.class);

		if (project != null && project.isPublished())
			return getImage(0f) == null;
		else
		{
			// A positive haze amount counts as content, so a graphic with no layers is not
			// reported as empty while haze is set.
			if (getHazeAmount() > 0f)
				return false;

			return image.isEmpty();
		}
	}

	/**
	 * @return
	 *     The name of the file used as the pivot point reference when scaling
	 *     this image.  Defaults to the input file name of the Scene
	 *     containing this graphic.
	 */
	public String getPivotFilename()
	{
		// This is only the file name; the directory is dropped, so the caller sees the same value
		// whether it came from the pivot file or the scene's input file.
		File file = getInputFile();
		return (file == null) ? null : file.getName();
	}

	public void setPivotFilename(String inputFilename)
	{
		// The name is resolved against the COLLADA I/O directory, so only a bare file name should
		// be passed; a null name falls back to the scene's input file.
		pivotColladaFile = (inputFilename == null) ? null :
				new File(getIODirectory(IOFileType.COLLADA), inputFilename);

		// Clear the scene graph.  It will reload the next time it is accessed.
		sceneGraph = null;
		fireModified();
	}

	/**
	 * @return
	 *     The name of the pivot point node in the collada scene file to use as
	 *     the anchor point for this image.
	 */
	public String getPivotNodeName()
	{
		return pivotNodeName;
	}

	public void setPivotNodeName(String pivotNodeName)
	{
		this.pivotNodeName = pivotNodeName;

		// Update the "automatic" pivot point.
		updatePivotPoint();

		// Mark the graphic as modified.
		fireModified();
	}

	/**
	 * @return
	 *     The pivot node names for the COLLADA file associated with this
	 *     graphic.
	 */
	public List<String> getPivotNodeNames()
	{
		List<String> result = new ArrayList<String>();
		SceneGraph sceneGraph = getSceneGraph();

		if (sceneGraph != null)
		{
			// Only nodes whose names begin with PIVOT_NODE_PREFIX are offered as pivots, for
			// example "PIVOT_door" but not "door_PIVOT".
			Pattern namePattern = Pattern.compile(PIVOT_NODE_PREFIX + ".*");
			for (SceneGraphNode node : sceneGraph.getNodes(namePattern))
				result.add(node.getName());
		}

		return result;
	}

	/**
	 * Updates the default ("auto") pivot for this image based on the position
	 * of the selected pivot point node in the collada scene file.
	 */
	public void updatePivotPoint()
	{
		// The point is reset before the lookup, so with no node name, no scene graph or no
		// matching node the pivot falls back to the origin.
		pivotPoint.setLocation(0, 0);

		SceneGraphNode pivotNode = getPivotNode();
		if (pivotNode != null)
		{
			// Calculate the global position of the node.
			Point3d globalPosition = new Point3d();
			// Transforming the origin by the node's cumulative transform yields the node's
			// world-space position.
			pivotNode.getCumulativeTransform().transform(globalPosition);

			// Project the point through the camera and viewport onto the domain
			// used for rendering bitmaps.
			SceneLocation location =
					getAncestorByType(SceneLocation.class);
			// This assumes the graphic sits under a SceneLocation; without one the location is
			// null and this call throws.
			Point3d pixelPos = location.getCamera().globalToDisplay(
					globalPosition, getViewport(true),
					getOutputBounds().getSize());
			// The cast truncates toward zero, so a projected x of 12.9 becomes 12 and -0.5 becomes
			// 0.
			pivotPoint.setLocation((int)pixelPos.x, (int)pixelPos.y);
		}
		
		// Mark the graphic as modified.
		fireModified();
	}

	/**
	 * @return
	 *     The pivot point for this image before applying the additional pivot
	 *     offset.
	 */
	public Point getPivotPointBeforeOffset()
	{
		// The live Point is returned, not a copy, so a caller that changes it alters this
		// graphic's pivot without firing a modification.
		return pivotPoint;
	}

	/**
	 * @return
	 *     The manual pivot point for this image in the rendering domain.  The
	 *     manual pivot offset is applied in addition to the default pivot.
	 */
	public Point getManualPivotPoint()
	{
		// This is the live field as well; write it through setManualPivotPoint so that listeners
		// are notified.
		return manualPivotPoint;
	}

	/**
	 * Sets the manual pivot point for this image in the rendering domain.
	 */
	public void setManualPivotPoint(Point point)
	{
		manualPivotPoint.setLocation(point);
		fireModified();
	}

	/**
	 * Automatically loads the file with the specified type into the layered
	 * image with the corresponding name.
	 * 
	 * @param files
	 *   Set of files among which the specific naming format should be searched.
	 */
	public void autoLoadImages(IOFileType type, String filenameFormat,
			File[] files)
	{
		// Find the file that matches the specified pattern for the given
		// scene and location.
		String layerFilename = String.format(filenameFormat,
			getAncestorByType(Scene.class).getID(),
			getAncestorByType(SceneLocation.class).getID(),
			getAncestorByType(SceneLocationLayer.class).getID());

		File layerFile = null;
		for (File file : files)
		{
			// Only an exact, case-sensitive name match counts; the first matching file wins.
			if (file.getName().equals(layerFilename))
			{
				layerFile = file;
				break;
			}
		}

		// If the file was found, load it as a layer image.
		if (layerFile != null)
		{
			// Layers are named after the IOFileType constant; getAdjustedImageFile later relies on
			// that name to pick the directory to load from.
			String name = type.name();

			// Find the image to update.  If there isn't one with the specified
			// name, create a new one.
			List<ImageLayer> existing = image.getLayersByName(name);
			if (existing.isEmpty())
			{
				ImageLayer imageLayer = new ImageLayer(name, layerFile);
				image.addLayer(imageLayer);
			}
			else
			{
				// Every layer with this name is repointed, so duplicate names stay in step.
				for (ImageLayer existingLayer : existing)
					existingLayer.setSourceImageFile(layerFile);
			}
		}

		// Mark the graphic as modified.
		fireModified();
	}

	/**
	 * Updates the bounds of all layer images, as necessary for proper scaling
	 * in the rendering domain.
	 */
	public void updateImages()
	{
		// The listener is detached while the bounds change, so the layer updates below do not call
		// back into updateImages and recurse.
		image.removeChangeListener(imageChangeListener);

		for (ImageLayer layer : image.getLayers())
		{
			if (isCroppedToViewport(layer))
			{
				// Layers already cropped to the viewport use the whole source image.
				layer.setSourceImageRect(null, false/*notify*/);
			}
			else
			{
				// Create a rectangle in the image file matching the viewport
				// and output size.  The ImageLayer can adjust this rectangle
				// to match the actual image size.
				Rectangle4d sourceRect =
					getViewport(true);

				// The viewport is converted to proportions of the fixed Blender viewport, so the
				// rectangle stays correct whatever the actual pixel size of the source file.
				sourceRect = PatchworkComposerApp.BLENDER_VIEWPORT.
					toProportional(sourceRect);

				layer.setSourceImageRect(sourceRect, true/*notify*/);
			}
		}

		Rectangle4d outputRect = getOutputBounds();
		// setOutputSize is called while the listener is still detached; getImageImpl compares
		// against this size to decide whether to rescale.
		image.setOutputSize(outputRect.getSize());

		image.addChangeListener(imageChangeListener);
	}

	@Override
	public void setMovingWindow(boolean isMovingWindow)
	{
		super.setMovingWindow(isMovingWindow);
		updateImages();
	}

	@Override
	public Icon getIcon()
	{
		return isEmpty() ? EMPTY_ICON : ICON;
	}

	@Override
	public boolean isAnimated()
	{
		return false;
	}

	@Override
	public BufferedImage getImageImpl(float elapsedTime, boolean doScale)
	{
		PatchworkProject project =
			(PatchworkProject)getPath().get(0);

		// When output is published, load the layer image as the scaled output
		// image.
		if (project.isPublished())
			return ResourceManager.getImageResourceByID(getGUID());

		BufferedImage result = null;
		if (!image.isEmpty())
		{
			if (doScale)
			{
				// If the image has not yet been rescaled to the output size,
				// do so now.
				if (!image.getOutputSize().equals(getOutputSize()))
					updateImages();
				result = image.getCompositeImage();
			}
			else
			{
				result = image.getCompositeUnscaled();
			}
		}

		// Mark the pivot location (if debug logging is enabled).
		if (LOGGER.isDebugEnabled() && (result != null))
		{
			Point pivotLoc = getPivotLocation();

			if (pivotLoc != null)
			{
				// The debug copy is drawn onto a new ARGB image, so the pivot marker never touches
				// the cached composite.
				BufferedImage debugResult = new BufferedImage(
						result.getWidth(), result.getHeight(),
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = debugResult.createGraphics();
				graphics.drawImage(result, 0, 0, null);
				MeshUtils.drawVertex(graphics, new Point3d(
						pivotLoc.x, pivotLoc.y, 0), Color.BLUE, 5, null);
				graphics.dispose();
				result = debugResult;
			}
		}
		
		return result;
	}

	@Override
	public int getDurationInMillis()
	{
		return 0;
	}

	@Override
	public Point getAdditionalOffset(float elapsedTime)
	{
		return getPivotOffset();
	}

	@Override
	public boolean publish()
	{
		// Publish the image only if it changed since the last published file.
		long lastModified = getLastModified();
		// Publishing happens only when the model is newer than the file; no image is rewritten
		// when the model is older or the same age.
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

				// True is returned even if writing failed; the failure is only logged.
				return true;
			}
		}

		return false;
	}

	/**
	 * Preloads the generated image to avoid a delay later in the processing
	 * when actually accessed.
	 */
	@Override
	public void preload()
	{
		getImage(0f);
	}

	private LayeredImageGraphic(String id, LayeredImage image)
	{
		super(id);

		if (image == null)
			this.image = new LayeredImage();
		else
			this.image = image;

		// The image cache lives in the TEMP I/O directory of this graphic.
		this.image.setCacheDir(getIODirectory(IOFileType.TEMP));
		this.image.setImageLoader(new ImageLayer.ImageLoader()
			{
				@Override
				public BufferedImage loadImage(ImageLayer layer, File file)
				{
					try
					{
						// Layers named after an IOFileType are read from that type's directory,
						// using only the stored file's name.
						return ImageIO.read(getAdjustedImageFile(layer, file));
					}
					catch (IOException e)
					{
						// A read failure yields a null image for the layer instead of an
						// exception.
						LOGGER.warn("Failed to read image: " + file.getName());
						return null;
					}
				}

				@Override
				public boolean imageExists(ImageLayer layer, File file)
				{
					return getAdjustedImageFile(layer, file).exists();
				}
			});

		// Any change to the layered image recomputes the layer bounds and marks the graphic
		// modified.
		this.imageChangeListener = new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					updateImages();
					fireModified();
				}
			};

		// Both points start at (0, 0); the transcoder overwrites them in place because the fields
		// are final.
		manualPivotPoint = new Point();
		pivotPoint = new Point();

		// Listen for changes to the image.
		this.image.addChangeListener(imageChangeListener);
	}

	private File getInputFile()
	{
		if (pivotColladaFile != null)
			return pivotColladaFile;

		// If this graphic has no associated input file, just use the same file
		// as the scene in which it is contained.
		Scene scene = getAncestorByType(Scene.class);
		if (scene == null)
			return null;
		return scene.getInputFile();
	}

	private Point getPivotOffset()
	{
		Point pivotLoc = getPivotLocation();
		if (pivotLoc == null)
			return null;
		// The pivot is negated so that drawing at this offset puts the pivot on the location's
		// origin; for example, a pivot at (40, 25) gives (-40, -25).
		return new Point(-pivotLoc.x, -pivotLoc.y);
	}

	private Point getPivotLocation()
	{
		return pivotPoint;
	}

	private SceneGraphNode getPivotNode()
	{
		// Locate the stored pivot node name within the scene graph.  If the
		// pivot node name is unspecified, or if the scene graph can not be
		// loaded, there is no pivot node.
		if (pivotNodeName == null)
			return null;
		SceneGraph sceneGraph = getSceneGraph();
		if (sceneGraph == null)
			return null;
		// If several nodes share the name, the first one returned is used.
		return CollectionUtils.first(sceneGraph.getNodes(pivotNodeName));
	}

	private SceneGraph getSceneGraph()
	{
		// If this graphic has no associated input file, just use the scene
		// graph from the scene in which it is contained.
		File inputFile = getInputFile();
		if (inputFile == null)
			return getAncestorByType(Scene.class).getSceneGraph();

		// Otherwise, load the scene graph from the specified COLLADA file.
		if (sceneGraph == null)
		{
			// The cached graph is always loaded from the COLLADA directory by bare name, even when
			// the stored file carries another path.
			inputFile = new File(getIODirectory(IOFileType.COLLADA),
					inputFile.getName());
			sceneGraph = new COLLADALoader().load(inputFile);
		}

		return sceneGraph;
	}

	/**
	 * @return
	 *     The filename of the image to load for the specified image layer.
	 */
	private File getAdjustedImageFile(ImageLayer layer, File file)
	{
		for (IOFileType type : IOFileType.values())
		{
			if (type.name().equals(layer.getName()))
			{
				File directory = getIODirectory(type);
				return new File(directory, file.getName());
			}
		}
		// Layers whose name matches no IOFileType keep their file path unchanged.
		return file;
	}

	private boolean isCroppedToViewport(ImageLayer layer)
	{
		// Every layer except the layer renders counts as cropped to the
		// viewport.
		return !IOFileType.LAYER_RENDERS.name().equals(layer.getName());
	}

	private static final Logger LOGGER =
			Logger.getLogger(LayeredImageGraphic.class);
}
