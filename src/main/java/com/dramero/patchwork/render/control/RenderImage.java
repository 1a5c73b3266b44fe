package com.dramero.patchwork.render.control;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.generate.GeneratorResourceIO;
import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.HoleMap;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Contains rendering properties and object-oriented methods to access image data, storing or publishing the image at the serialization boundary.
 * 
 */
public class RenderImage implements Comparable<RenderImage> {
	
	/**
	 * Attribute used to provide the base name of an image in the XML source. 
	 * Images in the same naming series can use omit the base name and use the base name from the attribute.
	 */
	public static final String IMAGE_BASE_ATTR_NAME = "image_base";
	
	public static final String FILE_EXTENSION = "zip";
	
	/**
	 * Name that distinguishes the image within its parent archive. Need not be unique across parent archives.
	 */
	private final String name;
	
	/**
	 * Directory in which this image and its intermediate products are stored.
	 */
	private final File storeDirectory;
	
	/**
	 * Properties of this image used during compositing.
	 */
	private final Map<RenderImageProperty, String> properties;
	
	/**
	 * A substituted image is used in place of the computed image if available. The substituted image is scaled to the size of the base image.
	 */
	private BufferedImage substituteImage;
	
	/**
	 * The base image in the unscaled (i.e. not substituted) space.
	 */
	private BufferedImage baseImage;
	
	/**
	 * The hole map to be associated with this image at full scale.
	 */
	private HoleMap holeMap;
	
	private static final String IMAGE_ARCHIVE_FILENAME = "image.png";
	private static final String HOLE_ARCHIVE_FILENAME = "hole.png";
	private static final String PROPERTIES_ARCHIVE_FILENAME = ".properties";
	
	/**
	 * Returns a full image name given perhaps a partial name, and a context node to compute the base of the name from.
	 * "imagename5" with base "a.b" -> "a.b.imagename5"
	 */
	public static String completeImageName(String name, Node contextNode) {
		if (name == null) return null;
		
		//Name already contains a base
		if (name.indexOf(".") >= 0) return name;
		
		String imageBase = getImageBase(contextNode);
		if (imageBase != null)
			return imageBase + "." + name;
		else {
			Logger.getLogger(RenderImage.class).warn("No image base found for " + name);
			return name;
		}
	}
	
	/**
	 * Returns base of a render output image name as specified in the context of an XML node.
	 */
	public static String getImageBase(Node contextNode) {
		String imageBase = null;
		// Walks up the ancestors until one carries the image base attribute; the nearest one wins,
		// and null means no ancestor had it.
		while (imageBase == null && contextNode != null) {
			imageBase = XMLUtils.getAttributes(contextNode).get(IMAGE_BASE_ATTR_NAME);
			contextNode = contextNode.getParentNode();
		}
		return imageBase;
	}
	
	/**
	 * The modification time comes from the properties file only; lastModified returns 0 when that
	 * file is missing.
	 */
	public static long getLasModTime(String name, File storeDirectory) {
		String propsFilename = FileUtils.addExtension(name, "properties");
		File propsFile = new File(storeDirectory, propsFilename);
		return propsFile.lastModified();
	}
	
	public static boolean exists(String name, File storeDirectory) {
		String propsFilename = FileUtils.addExtension(name, "properties");
		File propsFile = new File(storeDirectory, propsFilename);
		return propsFile.exists();
	}
	
	public static RenderImage load(String name, File storeDirectory) {
		Map<RenderImageProperty, String> loadedProperties = null;		
		try {
			loadedProperties = RenderResourceIO.getInstance().getImageProperties(storeDirectory, name);
		}
		catch (FileNotFoundException e) {
			Logger.getLogger(RenderImage.class).warn("Properties not found for " + name + ": ", e);
		}
		catch (IOException e) {
			Logger.getLogger(RenderImage.class).warn("Error reading properties for " + name + ": ", e);
		}
		// Missing or unreadable properties make load return null instead of an image with no
		// properties; image data is read lazily later.
		if (loadedProperties == null)
			return null;
		else
			return new RenderImage(name, storeDirectory, null, null, loadedProperties);
	}
	
	public RenderImage(String name, File storeDirectory, BufferedImage image, HoleMap holeMap, InputScene scene, ImageOutput output, String layerID) {
		this.name = name;
		this.storeDirectory = storeDirectory;
		this.properties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
		this.baseImage = image;
		// An absent hole map becomes an empty one here, so getHoleMap will not try to read one
		// from the store directory for a freshly rendered image.
		this.holeMap = holeMap == null ? new HoleMap() : holeMap;
		
		computeProperties(scene, output, layerID);
	}
	
	public RenderImage(String name, File storeDirectory, BufferedImage image, HoleMap holeMap, Map<RenderImageProperty, String> properties) {
		assert(name != null) : "Null name not allowed";
		
		this.name = name;
		this.storeDirectory = storeDirectory;
		this.properties = properties;
		this.baseImage = image;
		// A null hole map here is loaded lazily by getHoleMap from the store directory.
		this.holeMap = holeMap;
	}
	
	/**
	 * Gets the image name.
	 */
	public String getName() {
		return name;
	}
	
	public String getImageFilename() {
		return isEmpty() ? null : FileUtils.addExtension(name, "png");
	}
	
	public List<String> getLayerIDs() {
		return getProperty(RenderImageProperty.LAYER_IDS, List.class);
	}
	
	public List<String> getMatchingLayerIDs(List<String> idPatterns) {
		List<String> result = new ArrayList<String>();
		for (String idPattern : idPatterns) {
			Pattern pattern = Pattern.compile(idPattern);
			// An image may be listed more than once if it matches several patterns; patterns must
			// match the whole layer ID.
			for (String layerID : getLayerIDs()) {
				if (pattern.matcher(layerID).matches())
					result.add(layerID);
			}
		}
		return result;
	}
	
	/**
	 * Gets a property from the set of properties associated with this image.
	 * Returns the property's default value if it is not set.
	 */
	public <T> T getProperty(RenderImageProperty property, Class<T> valueType) {
		String str = properties.get(property);
		// Unset properties fall back to the property's default value, which is returned unchecked
		// against the requested type.
		if (str == null)
			return (T) property.getDefaultValue();
		else
			return property.decodeValue(str, valueType);
	}
	
	/**
	 * The properties of this image used during compositing.
	 */
	public Map<RenderImageProperty, String> getProperties() {
		return properties;
	}
	
	/**
	 * Sets a property associated with this image.
	 * @param property The property to set.
	 * @param value The value to set it to.
	 */
	public void setProperty(RenderImageProperty property, Object value) {
		String str = property.encodeValue(value);
		properties.put(property, str);
	}
	
	/**
	 * Gets the image data for this RenderImage.
	 * The substitute image is used if one is available.
	 * If the image is scheduled for substitution, but no substituted image is available, returns null even if the backing image exists.
	 * @return The image data, or null if no image data exists in the appropriate format.
	 */
	public BufferedImage getImage() {
		BufferedImage substitute = getSubstituteImage();
		if (substitute != null)
			return substitute;
		else if (getProperty(RenderImageProperty.SUBSTITUTED, Boolean.class)) {
			return null;
		}
		else
			return getBaseImage();		
	}
	
	/**
	 * Gets the base image data.
	 * This ignores the substitution flag.
	 * @return The image data, or null if it could not be read.
	 */
	public BufferedImage getBaseImage() {
		if (baseImage == null)
			try {
				// The loaded image is cached; a failed read is not cached, so each later call
				// tries again.
				baseImage = RenderResourceIO.getInstance().getOutputImage(storeDirectory, name);
			} catch (IOException e) {
				Logger.getLogger(RenderImage.class).warn("Error reading image for " + name + ": ", e);
				return null;
			}
		return baseImage;
	}
	
	/**
	 * Obtains the substitute image, scaled to the size of the base image, if available.
	 * @return Scaled image if it exists in the resources, otherwise null.
	 */
	public BufferedImage getSubstituteImage() {
		if (substituteImage != null)
			return substituteImage;
		
		BufferedImage baseImage = getBaseImage();
		
		if (baseImage != null) {
			BufferedImage substituteUnscaled;
			try {
				substituteUnscaled = RenderResourceIO.getInstance().getSubstituteImage(name);
			} catch (IOException e) {
				Logger.getLogger(RenderImage.class).warn("Error reading image for " + name + ": ", e);
				return null;
			}
			if (substituteUnscaled != null) {
				// The substitute is scaled to the base image size and cached, so it is only read
				// and scaled once; without a base image no substitute is returned.
				substituteImage = ImageUtils.scale(substituteUnscaled, baseImage.getWidth(), baseImage.getHeight());
			}
		}
		
		return substituteImage;
	}
	
	public boolean isEmpty() {
		return getImage() == null; 
	}
	
	public HoleMap getHoleMap() {
		if (holeMap == null) {
			BufferedImage holeMapImage = null;
			try {
				String filename = getHoleMapFilename();
				holeMapImage = RenderResourceIO.getInstance().getOutputImage(storeDirectory, filename);
			} catch (IOException e) {
				Logger.getLogger(RenderImage.class).warn("Error reading image for " + name + ": ", e);
			}
			if (holeMapImage != null) {
				Point offset = getOffset();
				// The hole map is placed at the image offset so its coordinates match the image
				// rectangle.
				holeMap = new HoleMap(holeMapImage, offset.x, offset.y, false);
			}
			else
				holeMap = new HoleMap();
		}
		return holeMap;
	}
	
	public Camera getCamera() {
		Transform3D transform = getProperty(RenderImageProperty.CAMERA_TRANSFORM, Transform3D.class);
		return transform == null ? null : new Camera(getName(), transform);
	}
	
	public double getNearClipDistance() {
		return getProperty(RenderImageProperty.NEAR_CLIP_DISTANCE, Double.class);
	}
	
	/**
	 * Gets the custom reference rectangle associated with this image.
	 * @param boundsProportional Flag to return rectangle as proportional to the projected image bounds (rather than the camera rect).
	 * @return The custom reference rectangle in proportional coordinates, or null if none were set. 
	 */
	public Rectangle4d getReferenceRectangle(boolean boundsProportional) {
		Rectangle4d refRect = getProperty(RenderImageProperty.REFERENCE_RECTANGLE, Rectangle4d.class);
		if (refRect == null)
			return null;
		
		return boundsProportional ? getProjectedBounds().toProportional(refRect) : RenderControl.CAMERA_VIEWPORT.toProportional(refRect);
	}
	
	public BoundingBox3D getReferenceBounds3D() {
		return getProperty(RenderImageProperty.REFERENCE_BOUNDS, BoundingBox3D.class);
	}
	
	/**
	 * Draws the reference rectangle created during the render process onto the image, obtained from getImage().
	 * If no reference rectangle exists, does nothing.
	 */
	public void drawReferenceRectangle() {
		if (isEmpty())
			return;
		
		Rectangle4d refRect = getReferenceRectangle(true);
		Point offset = getOffset();
		if (refRect != null) {
			refRect = Card.CARD_RECT.fromProportional(refRect);
			Graphics g = getImage().getGraphics();
			g.setColor(Color.RED);
			// Card coordinates are shifted by the image offset to land in the image's own pixel
			// space.
			g.drawRect((int) refRect.getX() - offset.x, (int) refRect.getY() - offset.y, (int) refRect.getWidth(), (int) refRect.getHeight());
			g.dispose();
		}
	}
	
	public Dimension getImageSize() {
		if (isEmpty())
			return new Dimension(0, 0);
		else {
			BufferedImage image = getImage();
			return new Dimension(image.getWidth(), image.getHeight());
		}
	}
	
	public Rectangle4d getImageRect() {
		Point offset = getOffset();
		Dimension size = getImageSize();
		return new Rectangle4d(offset.x, offset.y, size.width, size.height);
	}
	
	public Point getOffset() {
		return getProperty(RenderImageProperty.IMAGE_OFFSET, Point.class);
	}
	
	public Rectangle4d getProjectedBounds() {
		return getProperty(RenderImageProperty.PROJECTED_BOUNDS, Rectangle4d.class);
	}
	
	public Rectangle4d getHotspotProjectedBounds(String hotspotID) {
		for (int i = 0; i < RenderImageProperty.HOTSPOT_ID_PROPERTIES.length; i++) {
			String id = getProperty(RenderImageProperty.HOTSPOT_ID_PROPERTIES[i], String.class);
			if (hotspotID.equals(id))
				return getProperty(RenderImageProperty.HOTSPOT_BOUNDS_PROPERTIES[i], Rectangle4d.class);
		}
		return null;
	}
	
	/**
	 * Gets the projected bounds of the entire model expressed relative to the projected bounds of the proportionalToImage.
	 * @return The bounds of the rendered object relative to the source image in proportional coordinates, or null if unavailable.
	 */
	public Rectangle4d getBoundsProportionalTo(RenderImage proportionalToImage) {
		Rectangle4d bounds  = getProjectedBounds();
		Rectangle4d proportionalToBounds = proportionalToImage.getProjectedBounds();
		
		if (bounds != null && proportionalToBounds != null)
			return proportionalToBounds.toProportional(bounds);
		else
			return null;
	}
	
	/**
	 * Generates shadow variations of this image.
	 * The shadow radius steps from the minimum to the maximum of the radius range, the alpha from the maximum to the minimum of the alpha range.
	 * @param stages Number of shadow variations to generate.
	 * @param radiusRange Range between the smallest and largest shadow radii.
	 * @param alphaRange Range of the shadow alphas.
	 * @param filters Filters applied to each shadow.
	 * @return A list containing the shadow images.
	 */
	public List<RenderImage> generateShadows(int stages, Range<Integer> radiusRange, Range<Float> alphaRange, List<? extends ImageFilter> filters) {
		if (isEmpty())
			return Collections.emptyList();
		
		List<RenderImage> result = new ArrayList<RenderImage>(stages);
		
		// Integer division truncates the step, so the last stage can fall short of the maximum
		// radius: stages 3 over radius 2..7 gives step 2 and radii 2, 4, 6. With one stage or
		// fewer the step is zero and only the minimum radius and maximum alpha are used.
		int sizeStep = stages <= 1 ? 0 : (radiusRange.getMax() - radiusRange.getMin()) / (stages - 1);
		// The alpha step is negative, so alpha falls from the maximum toward the minimum; float
		// division keeps the fraction, e.g. 0.8..0.2 over 4 stages steps by -0.2.
		float alphaStep = stages <= 1 ? 0 : (alphaRange.getMin() - alphaRange.getMax()) / (stages - 1);
		
		int size = radiusRange.getMin();
		float alpha = alphaRange.getMax();
		
		for (int i = 0; i < stages; i++) {
			Map<RenderImageProperty, String> properties = new EnumMap<RenderImageProperty, String>(RenderImageProperty.class);
			// Shadows are built from the baseImage field as it stands, not from getImage() or
			// getBaseImage(), so a substitute is ignored and an image not yet loaded from the
			// store directory is passed as null.
			BufferedImage shadow = generateShadow(baseImage, size, alpha, filters, properties);
			String shadowName = name + "_SHADOW" + Integer.toString(i);
			// Shadow images have no store directory, so store() and write() on them resolve files
			// against the current working directory, and compareTo on them throws because
			// storeDirectory is null.
			result.add(new RenderImage(shadowName, null, shadow, new HoleMap(), properties));
			
			size += sizeStep;
			alpha += alphaStep;
		}
		
		return result;
	}

	
	public void write() throws IOException {
		writeImage();
		writeProperties();
	}
	
	public void store() throws IOException {
		String filename = FileUtils.addExtension(name, FILE_EXTENSION);
		// The stream is not closed if store throws.
		OutputStream ostream = new FileOutputStream(new File(storeDirectory, filename));
		store(ostream);
		ostream.close();
	}
	
	/**
	 * Stores this image as a zip archive of the image, hole map and properties.
	 * @param ostream Stream to write the archive to.
	 * @throws IOException 
	 */
	public void store(OutputStream ostream) throws IOException {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		// The archive is built in memory and copied to the stream only after it is complete.
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(zipBytes));
		
		zipOut.putNextEntry(new ZipEntry(IMAGE_ARCHIVE_FILENAME));
		ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream imageOut = new MemoryCacheImageOutputStream(imageBytes);
		// Writes baseImage directly, so the image must be set or loaded before storing;
		// substitutes are not stored.
		ImageIO.write(baseImage, "png", imageOut);
		imageBytes.close();
		zipOut.write(imageBytes.toByteArray());
		zipOut.closeEntry();
		
		HoleMap holeMap = getHoleMap();
		if (!holeMap.isEmpty()) {
			zipOut.putNextEntry(new ZipEntry(HOLE_ARCHIVE_FILENAME));
			// The hole map is limited to the image rectangle before being written, which changes
			// the hole map itself.
			holeMap.mapRegion(getImageRect().getBounds());
			imageBytes = new ByteArrayOutputStream();
			imageOut = new MemoryCacheImageOutputStream(imageBytes);
			ImageIO.write(holeMap.createHoleImage(), "png", imageOut);
			imageBytes.close();
			zipOut.write(imageBytes.toByteArray());
			zipOut.closeEntry();			
		}
		
		zipOut.putNextEntry(new ZipEntry(PROPERTIES_ARCHIVE_FILENAME));
		// The writer is not closed, because closing it would close the zip stream before the entry
		// is finished.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut));
		// Flushing happens through store, which flushes the writer before closeEntry.
		RenderImageProperty.toProperties(properties).store(writer, null);
		zipOut.closeEntry();
		
		zipOut.close();
		ostream.write(zipBytes.toByteArray());
	}
	
	public void publish() throws IOException {
		GeneratorResourceIO.getInstance().writeOutputImage(getImage(), getImageFilename());
	}
	
	/**
	 * Directory in which this image and its intermediate products are stored.
	 */
	public File getStoreDirectory() {
		return storeDirectory;
	}
	
	@Override
	public int compareTo(RenderImage o) {
		if (o == null)
			return 1;
		
		// Images are ordered by store directory, then by name.
		int dirCompare = storeDirectory.compareTo(o.storeDirectory);
		if (dirCompare != 0)
			return dirCompare;
		else
			return name.compareTo(o.name);
	}
	
	@Override
	public String toString() {
		return "RenderedImage [name=" + name + "]";
	}
	
	@Override
	public int hashCode() {
		// Hash uses the same fields as equals: name and store directory.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((storeDirectory == null) ? 0 : storeDirectory.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RenderImage other = (RenderImage) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (storeDirectory == null) {
			if (other.storeDirectory != null)
				return false;
		} else if (!storeDirectory.equals(other.storeDirectory))
			return false;
		return true;
	}
	
	/**
	 * Gets the image name associated with this rendered image's hole map.
	 */
	private String getHoleMapFilename() {
		return name + "_HOLE";
	}
	
	private void computeProperties(InputScene scene, ImageOutput output, String layerID) {
		Camera camera = scene.getSceneGraph().getCamera(output.getCameraID());
		Point adjustedOrigin = null;
		if (camera != null) {
			PolyMesh3D frameMesh = scene.getFrameMesh(output);
			if (frameMesh != null) {
				BoundingBox3D bbox = frameMesh.getBoundingBox();
				// The near clip distance is the magnitude of the frame mesh's minimum Z in its
				// bounding box.
				double clipDistance = Math.abs(bbox.getRange(GeometricAxis.Z).getMin());
				setProperty(RenderImageProperty.NEAR_CLIP_DISTANCE, clipDistance);
				
				setProperty(RenderImageProperty.PROJECTED_BOUNDS, camera.getProjectedBounds(frameMesh));
			}
			
			PolyMesh3D referenceMesh = layerID == null ? scene.getReferenceMesh(output) : scene.getReferenceMesh(output, layerID);
			if (referenceMesh != null) {
				BoundingBox3D bbox = referenceMesh.getBoundingBox();
				setProperty(RenderImageProperty.REFERENCE_BOUNDS, bbox);
				setProperty(RenderImageProperty.REFERENCE_RECTANGLE, camera.getProjectedBounds(referenceMesh));
			}	
			
			setProperty(RenderImageProperty.CAMERA_TRANSFORM, camera.getCumulativeTransform());
			
			Map<String, PolyMesh3D> hotspotMeshes = scene.getHotspotMeshes(output);
			int hotspotIndex = 0;
			for (Map.Entry<String, PolyMesh3D> entry : hotspotMeshes.entrySet()) {
				Rectangle4d hotspotBounds = camera.getProjectedBounds(entry.getValue());
				setProperty(RenderImageProperty.HOTSPOT_ID_PROPERTIES[hotspotIndex], entry.getKey());
				setProperty(RenderImageProperty.HOTSPOT_BOUNDS_PROPERTIES[hotspotIndex], hotspotBounds);
				hotspotIndex++;
				// Only as many hotspots as there are fixed hotspot property slots are recorded;
				// the rest are dropped in map iteration order.
				if (hotspotIndex >= RenderImageProperty.HOTSPOT_ID_PROPERTIES.length)
					break;
			}
			
			//Offset the image relative to the display position of the origin node, if one is given
			String originNodeId = output.getProperties().getOriginNodeID();
			if (originNodeId != null) {
				SceneGraphNode node = CollectionUtils.first(scene.getSceneGraph().getNodes(originNodeId));
				if (node != null) {
					Point3d origin = node.getOriginInGlobalCoords();
					origin = camera.globalToCamera(origin);
					origin = camera.cameraToProjected(origin);
					origin = camera.projectedToDisplay(origin, output.getTotalViewport(), Card.CARD_DIMENSION, new Point3d());
					adjustedOrigin = new Point((int) origin.x, (int) origin.y);
				}
			}
		}
		
		List<String> layerIDs = new ArrayList<String>();
		if (layerID != null)
			layerIDs = Collections.singletonList(layerID);
		else
			for (SceneLayer layer : scene.getLayers(output))
				layerIDs.add(layer.getID());
		
		setProperty(RenderImageProperty.SUBSTITUTED, output.getProperties().isSubstituted());
		setProperty(RenderImageProperty.LAYER_IDS, layerIDs);
		
		Rectangle4d totalImageRect = output.getTotalImageRect();
		// With an origin node the offset is the negated display position of that node, placing the
		// node at the image origin; otherwise the total image rectangle's corner is used,
		// truncated to int.
		Point offset = adjustedOrigin == null ? new Point((int) totalImageRect.getX(), (int) totalImageRect.getY()) : new Point(-adjustedOrigin.x, -adjustedOrigin.y);
		setProperty(RenderImageProperty.IMAGE_OFFSET, offset);
	}
	
	/**
	 * Generates a shadow for this render image, cropped appropriately.
	 * @param properties Property map in which to store the image offset.
	 */
	private BufferedImage generateShadow(BufferedImage composite, int size, float alpha, List<? extends ImageFilter> filters, Map<RenderImageProperty, String> properties) {
		// Sizes below 4 take a single blur pass; larger sizes split the radius over four box blur
		// passes to approximate a smoother blur.
		int iterations = size < 4 ? 1 : 4;
		// Rounding up keeps the summed radii at least the full size: size 10 gives four passes of
		// radius 3, a total of 12.
		int iteradius = (int) Math.ceil((double) size / iterations);
		int[] radii = new int[iterations];
		for (int i = 0; i < iterations; i++)
			radii[i] = iteradius;
		// The border equals the shadow size so the blur has room to spread without clipping at the
		// image edge.
		int margin = size;
		
		BufferedImage silhouette = ImageUtils.silhouette(ImageUtils.copy(composite), ColorUtils.blend(ColorUtils.CLEAR_COLOR, Color.BLACK, alpha), ColorUtils.CLEAR_COLOR);
		BufferedImage result = ImageUtils.addBorder(silhouette, ColorUtils.CLEAR_COLOR, margin);
		for (int r : radii)
			result = ImageUtils.boxBlur(result, r);
		// The card rectangle starts at (size, size) because the added border shifted the
		// silhouette by that margin.
		result = ImageUtils.fadeMargins(result, new Rectangle4d(size, size, Card.CARD_SIZE, Card.CARD_SIZE)); //Fade the shadow outside the card area
		for (ImageFilter filter : filters)
			result = filter.apply(result, null);
		
		// Cropping 60% of the margin keeps part of the blur tail: size 10 crops 6 pixels from each
		// side, leaving a 4 pixel margin.
		int crop = (int) Math.floor(size * 0.6f); //Crop part of the blurred margin
		// Width and height shrink by twice the crop, once per side; a crop larger than half the
		// image makes getSubimage throw.
		result = result.getSubimage(crop, crop, result.getWidth() - 2 * crop, result.getHeight() - 2 * crop);
		
		// The offset is crop minus size, so the shadow lies up and left of the original by the
		// margin left after cropping: size 10, crop 6 gives (-4, -4).
		properties.put(RenderImageProperty.IMAGE_OFFSET, StringUtils.encodePoint(new Point(crop - size, crop - size)));
		
		return result;
	}
	
	private void writeImage() throws IOException {
		RenderResourceIO resourceIO = RenderResourceIO.getInstance();
		resourceIO.writeOutputImage(baseImage, storeDirectory, name);
		HoleMap holeMap = getHoleMap();
		if (!holeMap.isEmpty()) {
			holeMap.mapRegion(getImageRect().getBounds());
			resourceIO.writeOutputImage(holeMap.createHoleImage(), storeDirectory, getHoleMapFilename());
		}
	}
	
	private void writeProperties() throws IOException {
		RenderResourceIO.getInstance().writeOutputImageProperties(RenderImageProperty.toProperties(properties), storeDirectory, name);
	}
	
}
