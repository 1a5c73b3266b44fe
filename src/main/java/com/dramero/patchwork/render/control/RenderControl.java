package com.dramero.patchwork.render.control;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.render.DeepImage;
import com.dramero.patchwork.render.HoleMap;
import com.dramero.patchwork.render.RenderObject;
import com.dramero.patchwork.render.RenderQuality;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.WritableDeepImage;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.PointLight;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RenderControl {
    
    // Constants:
    public static final Rectangle4d BLENDER_VIEWPORT = new Rectangle4d(-0.45, -0.45, 0.9, 0.9);
    public static final Rectangle4d CAMERA_VIEWPORT = new Rectangle4d(-0.5, -0.5, 1.0, 1.0);

    
// MAIN INTERFACE - =============================================================

	// ****************************************************************************
	//  Static factory methods.
	// ****************************************************************************
	
	public static String newUniqueIDString() {
		// IDs combine the current time with a per-process counter, so two calls within the same
		// millisecond still differ, for example "18c2f3a1b00_1" and "18c2f3a1b00_2".
		return Long.toHexString(System.currentTimeMillis()) 
			+ "_" + Long.toHexString(ID_COUNTER++);
	}
	
	/**
	 * The shared instance is created lazily on first use. The constructor stays public, so other
	 * independent instances can also exist.
	 */
	public static RenderControl getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RenderControl();
		}
		return INSTANCE;
	}
	
	// ****************************************************************************
	//  Register/deregister render progress observers.  The RenderControl notifies
    //  all registered observers when there is an update on the status of a pending
    //  render job.
	// ****************************************************************************

	public RenderControl() {
		observers = new ArrayList<RenderProgressObserver>();
		loadedScenesByID = new HashMap<InputSceneID, InputScene>();
	}
	
    /**
     * Register a RenderProgressObserver with the RenderControl.  Observers of 
     * this class are notified when there is an update on the status of a pending
     * render job.
     * 
     * @param observer observer to be registered
     */
	public void addRenderProgressObserver(RenderProgressObserver observer) {
		observers.add(observer);
	}
	
    /**
     * Deregister a previously registered RenderProgressObserver with the 
     * RenderControl class.  Observers of this class are notified when there is 
     * an update on the status of a pending render job.
     * 
     * @param observer observer to be removed
     */
	public void removeRenderProgressObserver(RenderProgressObserver observer) {
		observers.remove(observer);
	}
	
    /**
     * Set the current render quality mode.
     * 
     * @param quality the render quality mode
     */
	public void setRenderQuality(RenderQuality quality) {
		this.quality = quality;
	}

	// ****************************************************************************
	//  Get information about the resources available to the RenderControl.
	// ****************************************************************************
	
    /**
     * Compute the last modification time of a scene input, which is the most 
     * recent modification time of its XML and COLLADA files.
     * 
     * @param sceneID the id of the scene
     * @return the last modification time of the scene input
     */
	public long getLastModificationTime(InputSceneID sceneID)
	throws IOException, ParserConfigurationException, SAXException {
		
		// Get the XML file modification time:
		RenderResourceIO resourceIO = RenderResourceIO.getInstance();
		String filename = sceneID.getFilename();
		File xmlFile = new File(resourceIO.getXmlInputDir(), filename);
		long xmlModTime = xmlFile.lastModified();
				
		// Get the COLLADA file modification time:
		Document document = resourceIO.getXMLDocument(sceneID.getFilename());
		String colladaFilename = InputScene.getInputFilename(document, sceneID.getSceneLocalID());
		if (colladaFilename == null) {
		    colladaFilename = InputScene.getInputFilename(document, sceneID.getSceneLocalID());
		}
		assert (colladaFilename != null) : "No collada file: " + sceneID;
		File colladaFile = new File(resourceIO.getColladaInputDir(), colladaFilename);
		long colladaModTime = colladaFile.lastModified();
		
		// The scene's modification time is the later of its two source files, so a change to
		// either one makes rendered images stale.
		return Math.max(xmlModTime, colladaModTime);
	}

    public Set<InputSceneID> getSceneIDs()
    throws IOException, ParserConfigurationException, SAXException {
        Set<InputSceneID> result = new HashSet<InputSceneID>();
        
        for (Document document : RenderResourceIO.getInstance().getXMLDocuments()) {
            Node docNode= document.getDocumentElement();
            String filename = XMLUtils.getFilename(docNode);
            Set<String> sceneLocalIDs = InputScene.getLocalSceneIDs(document);
            assert (sceneLocalIDs.size() > 0) : "No scenes found in file: " + sceneLocalIDs;
            
            // A file with a single scene gets a null local ID, so its ID matches the one
            // getInputScene resolves to the first scene in the file.
            if (sceneLocalIDs.size() == 1) { // file only contains one scene -> use blank localID.
                result.add(new InputSceneID(filename, null));
            } else { // file contains multiple scenes -> use each local ID.
                for (String sceneLocalID : sceneLocalIDs) {
                    result.add(new InputSceneID(filename, sceneLocalID));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Get the set of image output IDs for a given scene ID.
     * @param id the scene ID
     * @param fromDisk whether to collect the IDs from the image files on disk
     *        instead of the scene file
     * @return the set of ImageOutputIDs for the scene
     */
    public Set<ImageOutputID> getImageOutputIDs(InputSceneID id, boolean fromDisk)
    throws IOException, ParserConfigurationException, SAXException {
        Set<ImageOutputID> result = new HashSet<ImageOutputID>();
        
        if (fromDisk) {
            for (String name : FileUtils.getAllFilenames(RenderResourceIO.getInstance().getImageOutputDir(), "properties")) {
                String imageName = FileUtils.getFilenameWithoutExtension(name);
                // Output files are matched by name prefix, so any image whose string form begins
                // with this scene's string form is included.
                if (imageName.startsWith(id.getStringForm())) {
                    result.add(new ImageOutputID(imageName));
                }
            }
        } else {
            InputScene scene = getInputScene(id);
            // Loading the data first lets outputs that are created automatically from the scene
            // contents appear in the list.
            if (scene.isAutoCreateImages()) {
                scene.loadData();
            }
            for(ImageOutput output : scene.getImageOutputs()) {
                result.add(new ImageOutputID(id, output.getID()));
            }
        }
        
        return result;
    }

	public Set<ImageOutputLayerID> getLayerIDs(ImageOutputID id)
	throws IOException, ParserConfigurationException, SAXException {
		Set<ImageOutputLayerID> result = new LinkedHashSet<ImageOutputLayerID>();

		// A current composite on disk already lists its layers. Otherwise the layer list is
		// rebuilt from the scene file.
		if (isRenderImageCurrent(id)) { // Image composite is current.
		    RenderImage image = getRenderImage(id, RenderCondition.NEVER);
		    for (String layerID : image.getLayerIDs()) {
		        result.add(new ImageOutputLayerID(id, layerID));
		    }
		} else { // Image composite is NOT current.
		    InputScene scene = getInputScene(id.getSceneID());
		    scene.loadData();
		    ImageOutput imageOutput = scene.getImageOutput(id.getImageLocalID());
		    if (imageOutput == null) { // image output isn't in scene file.
		        LOGGER.warn("Missing image output: " + id);
		    } else {
		        for (SceneLayer layer : scene.getLayers(imageOutput)) {
		            result.add(new ImageOutputLayerID(id, layer.getID()));
		        }
		    }
		}
		
		return result;
	}
	
    /** 
     * Compute the key frames in the current animation, in milliseconds.
     */
    public long[] getFrameTimes(ImageOutputLayerID id)
    throws ParserConfigurationException, SAXException, IOException {
        InputScene scene = getInputScene(id.getSceneID());
        scene.loadData();
        
        NavigableSet<Double> frames = scene.getSceneGraph().getKeyframes();
        long[] result = new long[frames.size()];
    
		int resultIndex = 0;
        for (Double frameDouble : scene.getSceneGraph().getKeyframes()) {
			// Keyframe times are in seconds and are truncated to whole milliseconds. For example,
			// 1.2345 s becomes 1234 ms.
			result[resultIndex++] = (long)(frameDouble * 1000);
		}
		
		return result;
    }
    
    // ****************************************************************************
    //  Check if a render image is older than the most recent modification time
    //  of its sources.
    // ****************************************************************************
    
    public boolean isRenderImageCurrent(ImageOutputLayerID id)
    throws IOException, ParserConfigurationException, SAXException {
        
        // Get the RenderImage's last modification time.
        File storeDirectory = RenderResourceIO.getInstance().getLayerOutputDir();
        // A layer image that is missing on disk is never current, so a render is forced when one
        // is allowed.
        if(!RenderImage.exists(id.getStringForm(), storeDirectory)) {
            return false;
        }
        long imageModTime = RenderImage.getLasModTime(id.getStringForm(), storeDirectory);
        
        // Get the scene's last modification time.
        long sceneModTime = getLastModificationTime(id.getSceneID());
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(id + ": image mod = " + new Date(imageModTime) + " scene mod = " + new Date(sceneModTime));
        }
        
        // The file is current if it was modified more recently than the rest of
        // the scene.
        return imageModTime >= sceneModTime;
    }
    
    public boolean isRenderImageCurrent(ImageOutputID id)
    throws IOException, ParserConfigurationException, SAXException {
        
        long imageModTime = RenderImage.getLasModTime(id.getStringForm(), 
                RenderResourceIO.getInstance().getImageOutputDir());
        long sceneModTime = getLastModificationTime(id.getSceneID());
        return imageModTime >= sceneModTime;
    }
    
	// ****************************************************************************
	//  Retrieve requested render data.
	// ****************************************************************************
	
    public static enum RenderCondition {
    	/** Always re-render the image. */
    	ALWAYS,
    	/** Never re-render the image (if it doesn't exist, return NULL). */
    	NEVER,
    	/** If necessary, re-render the image if the data on disk is out of date. */
    	IF_NOT_CURRENT
    };

	/** 
	 * Get a graphical representation of the edges in a layer of an image.
	 * 
	 * @param id the ID of the image layer
	 * @return a RenderImage containing the image data, or null if the layer
	 *         doesn't exist.
	 */
    public RenderImage getLineImage(ImageOutputLayerID id)
	throws IOException, ParserConfigurationException, SAXException {
		return renderLayer(id, false, true);
	}
	
	// ****************************************************************************
	//  Retrieve image objects by name.
	// ****************************************************************************
	
	public RenderImage getRenderImage(Object id, RenderCondition renderCondition)
	throws IOException, ParserConfigurationException, SAXException {
		// Any argument that is not an ImageOutputID is cast to ImageOutputLayerID, so other types
		// fail with a ClassCastException.
		if (id instanceof ImageOutputID) {
			return this.getRenderImage((ImageOutputID)id, renderCondition);
		} else {
			return this.getRenderImage((ImageOutputLayerID)id, renderCondition);
		}
	}
	
    /**
     * With the default condition, lookups only load what is already on disk and never trigger a
     * render.
     */
    public static final RenderCondition DEFAULT_CONDITION = RenderCondition.NEVER;
	
	public RenderImage getRenderImage(ImageOutputLayerID id,
			RenderCondition renderCondition)
	throws IOException, ParserConfigurationException, SAXException {
		RenderImage image = null;
		
		// Attempt to load the image from disk if rendering is not forced.
		if (renderCondition != RenderCondition.ALWAYS) {
			image = RenderImage.load(id.getStringForm(), 
			        RenderResourceIO.getInstance().getLayerOutputDir());
			// A stored image is returned only if it is at least as new as both the scene XML and
			// its COLLADA file.
			if (image != null && isRenderImageCurrent(id)) {
				return image;
			}
		}
		
		// Re-render the image if requested:
		if (renderCondition != RenderCondition.NEVER) {
			image = renderLayer(id, true, true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Rendering image: " + id);
			}
			if (image != null) {
				// Freshly rendered layers are written straight away, so the composite step below
				// can load them with NEVER.
				image.write();
			}
		}
		
		return image;
	}
	
	public RenderImage getRenderImage(ImageOutputID id,
			RenderCondition renderCondition)
	throws IOException, ParserConfigurationException, SAXException {
		RenderResourceIO resourceIO = RenderResourceIO.getInstance();
		RenderImage image = null;
		
		// Attempt to load the image from disk if rendering is not forced.
		if (renderCondition != RenderCondition.ALWAYS) {
			image = RenderImage.load(id.getStringForm(), resourceIO.getImageOutputDir());
			if (image != null && isRenderImageCurrent(id)) {
				return image;
			}
		}
		
		// Re-render the image if requested:
		if (renderCondition != RenderCondition.NEVER) {
			
			// Notify observers.
			fireImageRenderStarted(id);
			
			// create composite image.
			List<RenderImage> images = new ArrayList<RenderImage>();
            // The background is added first so that it ends up beneath every layer in the
            // composite.
            CollectionUtils.addIfNotNull(images, renderBackground(id));
            Map<RenderImageProperty, String> compositeProperties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
			for (ImageOutputLayerID layerId : getLayerIDs(id)) {
			    // Layers are only loaded here, never rendered. A layer that has not been rendered
			    // is simply left out of the composite.
			    RenderImage layerImage = getRenderImage(layerId, RenderCondition.NEVER);
			    if (layerImage != null) {
			    	images.add(layerImage);
			    	compositeProperties.putAll(layerImage.getProperties());
			    }
			}
			image = createComposite(id.getStringForm(), resourceIO.getImageOutputDir(), images, compositeProperties);
			if (image != null) {
				image.write();
				if (TIMESTAMPED_IMAGE_LOGGER.isDebugEnabled()) {
					String tempImageName = id + "_" + System.currentTimeMillis();
					resourceIO.writeTemporaryImage(image.getImage(), tempImageName);
				}
			} else {
				LOGGER.warn("No layers found for image: " + id);
			}

			// Notify observers that rendering is complete.
			fireImageRenderComplete(id);
		}
		
		return image;
	}


	// ****************************************************************************
	//  Easy style-wrapping utility functions:
	// ****************************************************************************

	public RenderImage getLayerImage(RenderImage image, String layerID, RenderCondition renderCondition)
	throws IOException, ParserConfigurationException, SAXException {
		ImageOutputLayerID id = new ImageOutputLayerID(new ImageOutputID(image.getName()), layerID);
		return this.getRenderImage(id, renderCondition);
	}

	// ****************************************************************************
	//  Combine layers of an image:
	// ****************************************************************************
	
	public RenderImage getLayerComposite(ImageOutputID id, List<String> layerIDs,
			String dominantLayerID)
	throws IOException, ParserConfigurationException, SAXException {
		
		// If no layers were specified, return the image without a layerID:
		if (layerIDs == null) {
			return getRenderImage(id, DEFAULT_CONDITION);
		}
		
		// A null list means "the whole image", while an empty list is treated as a caller error
		// rather than as an empty composite.
		assert !layerIDs.isEmpty() : "layerIDs is empty (for image: " + id + ")";
		
		// Create a composite ID for the image:
		String compositeName = id + "_LYRS" + newUniqueIDString();
		
        // Collect individual layer IDs and properties. 
		Map<RenderImageProperty, String> compositeProperties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
		List<RenderImage> images = new ArrayList<RenderImage>();
		for (String layerID : layerIDs) {
			RenderImage image = getRenderImage(new ImageOutputLayerID(id, layerID), RenderCondition.NEVER);
			assert (image != null) : "Missing image: " + image + ", layerID = " + layerID;
			
			Map<RenderImageProperty, String> imageProperties = image.getProperties();
			for (RenderImageProperty property : RenderImageProperty.values()) {
				String value = imageProperties.get(property);
				if (value != null) {
					// With no dominant layer, every layer contributes properties and later layers
					// overwrite earlier ones. Otherwise only the dominant layer's values are kept.
					if (dominantLayerID == null || layerID.equals(dominantLayerID)) {
						compositeProperties.put(property, value);
					}
				}
			}
			
			images.add(image);
		}

		// combine the layers into a composite image.
		return createComposite(compositeName, images, compositeProperties);
	}
	
	/**
	 * Get all render images that match an image ID and a set of layer IDs.
	 * 
	 * @return a list of RenderImage objects that match.
	 */
	public List<RenderImage> getAllMatching(String imageOutputIDPattern,
			List<String> layerIDs, String dominantLayerID)
	throws IOException, ParserConfigurationException, SAXException {
		// The sorted set orders the results using RenderImage's natural ordering and drops images
		// that compare as equal.
		TreeSet<RenderImage> treeSet = new TreeSet<RenderImage>();
		
	    Pattern pattern = Pattern.compile(imageOutputIDPattern);
		for (InputSceneID sceneID : getSceneIDs()) {
		    Set<ImageOutputID> imageOutputIDs = getImageOutputIDs(sceneID, true);
			for (ImageOutputID imageOutputID : imageOutputIDs) {
				if (pattern.matcher(imageOutputID.getStringForm()).matches()) {
				    // A single layer ID is returned as the stored layer image itself. Null or
				    // multiple IDs go through a composite.
				    if (layerIDs != null && layerIDs.size() == 1) {
				        String layerID = CollectionUtils.first(layerIDs);
				        ImageOutputLayerID layerImageID = new ImageOutputLayerID(imageOutputID, layerID);
				        RenderImage image = getRenderImage(layerImageID, RenderControl.DEFAULT_CONDITION);
				        assert (image != null) : "Missing image: " + layerImageID;
				        treeSet.add(image);
				    } else {
				    	treeSet.add(getLayerComposite(imageOutputID, layerIDs, dominantLayerID));
				    }
				}
			}
		}
		
		return new ArrayList<RenderImage>(treeSet);
	}

// COMPOSITING =================================================================
	
	// ****************************************************************************
	//  Creating composite images from layers.
	// ****************************************************************************
	
	public RenderImage createComposite(String name, List<RenderImage> images) {
		return createComposite(name, null, images, null);
	}
	
    public RenderImage createComposite(String name, File storeDirectory, List<RenderImage> images) {
        return createComposite(name, storeDirectory, images, null);
    }

	public RenderImage createComposite(String name, List<RenderImage> images,
			Map<RenderImageProperty, String> compositeProperties) {
		return createComposite(name, null, images, compositeProperties);
	}

	public RenderImage createComposite(String name, File storeDirectory, 
	        List<RenderImage> images, 
	        Map<RenderImageProperty, String> compositeProperties) {
		
		// An empty list yields no composite. Callers treat null as "nothing to show", and the
		// fallback to the first image's store directory further down needs at least one image.
		if (images.size() == 0) {
			return null;
		}
		
		// Generate composite name if none was specified.
		if (name == null) {
			name = CollectionUtils.last(images).getName().hashCode() + "_COMP" + newUniqueIDString();
		}
		
		// Create a properties map if necessary.
		boolean propertiesProvided = (compositeProperties != null);
		// With no map given, the properties are merged from every input image, later images
		// overwriting earlier ones. With a map given, the caller's map is used as is and the
		// inputs add nothing to it.
		if (compositeProperties == null) {
			compositeProperties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
		}
		
		// Compute the bounds of the resulting composite image.
		Rectangle4d compositeRect = null;
		List<String> compositeLayerIDs = new ArrayList<String>();
		for (RenderImage image : images) {
			compositeLayerIDs.addAll(image.getLayerIDs());
			Rectangle4d imageRect = image.getImageRect();
			if (compositeRect == null) {
				compositeRect = new Rectangle4d(imageRect);
			} else {
				// The composite bounds grow to cover every input rectangle, so layers with
				// different offsets all fit without clipping.
				compositeRect = compositeRect.combine(imageRect);
			}
		}
		
		// Create the image.
		BufferedImage composite = null;
		HoleMap compositeHoleMap = new HoleMap();
		if (compositeRect != null) {
		
			Rectangle compositeBounds = compositeRect.getBounds();
			// The composite records its own top-left corner as the offset, so a later composite of
			// composites can place it again in the same pixel space.
			compositeProperties.put(RenderImageProperty.IMAGE_OFFSET,
					RenderImageProperty.IMAGE_OFFSET.encodeValue(new Point(compositeBounds.x, compositeBounds.y)));
			
			composite = new BufferedImage(compositeBounds.width, compositeBounds.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = (Graphics2D)composite.getGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			
			for (RenderImage image : images) {
			    
				// Inherit the properties of each image to be combined:
				if (!propertiesProvided) {
					compositeProperties.putAll(image.getProperties());
				}
				// Draw the image.
				if (!image.isEmpty()) {
					Point imageOffset = image.getOffset();
					HoleMap imageHoleMap = image.getHoleMap();
					imageHoleMap.applyTo(composite, compositeBounds.x, compositeBounds.y);
					imageHoleMap.applyTo(compositeHoleMap);
					// Each layer is drawn at its own offset relative to the composite's top-left
					// corner. For example, an image offset of (10, 20) in a composite whose bounds
					// start at (-5, 0) is drawn at (15, 20).
					graphics.drawImage(image.getImage(), imageOffset.x - compositeBounds.x, imageOffset.y - compositeBounds.y, null);
				}
			}
			
			graphics.dispose();
		}
		
        // Without an explicit directory, the composite is stored next to the first input image.
        if (storeDirectory == null) {
            storeDirectory = images.get(0).getStoreDirectory();
        }
		RenderImage result = new RenderImage(name, storeDirectory, composite, compositeHoleMap, compositeProperties);
		// The composite lists the layer IDs of all inputs in input order, including the IDs
		// carried by nested composites.
		result.setProperty(RenderImageProperty.LAYER_IDS, compositeLayerIDs);
		result.setProperty(RenderImageProperty.SUBSTITUTED, false);
		return result;
	}
	
	public RenderImage createDummy(String name, Dimension size) {
		BufferedImage dummy = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		ImageUtils.fill(dummy, Color.BLACK);
		return new RenderImage(name, null, dummy, new HoleMap(), 
				new EnumMap<RenderImageProperty, String>(RenderImageProperty.class));
	}
	
// IMPLEMENTATION ================================================================

	// ****************************************************************************
	//  Data fields.
	// ****************************************************************************
	
    private final List<RenderProgressObserver> observers;
	private final Map<InputSceneID, InputScene> loadedScenesByID;
	private RenderQuality quality = RenderQuality.FASTEST;
	
	// ****************************************************************************
	//  Static initializers.
	// ****************************************************************************
	
	private static RenderControl INSTANCE = null;
	private static final Logger LOGGER = Logger.getLogger(RenderControl.class);
	private static final Logger REFERENCE_RECTANGLE_LOGGER 
		= Logger.getLogger(RenderControl.class.getCanonicalName() + "|refRect");
	private static final Logger TIMESTAMPED_IMAGE_LOGGER 
		= Logger.getLogger(RenderControl.class.getCanonicalName() + "|timestampedImage");
	private static int ID_COUNTER = 0;

	// ****************************************************************************
	//  Scene loading/caching:
	// ****************************************************************************
   
	public void clearCache() {
	    loadedScenesByID.clear();
	}

	/**
	 * Get a scene file either from the cache, or from disk.
	 * 
	 * @param id the ID of the scene to render
	 */
	private InputScene getInputScene(InputSceneID id)
	throws ParserConfigurationException, SAXException, IOException {
		InputScene scene = loadedScenesByID.get(id);
		if (scene == null) {
			Map<String, InputScene> inputsByID = InputScene.loadFromFile(id.getFilename());
			String sceneLocalID = id.getSceneLocalID();
			// A null local ID selects the first scene in the file, which pairs with the
			// single-scene IDs built by getSceneIDs.
			scene = (sceneLocalID != null) ? inputsByID.get(sceneLocalID) 
			        : CollectionUtils.firstValue(inputsByID);
			assert (scene != null) : "Invalid scene ID: " + id;
			// The cache is keyed by the full scene ID, so the same scene reached through two
			// different IDs is loaded twice. Entries stay until clearCache is called.
			loadedScenesByID.put(id, scene);
		}
		return scene;
	}
	
	// ****************************************************************************
	//  Layer rendering:
	// ****************************************************************************
	
	/** Render a layer image. */
	private RenderImage renderLayer(ImageOutputLayerID id, boolean drawFill, boolean drawEdges)
	throws IOException, ParserConfigurationException, SAXException  {
		
		// Load the scene file.
		InputScene scene = getInputScene(id.getSceneID());
		scene.loadData();
		// A keyframe layer is drawn at its frame (in ms); one without a frame time at the pose
		// loadData sets.
		if (id.getFrameTime() >= 0) {
			scene.getSceneGraph().setAnimationFrame(id.getFrameTime() / 1000.0);
		} else {
			scene.getSceneGraph().setAnimationFraction(0);
		}
		
		// Retrieve the output and layer for which to render.
		ImageOutput output = scene.getImageOutput(id.getImageLocalID());
		SceneLayer layer = scene.getLayer(output, id.getLayerID());
		// A blowup output is cut out of another output's rendered layer instead of being rendered
		// from meshes.
		if (output.getBlowupOfImageID() != null) {
			return renderBlowup(id);
		}
		fireImageRenderStarted(id);
		// A missing layer yields null only after the start notification, so observers see a start
		// event without a matching completion.
		if (layer == null) {
			LOGGER.warn("No such layer image :" + id);
			return null;
		}
		assert (layer != null) : "Invalid layer ID: " + id.getLayerID();
		
		// Get the total image bounds (in pixel units).
		output.getSolidImageRect();
		Rectangle4d totalImageRect = output.getTotalImageRect();
		// Image rectangles are in pixel units. The fractional parts are dropped when the image
		// size is built.
		Dimension totalImageSize = new Dimension((int)totalImageRect.getWidth(), (int)totalImageRect.getHeight());
		
		// Read layer properties:
		double shadowBias = 0.1;
		int shadowSampleRadius = 2;
		
		// Collect relevant meshes.
		Collection<PolyMesh3D> meshes = scene.getMeshes(output, layer);

		// Convert to cached meshes using Camera:
		Camera camera = scene.getSceneGraph().getCamera(output.getCameraID());
		Collection<PolyMesh3D> preparedMeshes =	
		    camera.prepareForScanConversion(meshes, output.getTotalViewport(), totalImageSize, quality);
		
		// Compute lights.
		Collection<PointLight> lights = scene.getSceneGraph().getLightsInCameraCoords(output.getCameraID()).values();
		
		// generate render objects, collect images for final compositing.
		Map<String, FillAppearance> fillAppearanceByMeshID = scene.getFillAppearanceByMeshID(output);
		Map<String, EdgeAppearance> edgeAppearanceByMeshID = scene.getEdgeAppearanceByMeshID(output);
		
		// collect objects that compose the scene.
		LOGGER.debug("Drawing shapes...");
		List<RenderObject> objects = new ArrayList<RenderObject>();
		for (PolyMesh3D mesh : preparedMeshes) {
			FillAppearance fillAppearance = fillAppearanceByMeshID.get(mesh.getIdentifier());
			EdgeAppearance edgeAppearance = edgeAppearanceByMeshID.get(mesh.getIdentifier());
			objects.add(new RenderObject(mesh, fillAppearance, edgeAppearance, quality));
		}
		
		// generate deep images from objects.
		List<DeepImage> images = new ArrayList<DeepImage>();
		int objectIndex = 0;
		for(RenderObject object : objects) {
			LOGGER.debug(" Drawing object \"" + object.getIdentifier() + "\"");
			fireObjectRenderStarted(object.getIdentifier(), objectIndex, objects.size());
			// Each object may contribute several deep images. They are composed together
			// afterwards, not drawn in order here.
			images.addAll(object.draw(lights, drawFill, drawEdges));
			fireObjectRenderComplete(object.getIdentifier(), objectIndex, objects.size());
			objectIndex++;
		}
		
		// compose the images in a single deep image.
		WritableDeepImage composite = WritableDeepImage.composeImages(images, 
		    new WritableDeepImage(totalImageSize));
		
		// build a RenderImage using the bitmap of the deep composite.
		RenderImage result = new RenderImage(id.getStringForm(),
		        RenderResourceIO.getInstance().getLayerOutputDir(),
				composite.getImage(), composite.getHoleMap(), 
		        scene, output, layer.getID());
		// Enabling the reference-rectangle logger changes the rendered pixels, not just the log
		// output.
		if (REFERENCE_RECTANGLE_LOGGER.isDebugEnabled()) {
			result.drawReferenceRectangle();
		}

		fireImageRenderComplete(id);

		return result;
	}
	
	// ****************************************************************************
	//  Styled image rendering:
	// ****************************************************************************
	
	private RenderImage renderBlowup(ImageOutputLayerID id)
	throws IOException, ParserConfigurationException, SAXException {
		
		fireImageRenderStarted(id);
		InputScene scene = getInputScene(id.getSceneID());
		ImageOutput output = scene.getImageOutput(id.getImageLocalID());
		
        // Get the ID of the source image for the layer.
        String blowupOfImageID = output.getBlowupOfImageID();
        ImageOutputID blowupImageID = new ImageOutputID(id.getSceneID(), blowupOfImageID);
        ImageOutput blowupImageOutput = scene.getImageOutput(blowupOfImageID);
        if (blowupImageOutput == null) {
            LOGGER.warn("Blowup image output not found: " + blowupOfImageID);
            return null;
        }
        
        // Lookup the source visual for the blowup image.
        RenderImage blowupRenderImage = getRenderImage(new ImageOutputLayerID(blowupImageID, 
		    id.getLayerID()), RenderCondition.NEVER);
        if (blowupRenderImage == null) {
            return null;
        }
		
		BufferedImage blowupImage = blowupRenderImage.getImage();
		if (blowupImage == null) {
			return null;
		}
		
		Rectangle4d destImageRect = output.getTotalImageRect();
		Rectangle4d littleImageRect = output.getTotalViewport();
		Rectangle4d bigImageRect = blowupImageOutput.getTotalViewport();
		
		// The blowup viewport is expressed as a fraction of the source viewport and then mapped
		// onto the source image's pixels. For example, a little viewport covering the middle half
		// of a 400x400 source image selects the region (100, 100, 200, 200).
		littleImageRect = bigImageRect.toProportional(littleImageRect);
		Rectangle4d blowupRect = new Rectangle4d(0.0, 0.0, blowupImage.getWidth(), blowupImage.getHeight());
		blowupRect = blowupRect.fromProportional(littleImageRect);

		// The fractional pixel coordinates are truncated before the subimage is taken. The
		// selected region must lie inside the source image.
		BufferedImage blowupSubimage = blowupImage.getSubimage(
				(int)blowupRect.getX(), (int)blowupRect.getY(), 
				(int)blowupRect.getWidth(), (int)blowupRect.getHeight());
		// The cut-out is scaled to this output's full pixel size.
		blowupSubimage = ImageUtils.scale(blowupSubimage, (int)destImageRect.getWidth(), (int)destImageRect.getHeight());
		
		RenderImage result = new RenderImage(id.getStringForm(),
		        RenderResourceIO.getInstance().getLayerOutputDir(),
				blowupSubimage, new HoleMap(), scene, output, id.getLayerID());
		
		fireImageRenderComplete(id);
		
		return result;
	}
	
	private RenderImage renderBackground(ImageOutputID id)
	throws ParserConfigurationException, SAXException, IOException {

	    // Retrieve the output of the image.
		InputScene scene = getInputScene(id.getSceneID());
		scene.loadData();
		ImageOutput output = scene.getImageOutput(id.getImageLocalID());
		if (output == null) {
			LOGGER.warn("Missing image output: " + id);
			return null;
		}
		
		// retrieve the background image and scale mode.
		Background background = output.getProperties().getBackground();
		if (background == null) {
			return null;
		}
		
		Rectangle4d totalImageRect = output.getTotalImageRect();
		BufferedImage destImage = new BufferedImage((int)totalImageRect.getWidth(), (int)totalImageRect.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
		BufferedImage sourceImage = null;
		try {
		    sourceImage = RenderResourceIO.getInstance().getInputImage(background.getFilename());
		} catch (IOException e) {
		    LOGGER.warn("Failed to read background image: " + background.getFilename());
		    return null;
		}
		Rectangle4d bgImageRect = new Rectangle4d(new Dimension(sourceImage.getWidth(), sourceImage.getHeight()));
		
		Rectangle destRect = new Rectangle(0, 0, (int)totalImageRect.getWidth(), (int)totalImageRect.getHeight());
		switch(background.getScaleMode()) {
			case NONE: {
				Graphics2D g = (Graphics2D)destImage.getGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				// The Src composite copies the background pixels, alpha included, at their native
				// size from the top-left corner, and anything beyond the output is clipped.
				g.setComposite(AlphaComposite.Src);
				g.drawImage(sourceImage, 0, 0, null);
				g.dispose();
				break;
			}
			case FIT_CAMERA: {
			    // The output's viewport is mapped from camera space, where the full view spans
			    // -0.5 to 0.5, onto the background image. This picks the part of the image that
			    // the camera sees.
			    Rectangle4d sourceRect = bgImageRect.fromProportional(CAMERA_VIEWPORT.toProportional(output.getTotalViewport()));
				ImageUtils.drawImage(sourceImage, destImage, sourceRect.getBounds(), destRect); // destRect is full image
				break;
			}
			case FIT_IMAGE: {
				// The whole background image is stretched to fill the output, whatever the aspect
				// ratio.
				ImageUtils.drawImage(sourceImage, destImage, bgImageRect.getBounds(), destRect);
				break;
			}
		}

		RenderImage result = new RenderImage(id.getStringForm(),
		        RenderResourceIO.getInstance().getLayerOutputDir(),
		        destImage, new HoleMap(), scene, output, null);
		
		return result;
	}
	
	// ****************************************************************************
	//  Notify observers of render job status.
	// ****************************************************************************

	private void fireImageRenderStarted(ImageOutputLayerID layerID) {
		// Observers are notified in registration order on the calling thread.
		for (RenderProgressObserver observer : observers) {
			observer.imageRenderStarted(layerID);
		}
	}
	
	private void fireImageRenderStarted(ImageOutputID layerID) {
		for (RenderProgressObserver observer : observers) {
			observer.imageRenderStarted(layerID);
		}
	}
	
	private void fireImageRenderComplete(ImageOutputLayerID layerID) {
		for (RenderProgressObserver observer : observers) {
			observer.imageRenderComplete(layerID);
		}
	}
	
	private void fireImageRenderComplete(ImageOutputID layerID) {
		for (RenderProgressObserver observer : observers) {
			observer.imageRenderComplete(layerID);
		}
	}
	
	private void fireObjectRenderStarted(String objectID, int objectIndex, int totalObjectCount) {
		for (RenderProgressObserver observer : observers) {
			observer.objectRenderStarted(objectID, objectIndex, totalObjectCount);
		}
	}
	
	private void fireObjectRenderComplete(String objectID, int objectIndex, int totalObjectCount) {
		for (RenderProgressObserver observer : observers) {
			observer.objectRenderComplete(objectID, objectIndex, totalObjectCount);
		}
	}
	
}
