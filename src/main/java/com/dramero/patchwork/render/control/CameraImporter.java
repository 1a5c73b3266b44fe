/*
 * Reads an "import_cameras" element that names another scene file, a scene ID, an optional regex
 * for camera names and an optional pair of alignment camera IDs. addCameras loads that file, picks
 * the scene, loads its data and clones the parent subtree of every camera whose ID matches. It
 * gathers the clones under one new IMPORTED_CAMERAS node on the target graph's root. That node's
 * transform comes from the two alignment cameras, or is the identity when either ID is absent.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Used to indicate cameras to be imported from another scene file and
 * added to a scene when rendering.
 *
 */
public class CameraImporter {

    public static final String ELEMENT_NAME = "import_cameras";

    public static final String FILE_ATTR_NAME = "file";
    public static final String SCENE_ID_ATTR_NAME = "scene_id";
    // Pattern matching names of cameras to import.
    public static final String CAMERA_PATTERN = "camera_pattern";
    // ID of camera in scene to import from to apply transform to import cameras.
    public static final String ALIGN_FROM_ID = "align_from_id";
    // ID of camera in scene to import to to apply transform to import cameras.
    public static final String ALIGN_TO_ID = "align_to_id";

    /**
     * Document decoder for {@link CameraImporter} elements.
     */
    public static DocumentNodeDecoder<CameraImporter> DECODER = new DocumentNodeDecoder<CameraImporter>() {

        @Override
        public CameraImporter decode(Node node) {
            assert (node != null) : "Null node";

            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;

            Map<String, String> attributes = XMLUtils.getAttributes(node);

            String importFilename = FileUtils.ensureExtension(attributes.get(FILE_ATTR_NAME), "xml");
            String cameraPatternStr = attributes.get(CAMERA_PATTERN);
            // A missing camera_pattern stays null, which later means every camera is imported; an
            // invalid regex makes Pattern.compile throw PatternSyntaxException here.
            Pattern cameraPattern = cameraPatternStr == null ? null : Pattern.compile(cameraPatternStr);

            // The scene ID and both alignment IDs may be null; addCameras handles each null case.
            return new CameraImporter(importFilename, attributes.get(SCENE_ID_ATTR_NAME),
                    cameraPattern, attributes.get(ALIGN_FROM_ID), attributes.get(ALIGN_TO_ID));
        }

    };

    private final String importFilename;
    private final String importSceneID;
    private final Pattern cameraPattern;
    private final String alignFromID;
    private final String alignToID;

    public CameraImporter(String importFilename, String sceneID, Pattern cameraPattern,
            String alignFromID, String alignToID) {
        this.importFilename = importFilename;
        this.importSceneID = sceneID;
        this.cameraPattern = cameraPattern;
        this.alignFromID = alignFromID;
        this.alignToID = alignToID;
    }

    /**
     * Only an IOException from loading the file is caught, logged and ends the call with the graph
     * unchanged; parser and SAX errors propagate to the caller.
     */
    public void addCameras(SceneGraph sceneGraph) throws ParserConfigurationException, SAXException, IOException {
        Map<String, InputScene> scenes;
        try {
            scenes = InputScene.loadFromFile(importFilename);
        } catch (IOException e) {
            LOGGER.warn("Failed to load import file: " + importFilename);
            return;
        }

        // Without a scene_id attribute the scene stored under InputScene.DEFAULT_ID is used.
        String sceneID = (this.importSceneID == null) ? InputScene.DEFAULT_ID : this.importSceneID;
        InputScene scene = scenes.get(sceneID);

        if (scene == null) {
            LOGGER.warn("Failed to to find scene for import: " + sceneID);
            return;
        }

        // The scene's data is loaded before its scene graph and cameras are read below.
        scene.loadData();

        Map<String, Camera> allCameras = scene.getSceneGraph().getCameras();
        Map<String, Camera> camerasToImport = new HashMap<String, Camera>();

        List<SceneGraphNode> nodesToImport = new ArrayList<SceneGraphNode>();

        for (Map.Entry<String, Camera> entry : allCameras.entrySet()) {
            String cameraID = entry.getKey();
            Camera camera = entry.getValue();

            // matches() needs the whole ID to match, so "cam.*" takes "cam1" but not "leftcam".
            // Two matching cameras with the same parent each add their own clone of that parent's
            // subtree.
            if (cameraPattern == null || cameraPattern.matcher(cameraID).matches()) {
                camerasToImport.put(cameraID, camera);
                // Instead of simply referring to each camera we clone its parent's subtree.
                nodesToImport.add(camera.getParent().cloneSubtree(true));
            }
        }

        Transform3D alignmentTransform;

        // Alignment happens only when both IDs are given; with just one, the imported nodes get
        // the identity transform.
        if (alignFromID != null && alignToID != null) {
            // The source camera is looked up only among the matched cameras, so it must match the
            // pattern. The target camera comes from the graph being imported into. With assertions
            // disabled, a missing camera leads to a NullPointerException when its transform is
            // read.
            Camera alignFromCamera = camerasToImport.get(alignFromID);
            assert (alignFromCamera != null) : "Camera not found for alignment: " + alignFromID;
            Camera alignToCamera = sceneGraph.getCamera(alignToID);
            assert (alignToCamera != null) : "Camera not found for alignment: " + alignToID;

            // Starts from a copy of the target camera's cumulative transform and multiplies in the
            // inverse of the source camera's transform, in that order.
            alignmentTransform = new Transform3D(alignToCamera.getCumulativeTransform());
            alignmentTransform.mul(alignFromCamera.getInverseTransform());
        }
        else {
            alignmentTransform = new Transform3D();
        }

        // Each call adds another IMPORTED_CAMERAS node, so importing twice leaves two groups under
        // the root.
        SceneGraphNode cameraParentNode = new SceneGraphNode("IMPORTED_CAMERAS", alignmentTransform, nodesToImport);
        sceneGraph.getRoot().addChild(cameraParentNode);
    }

    /** Class logger. */
    private static final Logger LOGGER = Logger.getLogger(CameraInterpolator.class);
}
