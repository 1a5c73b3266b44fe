package com.dramero.patchwork.render.control;

import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Input scene, defined by a scene file and an internal ID string.
 */
public class InputScene
{
/**
 * Default scene name value.
 */
public static String DEFAULT_ID = "default";

/**
 * XML element name of the scene defining element.
 */
public static String ELEMENT_NAME = "scene";
/**
 * XML attribute name for the scene ID.
 */
public static String ID_ATTR_NAME = "id";
/**
 * XML attribute name for the scene filename.
 */
public static String FILE_ATTR_NAME = "file";
/**
 * XML attribute name for indicating whether an image output should be creating per camera of each frame mesh in addition to any that are explicitly defined in the scene file.
 */
public static String AUTO_IMAGES_ATTR_NAME = "auto_images";

/**
 * XML namespace for the render module's name elements
 */
public static final String RENDER_NAMESPACE = "render";
/**
 * XML namespace for logical grouping elements
 */
public static final String LOGICAL_NAMESPACE = "logical";

/**
 * Mesh ID string prefix for reference stickers.
 */
public static final String REFERENCE_MESH_PREFIX = "REF";
/**
 * Mesh ID string prefix for hotspot meshes.
 */
public static final String HOTSPOT_MESH_PREFIX = "HOTSPOT";
/**
 * Camera ID string prefix for standard camera nodes.
 */
public static final String CAMERA_PREFIX = "CAM";
/**
 * Mesh ID string prefix for frame meshes.
 */
public static final String FRAME_PREFIX = "FRAME";

/**
 * Generic XML decoder for scene elements.
 */
public static DocumentNodeDecoder<InputScene> DECODER = new DocumentNodeDecoder<InputScene>()
{
	@Override
	public InputScene decode(Node node)
	{
		assert node != null : "Null node";
		// Elements with any other local name yield null, which the decodeChildren callers treat as
		// "not a scene" rather than as an error.
		if(!node.getLocalName().equals(ELEMENT_NAME)) return null;
		Map<String, String> attributes = XMLUtils.getAttributes(node);
		String id = attributes.get(ID_ATTR_NAME);
		String filename = attributes.get(FILE_ATTR_NAME);
		
		List<FillAppearance> fillAppearances = XMLUtils.decodeChildren(node, FillAppearance.DECODER);
		List<EdgeAppearance> edgeAppearances = XMLUtils.decodeChildren(node, EdgeAppearance.DECODER);
		List<ImageOutput> viewports = XMLUtils.decodeChildren(node, ImageOutput.DECODER);
		List<SceneLayer> layers = XMLUtils.decodeChildren(node, SceneLayer.DECODER);
		List<MeshSubstitution> substitutions = XMLUtils.decodeChildren(node, MeshSubstitution.DECODER);
		List<MatchPattern> matchPatterns = XMLUtils.decodeChildren(node, MatchPattern.DECODER);
		// Only the first substitution element is used; any further ones are decoded and then
		// ignored.
		MeshSubstitution substitution = substitutions.isEmpty() ? null : substitutions.get(0);
		
		InputScene result = new InputScene(id, filename, substitution, matchPatterns,
			fillAppearances, edgeAppearances, viewports, layers);
		// Boolean.valueOf gives false for a missing attribute or any value other than "true"
		// (ignoring case), so automatic images are opt-in.
		result.setAutoCreateImages(Boolean.valueOf(attributes.get(AUTO_IMAGES_ATTR_NAME)));
		result.setCameraInterpolators(XMLUtils.decodeChildren(node, CameraInterpolator.DECODER));
		result.setCameraImporters(XMLUtils.decodeChildren(node, CameraImporter.DECODER));
		// Properties must be set after the constructor has filled imageOutputsByID, because this
		// setter immediately attaches properties to the existing outputs.
		result.setImageOutputProperties(XMLUtils.decodeChildren(node, ImageOutputProperties.DECODER));
		return result;
	}
};

/**
 * Returns a set of all scene local IDs defined in the given document.
 * The local ID strings are extracted (not generated) from each scene element's respective ID attribute.
 * 
 * @param document
 * 	XML document potentially containing scene elements
 * @return
 * 	Set containing all scene local IDs (not input scene IDs) found
 */
public static Set<String> getLocalSceneIDs(Document document)
{
	Node docNode = document.getDocumentElement();
	List<String> sceneLocalIDs = XMLUtils.decodeChildren(docNode, new DocumentNodeDecoder<String>()
	{
		@Override
		public String decode(Node node)
		{
			if(!node.getLocalName().equals(ELEMENT_NAME)) return null;
			return XMLUtils.getAttributes(node).get(ID_ATTR_NAME);
		}
	});
	// Duplicate scene IDs in the document collapse to a single entry here.
	return new HashSet<String>(sceneLocalIDs);
}

/**
 * Returns the name of the input file containing the scene with the given scene local ID.
 * 
 * @param document
 * 	XML document potentially containing the given scene
 * @param sceneLocalID
 * 	scene local ID string (null for default)
 * @return
 *	name of the input file containing the scene from which the given images should be generated,
 *	or null if no scene with the given ID was found
 */
public static String getInputFilename(Document document, String sceneLocalID)
{
	Node docNode = document.getDocumentElement();
	final String fixedLocalID = sceneLocalID == null ? DEFAULT_ID : sceneLocalID;
	List<String> inputFilenames = XMLUtils.decodeChildren(docNode, new DocumentNodeDecoder<String>()
	{
		@Override
		public String decode(Node node)
		{
			if(!node.getLocalName().equals(ELEMENT_NAME)) return null;
			String id = XMLUtils.getAttributes(node).get(ID_ATTR_NAME);
			// A scene element with no id attribute would fail here, so every scene element is
			// expected to carry one.
			if(!id.equals(fixedLocalID)) return null;
			return XMLUtils.getAttributes(node).get(FILE_ATTR_NAME);
		}
	});
	// If several scenes share the requested ID, the file of the first one in document order is
	// returned.
	return CollectionUtils.first(inputFilenames);
}

/**
 * Returns a list of input scenes with the given input file.
 * The default scene name is "default", and scene names must be unique.
 * 
 * @param inputFilename
 *	name of input file from which the scene should be read
 * @return
 * 	map of scene IDs to corresponding InputScene objects
 * @throws ParserConfigurationException
 * 	if the input file cannot be parsed as an XML document
 * @throws IOException
 * 	if reading the data from the input file fails 
 */
public static Map<String, InputScene> loadFromFile(String inputFilename) throws ParserConfigurationException, SAXException, IOException
{
	Map<String, InputScene> result = new HashMap<String, InputScene>();
	Document document = RenderResourceIO.getInstance().getXMLDocument(inputFilename);
	Node docNode = document.getDocumentElement();
	for(InputScene input : XMLUtils.decodeChildren(docNode, DECODER))
		result.put(input.getID(), input);
	return result;
}

private final String id;
private final String filename;
private final List<FillAppearance> fillAppearances;
private final List<EdgeAppearance> edgeAppearances;
private final Map<String, ImageOutput> imageOutputsByID;
private final MeshSubstitution meshSubstitution;
private final List<MatchPattern> matchPatterns;
private final Map<String, SceneLayer> layersByID;
private boolean autoCreateImages;
private final List<CameraInterpolator> cameraInterpolators;
private final List<CameraImporter> cameraImporters;
private final List<ImageOutputProperties> imageOutputProperties;

private boolean loaded;
private SceneGraph sceneGraph;

/**
 * Initializes the render scene with the data encoded in the input file.
 * 
 * @throws SAXException
 * 	if the underlying input file is not a valid COLLADA document
 * @throws IOException
 * 	if reading the data from the input file fails
 * @throws ParserConfigurationException
 * 	if the input file cannot be parsed as a COLLADA document
 */
public void loadData() throws SAXException, IOException, ParserConfigurationException
{
	// Loading runs once; later calls keep the first scene graph and do not re-read the file.
	if(loaded) return;
	
	COLLADA inputRoot = RenderResourceIO.getInstance().getCOLLADA(filename);
	sceneGraph = new COLLADALoader().load(inputRoot);
	// Mesh data is taken at animation fraction 0, before cleaning and splitting, so all later mesh
	// IDs and geometry refer to that pose.
	sceneGraph.setAnimationFraction(0);
	sceneGraph.cleanMeshes(0.001);
	sceneGraph.splitNoncontiguousMeshes();
	
	// initialize substitution table, which is dependent on mesh data
	Collection<PolyMesh3D> meshesInGlobalCoords = sceneGraph.getMeshesInGlobalCoords().values();
	// The substitution table is built only after cleaning and splitting, because it is computed
	// from the final global-coordinate meshes.
	if(meshSubstitution != null) meshSubstitution.initSubstitutionTable(meshesInGlobalCoords, 0.5);
	
	// add imported cameras
	for(CameraImporter importer : cameraImporters) importer.addCameras(sceneGraph);
	// add interpolated cameras
	for(CameraInterpolator interpolator : cameraInterpolators) interpolator.addCameras(sceneGraph);
	
	// generate layers in absence of explicit ones
	if(layersByID.isEmpty()) autoCreateLayers();
	// generate images if requested
	if(autoCreateImages) autoCreateImages();

	// The flag is set last, so a thrown exception leaves the scene unloaded and a later call
	// retries from scratch.
	loaded = true;
}

/**
 * Returns the unique ID string of the threed scene.
 * 
 * @return
 * 	threed scene ID string
 */
public String getID()
{
	return id;
}

/**
 * Returns the scene graph for the threed scene.
 * 
 * @return
 * 	threed scene scene graph
 */
public SceneGraph getSceneGraph()
{
	verifyLoaded();
	return sceneGraph;
}

/**
 * Returns the name of the file containing the data used to initialize the scene.
 * 
 * @return
 * 	threed scene input filename
 */
public String getFilename()
{
	return filename;
}

/**
 * Returns a list of layers that are used to generate the given output image, in the order they should be rendered.
 * 
 * @param output
 * 	output image 
 * @return
 * 	list of layer objects
 */
public List<SceneLayer> getLayers(ImageOutput output)
{
	List<SceneLayer> result = new ArrayList<SceneLayer>();
	Set<String> layerIDs = output.getProperties().getLayerIDs();
	for(SceneLayer layer : layersByID.values())
	{
		// A null layer ID set means the output uses every layer.
		if(layerIDs != null && !layerIDs.contains(layer.getID())) continue;
		result.add(layer);
	}
	// Sorting calls getReferenceMesh for each layer; layers whose reference mesh is missing or not
	// visible from the output's camera are placed first.
	sortLayersByDistance(output, result);
	return result;
}

/**
 * Returns the layer object matching the given layer ID for the given output image.
 * 
 * @param output
 * 	output image
 * @param layerID
 * 	ID of layer to match
 * @return
 * 	layer object, or null if no layer with the given ID is included in the output image
 */
public SceneLayer getLayer(ImageOutput output, String layerID)
{
	for(SceneLayer layer : getLayers(output))
		if(layer.getID().equals(layerID)) return layer;
	return null;
}

/**
 * Returns a list of configurations for images to be rendered from the scene.
 * 
 * @return
 * 	list of render image objects
 */
public List<ImageOutput> getImageOutputs()
{
	// Automatic outputs exist only after loadData, so the list is complete before loading only
	// when auto-creation is off.
	if(autoCreateImages) verifyLoaded();
	return new ArrayList<ImageOutput>(imageOutputsByID.values());
}

/**
 * Returns the image with the given ID string.
 * 
 * @param id
 * 	ID string to search for
 * @return
 *	object identified by the given ID string,
 *	or null if no image with the given ID string was found
 */
public ImageOutput getImageOutput(String id)
{
	if(autoCreateImages) verifyLoaded();
	return imageOutputsByID.get(id);
}

/**
 * Returns whether or not rendered images will be generated from camera frame stickers where not explicitly defined.
 * 
 * @return
 * 	boolean value indicating whether images should automatically be created
 */
public boolean isAutoCreateImages()
{
	return autoCreateImages;
}

/**
 * Returns the IDs of meshes that may potentially be rendered when creating some image from the scene.
 * 
 * @return
 * 	potentially renderable mesh IDs
 */
public Set<String> getMeshIDs()
{
	verifyLoaded();
	// The substitution is never null after construction, because the constructor installs an empty
	// one.
	Set<String> unfiltered = meshSubstitution.isHideUnmatched() ?
		meshSubstitution.getMatchedIDs(): sceneGraph.getMeshIDs();
	Filter<String> filter = MatchPattern.createMeshFilter(matchPatterns,
		meshSubstitution.getSubstitutionTable());
	return CollectionUtils.filter(unfiltered, filter, new HashSet<String>());
}

/**
 * Returns the meshes that should be rendered for the given image.
 * 
 * @param output
 * 	image for which to retrieve meshes
 * @param layer
 * 	layer for which to retrieve meshes
 * @return
 * 	meshes in camera coordinates for the given image and layer pair
 */
public Collection<PolyMesh3D> getMeshes(ImageOutput output, SceneLayer layer)
{
	verifyLoaded();
	if(output == null || layer == null) return Collections.emptySet();
	
	Set<String> layerIDs = output.getProperties().getLayerIDs();
	if(layerIDs != null && !layerIDs.contains(layer.getID())) return Collections.emptySet();
	
	Map<String, String> substitutionTable = meshSubstitution.getSubstitutionTable();
	
	Set<String> meshIDs = getMeshIDs();
	// Meshes are filtered by layer and then by output properties before substitution, so both
	// filters see original mesh IDs.
	meshIDs = CollectionUtils.filter(meshIDs, layer.getMeshFilter(substitutionTable), new HashSet<String>(meshIDs.size()));
	
	meshIDs = CollectionUtils.filter(meshIDs,
		output.getProperties().getMeshFilter(substitutionTable), new HashSet<String>(meshIDs.size()));
	// The substitution is never null here, so this check always passes.
	if(meshSubstitution != null) meshIDs = meshSubstitution.substitute(meshIDs);
	
	Collection<PolyMesh3D> result = new ArrayList<PolyMesh3D>(meshIDs.size());
	for(String meshID : meshIDs)
	{
		// IDs with no mesh under the output's camera are skipped rather than reported.
		PolyMesh3D meshInCameraCoords = sceneGraph.getMeshInCameraCoords(meshID, output.getCameraID());
		if(meshInCameraCoords != null) result.add(meshInCameraCoords);
	}
	return result;
}

/**
 * Returns the reference mesh for the given image, or null if no reference mesh is specified.
 * 
 * @param output
 * 	image for which to retrieve reference mesh
 * @return
 * 	reference mesh, or null if no reference mesh was found
 */
public PolyMesh3D getReferenceMesh(ImageOutput output)
{
	verifyLoaded();
	if(output == null) return null;
	
	String referenceMeshID = output.getReferenceMeshId();
	// With no reference mesh on the output, the last layer in sorted order that names one wins,
	// which is the nearest layer.
	if(referenceMeshID == null) for(SceneLayer layer : getLayers(output))
		if(layer.getReferenceMeshId() != null) referenceMeshID = layer.getReferenceMeshId();
	
	if(referenceMeshID == null) return null;
	return sceneGraph.getMeshInCameraCoords(referenceMeshID, output.getCameraID());
}

/**
 * Returns the reference mesh for the given image and layer pair, or null if layer has no reference mesh.
 * 
 * @param output
 * 	image for which to retrieve reference mesh
 * @param layerID
 * 	ID of layer for which to retrieve reference mesh
 * @return
 * 	reference mesh, or null if no reference mesh was found
 */
public PolyMesh3D getReferenceMesh(ImageOutput output, String layerID)
{
	verifyLoaded();
	SceneLayer layer = layersByID.get(layerID);
	if(layer == null) return null;
	
	// A layer with no reference mesh ID passes null, and the result is then logged as not found.
	PolyMesh3D result = sceneGraph.getMeshInCameraCoords(layer.getReferenceMeshId(), output.getCameraID());
	if(result == null) Logger.getLogger(getClass()).warn("Reference mesh not found: " + layer.getReferenceMeshId());
	return result;
}

/**
 * Returns the frame mesh for the given image, or null if no frame mesh is specified.
 * 
 * @param output
 * 	image for which to retrieve frame mesh
 * @return
 * 	frame mesh, or null if no frame mesh was found
 */
public PolyMesh3D getFrameMesh(ImageOutput output)
{
	verifyLoaded();
	
	String frameMeshID = null;
	String patternStr = output.getFrameMeshPattern();
	Camera camera = sceneGraph.getCamera(output.getCameraID());
	if(patternStr != null && camera != null)
	{
		Set<PolyMesh3D> frameMeshes = camera.getDescendantMeshesMatching(patternStr);
		if(frameMeshes.size() == 0)
			Logger.getLogger(getClass()).warn("Frame mesh not found for output " + output.getID());
		else
		{
			if(frameMeshes.size() > 1)
				Logger.getLogger(getClass()).warn("Multiple matching frame meshes found for output " + output.getID());
			// When several frame meshes match, an arbitrary one is picked, depending on the set's
			// iteration order.
			frameMeshID = CollectionUtils.first(frameMeshes).getIdentifier();
		}
	}
	// A null frame mesh ID is passed on when no pattern, camera or match exists; the method is
	// documented to return null then.
	return sceneGraph.getMeshInCameraCoords(frameMeshID, output.getCameraID());
}

/**
 * Returns the custom hotspot meshes specified for the given output image, if any.
 * 
 * @param output
 * 	image for which to retrieve hotspot meshes
 * @return
 * 	mapping of hotspot mesh names strings to hotspot mesh objects
 */
public Map<String, PolyMesh3D> getHotspotMeshes(ImageOutput output)
{
	// Unlike the other mesh getters, this method does not call verifyLoaded.
	Map<String, PolyMesh3D> result = new HashMap<String, PolyMesh3D>();
	
	Camera camera = sceneGraph.getCamera(output.getCameraID());
	if(camera == null) return result;
	// Hotspot meshes are named "<cameraId>;HOTSPOT<name>", and the map key is the <name> part
	// after this prefix.
	String idPrefix = camera.getId() + ";" + HOTSPOT_MESH_PREFIX;
	
	for(PolyMesh3D hotspotMesh : camera.getDescendantMeshesMatching(idPrefix + ".*"))
	{
		String hotspotID = hotspotMesh.getIdentifier().substring(idPrefix.length());
		PolyMesh3D meshGlobal = sceneGraph.getMeshInGlobalCoords(hotspotMesh.getIdentifier());
		
		// The mesh is fetched in global coordinates and then converted, so the result is in this
		// camera's frame.
		result.put(hotspotID, camera.toCameraCoords(meshGlobal));
	}
	
	return result;
}

/**
 * Returns the mapping of mesh IDs to corresponding fill appearances for the given image output.
 * 
 * @param output
 * 	output image
 * @return
 * 	map of mesh IDs and corresponding fill appearances
 */
public Map<String, FillAppearance> getFillAppearanceByMeshID(ImageOutput output)
{
	verifyLoaded();
	// Output-specific appearances come before scene-wide ones, so the first match takes
	// precedence.
	List<FillAppearance> allApps = new ArrayList<FillAppearance>(output.getProperties().getFillAppearances());
	allApps.addAll(fillAppearances);
	
	Map<String, FillAppearance> result = new HashMap<String, FillAppearance>();
	Map<String, String> substitutionTable = meshSubstitution.getSubstitutionTable();
	for(String meshID : getMeshIDs())
		for(FillAppearance appearance : allApps)
			if(appearance.getMeshFilter(substitutionTable).accept(meshID))
			{
				// The key is the substituted ID; if two meshes map to the same substitute, the
				// later one overwrites the earlier.
				result.put(meshSubstitution.substitute(meshID), appearance);
				break;
			}
	
	return result;
}

/**
 * Returns the mapping of mesh IDs to corresponding edge appearances for the given image output.
 * 
 * @param output
 * 	output image
 * @return
 * 	map of mesh IDs and corresponding edge appearances
 */
public Map<String, EdgeAppearance> getEdgeAppearanceByMeshID(ImageOutput output)
{
	verifyLoaded();
	List<EdgeAppearance> allApps = new ArrayList<EdgeAppearance>(output.getProperties().getEdgeAppearances());
	allApps.addAll(edgeAppearances);
	
	Map<String, EdgeAppearance> result = new HashMap<String, EdgeAppearance>();
	Map<String, String> substitutionTable = meshSubstitution.getSubstitutionTable();
	for(String meshID : getMeshIDs())
		for(EdgeAppearance appearance : allApps)
			if(appearance.getMeshFilter(substitutionTable).accept(meshID))
			{
				result.put(meshSubstitution.substitute(meshID), appearance);
				break;
			}
	
	return result;
}

@Override
public String toString()
{
	return getClass().getSimpleName() + " [id=" + id + "]";
}

private InputScene(String id, String filename, MeshSubstitution meshSubstitution,
	List<MatchPattern> matchPatterns, List<FillAppearance> fillAppearances,
	List<EdgeAppearance> edgeAppearances,
	List<ImageOutput> imageOutputs,
	List<SceneLayer> layers)
{
	this.id = id;
	this.filename = filename;
	// An empty substitution stands in for a missing one, so later code can call it without null
	// checks.
	this.meshSubstitution = meshSubstitution == null ?
		new MeshSubstitution("", "", false) : meshSubstitution;
	this.matchPatterns = matchPatterns;
	this.fillAppearances = fillAppearances;
	this.edgeAppearances = edgeAppearances;
	
	this.cameraInterpolators = new ArrayList<CameraInterpolator>();
	this.cameraImporters = new ArrayList<CameraImporter>();
	this.imageOutputProperties = new ArrayList<ImageOutputProperties>();
	
	// LinkedHashMap keeps document order, which sets the order of layers before sorting and of the
	// output list.
	this.layersByID = new LinkedHashMap<String, SceneLayer>();
	for(SceneLayer layer : layers) layersByID.put(layer.getID(), layer);
	this.imageOutputsByID = new LinkedHashMap<String, ImageOutput>();
	for(ImageOutput image : imageOutputs)
	{
		// Each output gets a back-reference to this scene before it is indexed; a duplicate ID
		// replaces the earlier output.
		image.setScene(this);
		imageOutputsByID.put(image.getID(), image);
	}
}

private void setAutoCreateImages(boolean autoGenerateImages)
{
	this.autoCreateImages = autoGenerateImages;
}

private void setCameraInterpolators(List<CameraInterpolator> cameraInterpolators)
{
	this.cameraInterpolators.clear();
	this.cameraInterpolators.addAll(cameraInterpolators);
}

private void setCameraImporters(List<CameraImporter> cameraImporters)
{
	this.cameraImporters.clear();
	this.cameraImporters.addAll(cameraImporters);
}

private void setImageOutputProperties(List<ImageOutputProperties> imageOutputProperties)
{
	this.imageOutputProperties.clear();
	this.imageOutputProperties.addAll(imageOutputProperties);
	updateImageOutputProperties();
}

private void verifyLoaded()
{
	// This only checks anything when assertions are enabled; otherwise unloaded access goes on and
	// can hit a null scene graph.
	assert loaded : "Data not loaded for " + getID(); 
}

private void autoCreateLayers()
{
	// Reference meshes are top-level IDs starting with "REF" and containing no ';', for example
	// "REFsky" gives layer "sky".
	Pattern idPattern = Pattern.compile(REFERENCE_MESH_PREFIX + "[^;]*");
	
	// find all reference meshes and create corresponding layer objects
	TreeSet<String> refMeshIDs = new TreeSet<String>();
	for(String id : sceneGraph.getMeshIDs())
		if(idPattern.matcher(id).matches()) refMeshIDs.add(id);
	for(String meshID : refMeshIDs)
	{
		String layerID = meshID.substring(REFERENCE_MESH_PREFIX.length());
		// The layer matches meshes whose IDs start with the reference ID followed by ';', meaning
		// meshes nested under that reference mesh.
		MatchPattern matchPattern = new MatchPattern(meshID + ";.*", false, false);
		SceneLayer layer = new SceneLayer(layerID, meshID, Collections.singletonList(matchPattern));
		layersByID.put(layerID, layer);
	}
}

private void autoCreateImages()
{
	Pattern cameraPattern = Pattern.compile(CAMERA_PREFIX + "[^;]*");
	
	// create one image output for each frame mesh in the scene
	
	// find all meshes that match a frame sticker pattern, and add image outputs arising from them
	for(Map.Entry<String, Camera> entry : sceneGraph.getCameras().entrySet())
	{
		String cameraID = entry.getKey();
		if(!cameraPattern.matcher(cameraID).matches()) continue;
		
		Camera camera = entry.getValue();
		String framePrefix = cameraID + ";" + FRAME_PREFIX;
		Set<PolyMesh3D> frameMeshes = camera.getDescendantMeshesMatching(framePrefix + "[^;]*");
		
		// With one frame per camera, "CAMfront" becomes image "front"; with several,
		// "CAMfront;FRAMEa" becomes "front_a".
		boolean addFrameSuffix = frameMeshes.size() > 1;
		for(PolyMesh3D frameMesh : frameMeshes)
		{
			String meshID = frameMesh.getIdentifier();
			String imageID = cameraID.substring(CAMERA_PREFIX.length());
			if(addFrameSuffix) imageID += "_" + meshID.substring(framePrefix.length());
			// Explicitly defined outputs keep precedence over generated ones with the same ID.
			if(!imageOutputsByID.containsKey(imageID))
			{
				ImageOutput output = new ImageOutput(imageID, cameraID, meshID);
				output.setScene(this);
				imageOutputsByID.put(imageID, output);
			}
		}
	}
	// Runs again so the newly generated outputs also receive matching properties.
	updateImageOutputProperties();
}

private void updateImageOutputProperties()
{
	// attach each image to the first matching camera properties object
	for(ImageOutput imageOutput : imageOutputsByID.values())
		for(ImageOutputProperties properties : imageOutputProperties)
			if(!imageOutput.hasExplicitProperties() && properties.matches(imageOutput))
			{
				imageOutput.setProperties(properties);
				break;
			}
}

private void sortLayersByDistance(final ImageOutput output, List<SceneLayer> layers)
{
	// sort layers by distance so that furthest layer is rendered first
	Comparator<SceneLayer> comparator = new Comparator<SceneLayer>()
	{
		@Override
		public int compare(SceneLayer o1, SceneLayer o2)
		{
			PolyMesh3D mesh1 = getReferenceMesh(output, o1.getID());
			double distance1 = mesh1 == null ? Double.NEGATIVE_INFINITY
				: mesh1.getBoundingBox().getRange(GeometricAxis.Z).getMax();
			
			PolyMesh3D mesh2 = getReferenceMesh(output, o2.getID());
			double distance2 = mesh2 == null ? Double.NEGATIVE_INFINITY
				: mesh2.getBoundingBox().getRange(GeometricAxis.Z).getMax();
			
			// Sorting by ascending maximum Z of the reference mesh bounding box in camera
			// coordinates; this ordering is taken to put the furthest layer first.
			return Double.compare(distance1, distance2);
		}
	};
	Collections.sort(layers, comparator);
}
}
