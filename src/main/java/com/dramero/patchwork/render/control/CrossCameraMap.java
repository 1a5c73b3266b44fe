package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Rectangle;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Defines where an area in one view maps to a view in another.
 * 
 * This is defined by giving the target area as a portion of
 * the image plane of one view and a mesh whose projection corresponds
 * to that portion to be used as a guide during synthesis.
 *
 */
public class CrossCameraMap {

    public static String ELEMENT_NAME = "cross_cam_map";

    public static String SRC_ID_ATTR_NAME = "src_id";

    public static String DEST_ID_ATTR_NAME = "dest_id";

    public static String MESH_ID_ATTR_NAME = "mesh_id";

    public static DocumentNodeDecoder<CrossCameraMap> DECODER = new DocumentNodeDecoder<CrossCameraMap>() {

        @Override
        public CrossCameraMap decode(Node node) {
            assert (node != null) : "Null node";

            if (!node.getLocalName().equals(ELEMENT_NAME))
                return null;

            Map<String, String> attributes = XMLUtils.getAttributes(node);

            // Any missing attribute is stored as null.
            return new CrossCameraMap(attributes.get(SRC_ID_ATTR_NAME), attributes.get(DEST_ID_ATTR_NAME),
                    attributes.get(MESH_ID_ATTR_NAME));
        }

    };

    private final String srcImageOutputID;
    private final String destImageOutputID;
    private final String meshID;

    public CrossCameraMap(String srcCameraID, String destCameraID, String meshID) {
        // Both IDs refer to image outputs in the scene, which are resolved to cameras through
        // InputScene.getImageOutput.
        this.srcImageOutputID = srcCameraID;
        this.destImageOutputID = destCameraID;
        this.meshID = meshID;
    }

    public Rectangle getBounds(InputScene scene) {
        ImageOutput srcOutput = scene.getImageOutput(srcImageOutputID);
        scene.getSceneGraph().getCamera(srcOutput.getCameraID());

        scene.getFrameMesh(srcOutput);

        scene.getImageOutput(destImageOutputID);
        scene.getFrameMesh(srcOutput);

        return null;
    }
}
