/*
 * Builds per-property animation keyframes by loading a COLLADA file, turning it into a scene
 * graph, and sampling the transform animators of one named node. The constructor finds the node, a
 * camera and a frame mesh, and projects the mesh through the camera to get on-screen bounds. It
 * then calls readKeyframes for the X and Y axes of translation and scale, and once more for
 * rotation. Translation values are mapped through the camera into card pixel coordinates, scale is
 * copied per axis, and rotation is negated. Each result is stored under its AS3 property name
 * through setKeyframes, and the nested Decoder builds an instance from an XML element's
 * attributes.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.AnimatableTransform;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.render.scenegraph.TransformAnimator;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Keyframes created by importing an animation from a node in a COLLADA file.
 */
public class ImportedKeyframes extends MultiPropertyKeyframes {
    /**
     * Attribute names that the Decoder reads from an import_keyframes element, one for each
     * constructor argument.
     */
    public static String ELEMENT_NAME = "import_keyframes";
    public static String ID_ATTR_NAME = "id";
    public static String FILENAME_ATTR_NAME = "filename";
    public static String NODE_NAME_ATTR_NAME = "node_name";
    public static String CAMERA_ID_ATTR_NAME = "camera_id";
    public static String FRAME_MESH_ID_ATTR_NAME = "frame_mesh_id";

    /**
     * Returns null both for an element with another local name and for any exception raised while
     * loading, so a caller cannot tell the two cases apart.
     */
    public static class Decoder implements DocumentNodeDecoder<ImportedKeyframes> {
        public ImportedKeyframes decode(Node node) {
            assert node != null : "Null node";
            if (!node.getLocalName().equals(ELEMENT_NAME)) {
                return null;
            }

            Map<String, String> properties = XMLUtils.getAttributes(node);
            // The constructor reads files and parses XML, so loading failures of any kind surface
            // in this block.
            try {
                return new ImportedKeyframes(
                        properties.get(ID_ATTR_NAME),
                        properties.get(FILENAME_ATTR_NAME),
                        properties.get(NODE_NAME_ATTR_NAME),
                        properties.get(CAMERA_ID_ATTR_NAME),
                        properties.get(FRAME_MESH_ID_ATTR_NAME));
            } catch (Exception e) {
                // The failure is logged and printed, and null is returned instead of rethrowing.
                Logger.getLogger(ImportedKeyframes.class).warn("Decode failed", e);
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * All work happens in the constructor: the COLLADA file is loaded and fully converted each
     * time an instance is built, and the checked IO and parser exceptions propagate to the caller.
     */
    public ImportedKeyframes(String id, String filename, String nodeName, String cameraID, String frameMeshID)
            throws IOException, SAXException, ParserConfigurationException {
        super(id);

        COLLADA inputRoot = RenderResourceIO.getInstance().getCOLLADA(filename);
        SceneGraph sceneGraph = new COLLADALoader().load(inputRoot);

        // Locate our driver node
        Collection<SceneGraphNode> nodes = sceneGraph.getNodes(nodeName);
        // Together the two assertions require exactly one node with the given name, but they only
        // run when Java assertions are enabled.
        assert nodes.size() < 2 : "Found multiple nodes named \"" + nodeName + "\"";
        assert nodes.size() > 0 : "No node named \"" + nodeName + "\"";
        SceneGraphNode node = CollectionUtils.first(nodes);

        // Give the animations a bounds with which to adjust pixel coords
        Camera camera = sceneGraph.getCamera(cameraID);
        assert camera != null : "No camera \"" + cameraID + "\"";
        // The mesh is taken in the named camera's coordinates and then projected by that camera,
        // giving the screen rectangle that later anchors the pixel conversion of positions.
        PolyMesh3D frameMesh = sceneGraph.getMeshInCameraCoords(frameMeshID, cameraID);
        Rectangle4d frameBounds = camera.getProjectedBounds(frameMesh);

        // Read keyframes
        for (AnimatableTransform.Channel channel : VECTOR_CHANNELS) {
            // Each vector channel is read twice, once for X and once for Y; Z components are never
            // read.
            for (GeometricAxis axis : AXES) {
                // Motions are always read as absolute values here, since every call passes false
                // for relativeToStart.
                readKeyframes(node, channel, axis, camera, frameBounds, false);
            }
        }
        for (AnimatableTransform.Channel channel : SCALAR_CHANNELS) {
            // Rotation is not split by axis, so null is passed and getAS3PropertyName maps the
            // channel to rotation without looking at the axis.
            readKeyframes(node, channel, null, camera, frameBounds, false);
        }
    }

    /**
     * Transform a sequence of keyframes from a scenegraph transform into AS3 coordinates and add it
     * to this set of keyframes.
     *
     * @param node     the node to get transform animation data from
     * @param channel  the animation channel to read
     * @param axis     the axis of the channel which should be read, or null if the channel is not
     *                 split among axes
     * @param camera   the camera used to project positions
     * @param frame    the projected on screen bounds of the layer being animated
     * @param relativeToStart whether to express motions relative to the starting value
     */
    private void readKeyframes(SceneGraphNode node, AnimatableTransform.Channel channel, GeometricAxis axis,
                               Camera camera, Rectangle4d frame, boolean relativeToStart) {
        // The name is resolved before the animator check, so an unmapped channel or axis trips the
        // assertion even when the node has no animation on that channel.
        String propertyName = getAS3PropertyName(channel, axis);
        assert propertyName != null : "Invalid channel or axis";
        PropertyKeyframes keyframes = new PropertyKeyframes(propertyName);

        TransformAnimator<?> animator = node.getAnimatableTransform().getAnimator(channel);
        if (animator == null) {
            // Returning here also skips setKeyframes, so no keyframes are stored for this
            // property.
            return; // With no animator, nothing to add
        }

        if (channel == AnimatableTransform.Channel.TRANSLATION) {
            // Position animators store Vector3d values
            Tuple3d initialPosition = null;
            for (Double frame_num : animator.getKeyframes()) {
                Vector3d value = (Vector3d)animator.getValueAt(frame_num);
                // Each sampled position goes through the camera into card pixel coordinates before
                // the axis component is taken, so x and y are screen positions inside the frame
                // rather than scene units.
                Point3d adjustedValue = toCardPixelCoords(value, camera, frame);

                // Captures the first converted keyframe; with relativeToStart set, a starting x of
                // 100 and a later x of 140 yield keyframes of 0 and 40.
                if (initialPosition == null) {
                    initialPosition = new Point3d(adjustedValue);
                }
                if (relativeToStart) {
                    adjustedValue.sub(initialPosition);
                }
                keyframes.addKeyframe(frame_num.floatValue(), (float)VectorUtils.getComponent(adjustedValue, axis));
            }
        } else if (channel == AnimatableTransform.Channel.SCALE) {
            // Scale animators store Vector3d values
            for (Double frame_num : animator.getKeyframes()) {
                Vector3d value = (Vector3d)animator.getValueAt(frame_num);
                // Scale components are copied unchanged, with no camera projection.
                keyframes.addKeyframe(frame_num.floatValue(), (float)VectorUtils.getComponent(value, axis));
            }
        } else if (channel == AnimatableTransform.Channel.Z_ROTATION) {
            // Rotation animators just store Doubles
            Double initialValue = null;
            for (Double frame_num : animator.getKeyframes()) {
                Double value = (Double)animator.getValueAt(frame_num);
                // With relativeToStart set, an initial angle of 30 followed by 45 gives 0 and then
                // 15 before negation.
                if (initialValue == null) {
                    initialValue = value;
                }
                if (relativeToStart) {
                    value -= initialValue;
                }
                // The angle is negated, so a scene rotation of 30 at frame 10 becomes an AS3
                // rotation of -30 at frame 10.
                keyframes.addKeyframe(frame_num.floatValue(), -value.floatValue());
            }
        }

        // For a channel other than the three handled above, the set reaching this point would be
        // empty.
        setKeyframes(propertyName, keyframes);
    }

    /**
     * Maps scale X and Y to scaleX and scaleY and translation X and Y to x and y, and maps
     * rotation to rotation whatever the axis; any other pair, such as a Z axis, breaks out to the
     * null return.
     */
    private String getAS3PropertyName(AnimatableTransform.Channel channel, GeometricAxis axis) {
        switch (channel) {
            case SCALE:
                switch (axis) {
                    case X:
                        return "scaleX";

                    case Y:
                        return "scaleY";
                }
                break;
            case Z_ROTATION:
                return "rotation";
            case TRANSLATION:
                switch (axis) {
                    case X:
                        return "x";
                    case Y:
                        return "y";
                }
                break;
        }

        return null;
    }

    /**
     * Copies the position so the caller's tuple is left as it was, then converts it from world to
     * camera space, then to projected space, and finally to display coordinates scaled by
     * frameBounds and the card dimension, written into a new point.
     */
    private Point3d toCardPixelCoords(Tuple3d position, Camera camera, Rectangle4d frameBounds) {
        Point3d result = camera.globalToCamera(new Point3d(position));
        result = camera.cameraToProjected(result);
        return camera.projectedToDisplay(result, frameBounds, Card.CARD_DIMENSION, new Point3d());
    }

    /**
     * Channels whose animators hold Vector3d values, which are read once per axis.
     */
    private static final Set<AnimatableTransform.Channel> VECTOR_CHANNELS =
            EnumSet.of(AnimatableTransform.Channel.TRANSLATION, AnimatableTransform.Channel.SCALE);

    private static final Set<AnimatableTransform.Channel> SCALAR_CHANNELS =
            EnumSet.of(AnimatableTransform.Channel.Z_ROTATION);

    /**
     * Only X and Y are read, the two axes that getAS3PropertyName can name.
     */
    private static final Set<GeometricAxis> AXES = EnumSet.of(GeometricAxis.X, GeometricAxis.Y);
}
