package com.dramero.patchwork.app.scenecomposer.model.behavior;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.LocationTransitionAnimation;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.ReferenceList;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.AbstractViewpoint;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.render.scenegraph.AnimatableTransform;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.render.scenegraph.TransformAnimator;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.vecmath.Vector3d;

/**
 * <p>Declares an area on the originating location that will play a transition animation, then lead
 * to a destination location.</p>
 * <p>
 * Each {@code LocationTransition} essentially defines an animation that moves the user's perspective
 * from one location to another. The transition is only active if its list of attached states is
 * empty or contains one of the current scene layer states.</p>
 *
 * @see LocationTransitionAnimation
 */
public class LocationTransition extends ProjectComponent {

    /**
     * Ordered list of possible hotspot styles
     */
    public static enum HotspotStyle {

        /**
         * Hotspot display disabled
         */
        NONE {
            // Display text only; serialisation uses name(), so these labels can change without
            // breaking stored projects.
            public String toString() {
                return "None";
            }
        },
        /**
         * Hotspot region is defined by a rectangle on the (projected) viewing plane
         */
        REGION {
            public String toString() {
                return "Region";
            }
        },
        /**
         * Hotspot region is sized by the hotspot button image
         */
        BACK_BUTTON {
            public String toString() {
                return "Back Button";
            }
        },
        /**
         * Hotspot region is sized by the hotspot button image
         */
        LEFT_BUTTON {
            public String toString() {
                return "Left Button";
            }
        },
        /**
         * Hotspot region is sized by the hotspot button image
         */
        RIGHT_BUTTON {
            public String toString() {
                return "Right Button";
            }
        }
    }

    /**
     * Image of a hotspot button
     */
    public static final BufferedImage HS_BUTTON_IMAGE = ResourceManager.getImageResource("system/hs_button.png");

    /**
     * Image of a hotspot button under the mouse
     */
    public static final BufferedImage HS_BUTTON_IMAGE_OVER = ResourceManager.getImageResource("system/hs_button_over.png");

    /**
     * Menu icon
     */
    public static final Icon ICON = IconLoader.loadIcon("silk/arrow_in.png");

    /**
     * Default duration for the transition animation
     */
    public static final int DEFAULT_TRANSITION_DURATION = 800;

    /**
     * Parser and serialiser for {@code LocationTransition} objects.
     *
     * @see ProjectComponent.Transcoder
     */
    public static class Transcoder extends ProjectComponent.Transcoder<LocationTransition> {

        private static final String ELEMENT_NAME = "LocationTransition";
        private static final String ATTR_HOTSPOT_STYLE = "hotspotStyle";
        private static final String ATTR_HOTSPOT_REGION = "hotspotRegion";
        private static final String ATTR_DEST = "destLocation";
        private static final String ATTR_ANIM_START_VP = "animStartViewpoint";
        private static final String ATTR_ANIM_END_VP = "animEndViewpoint";
        private static final String ATTR_ANIM_START_LOC = "animStartLocation";
        private static final String ATTR_ANIM_END_LOC = "animEndLocation";
        private static final String ATTR_DURATION = "transitionDuration";
        private static final String ATTR_ATTACHED_STATES = "attachedStates";
        private static final String ATTR_ANIM_FILENAME = "animationFilename";
        private static final String ATTR_ANIM_NODE_NAME = "animationNodeName";
        private static final String ATTR_ANIM_START_FRAME = "animationStartFrame";

        public Transcoder() {
            super(ELEMENT_NAME, LocationTransition.class);
        }

        @Override
        protected LocationTransition decode(String id, Map<String, String> attributes,
                MultiMap<String, Object> decodedChildren) {
            LocationTransition result = new LocationTransition(id);
            if (attributes.containsKey(ATTR_HOTSPOT_REGION)) {
                // Goes through the setter, which also fires a modification event during decode.
                result.setHotspotRegion(new Rectangle4d(attributes.get(ATTR_HOTSPOT_REGION)));
            }
            result.destLocation = new Reference<SceneLocation>(result, attributes.get(ATTR_DEST));
            result.animStartViewpoint = new Reference<AbstractViewpoint>(result,
                    attributes.get(ATTR_ANIM_START_VP));
            result.animEndViewpoint = new Reference<AbstractViewpoint>(result,
                    attributes.get(ATTR_ANIM_END_VP));
            result.animStartLocation = new Reference<SceneLocation>(result,
                    attributes.get(ATTR_ANIM_START_LOC));
            result.animEndLocation = new Reference<SceneLocation>(result,
                    attributes.get(ATTR_ANIM_END_LOC));
            String styleString = attributes.get(ATTR_HOTSPOT_STYLE);
            if (styleString != null) {
                // An unknown style name throws IllegalArgumentException; a missing one keeps the
                // constructor default REGION.
                result.hotspotStyle = HotspotStyle.valueOf(styleString);
            }
            String durationString = attributes.get(ATTR_DURATION);
            if (durationString != null) {
                // A non-numeric value throws NumberFormatException; a missing one keeps
                // DEFAULT_TRANSITION_DURATION.
                result.transitionDuration = Integer.valueOf(durationString);
            }
            result.attachedStates = new ReferenceList<SceneLayerState>(result,
                    attributes.get(ATTR_ATTACHED_STATES));
            String animFilename = attributes.get(ATTR_ANIM_FILENAME);
            if (animFilename != null) {
                // The stored string is used as written, whereas setInputFilename resolves a bare
                // name against the COLLADA directory.
                result.animationColladaFile = new File(animFilename);
            }
            result.animationNodeName = attributes.get(ATTR_ANIM_NODE_NAME);
            if (attributes.containsKey(ATTR_ANIM_START_FRAME)) {
                // Missing start frame leaves the int default of 0.
                result.animationStartFrame = Integer.valueOf(attributes.get(ATTR_ANIM_START_FRAME));
            }
            return result;
        }

        @Override
        protected void getAttributes(LocationTransition object, Map<String, String> destination) {
            super.getAttributes(object, destination);
            // Uses the getter, so for button styles the saved size is the button image size rather
            // than the size that was set; the stored region is overwritten by that on the next
            // load.
            destination.put(ATTR_HOTSPOT_REGION, object.getHotspotRegion().encode());
            destination.put(ATTR_DEST, object.destLocation.encode());
            destination.put(ATTR_ANIM_START_VP, object.animStartViewpoint.encode());
            destination.put(ATTR_ANIM_END_VP, object.animEndViewpoint.encode());
            destination.put(ATTR_ANIM_START_LOC, object.animStartLocation.encode());
            destination.put(ATTR_ANIM_END_LOC, object.animEndLocation.encode());
            destination.put(ATTR_HOTSPOT_STYLE, object.hotspotStyle.name());
            destination.put(ATTR_DURATION, Integer.toString(object.transitionDuration));
            destination.put(ATTR_ATTACHED_STATES, object.attachedStates.encode());
            if (object.animationColladaFile != null) {
                destination.put(ATTR_ANIM_FILENAME, object.animationColladaFile.toString());
            }
            // animationNodeName may be null and is put in the map unguarded, unlike the file name.
            destination.put(ATTR_ANIM_NODE_NAME, object.animationNodeName);
            destination.put(ATTR_ANIM_START_FRAME, Integer.toString(object.animationStartFrame));
        }

        @Override
        protected void getChildren(LocationTransition object, MultiMap<String, Object> destination) {
            // No children.
        }
    }

    /**
     * Constructs a new {@code LocationTransition} object with default settings.
     *
     * @param id the identifier of this object, assigned automatically and used for serialising
     * component paths
     */
    public LocationTransition(String id) {
        super(id);
        // Default region covers the middle quarter of the view plane: origin 0.25, 0.25 with width
        // and height 0.5 in unit scaling.
        hotspotRegion = new Rectangle4d(
                0.25, 0.25, 0.5, 0.5);
        destLocation = new Reference<SceneLocation>();
        animStartViewpoint = new Reference<AbstractViewpoint>();
        animEndViewpoint = new Reference<AbstractViewpoint>();
        animStartLocation = new Reference<SceneLocation>();
        animEndLocation = new Reference<SceneLocation>();
        hotspotStyle = HotspotStyle.REGION;
        attachedStates = new ReferenceList<SceneLayerState>();
    }

    /**
     * Sets the hotspot region (using unit scaling) relative to the projected view plane.
     *
     * @param region the hotspot region
     * @see #getHotspotRegion()
     */
    public void setHotspotRegion(Rectangle4d region) {
        hotspotRegion = region;
        // Unlike the other setters, this passes its own path to fireModified.
        fireModified(getPath());
    }

    /**
     * <p>Returns the hotspot region (using unit scaling) relative to the projected view plane.</p>
     * <p>
     * Note that for any of the "button" hotspot styles, the size of the returned region is taken
     * from the hotspot button image, so it will not be the same as the region that was set.</p>
     *
     * @return the hotspot region
     * @see #setHotspotRegion(Rectangle4d)
     */
    public Rectangle4d getHotspotRegion() {
        switch (getHotspotStyle()) {
            case BACK_BUTTON:
            case LEFT_BUTTON:
            case RIGHT_BUTTON:
                // Button styles keep the stored position but derive size from the button image.
                // For example, a 64-pixel-wide image with a CARD_SIZE of 512 gives a width of
                // 0.125.
                return new Rectangle4d(hotspotRegion.getX(), hotspotRegion.getY(),
                        (double) HS_BUTTON_IMAGE.getWidth() / PatchworkProject.CARD_SIZE,
                        (double) HS_BUTTON_IMAGE.getHeight() / PatchworkProject.CARD_SIZE);
            default:
                return hotspotRegion;
        }
    }

    /**
     * Sets the destination location.
     *
     * @param location the destination location
     * @see #getDestLocation()
     */
    public void setDestLocation(SceneLocation location) {
        destLocation = new Reference<SceneLocation>(this, location);
        // The animation is rebuilt before notifying so listeners see the new endpoints.
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the destination location.
     *
     * @return the destination location
     * @see #setDestLocation(com.dramero.patchwork.app.scenecomposer.model.SceneLocation)
     */
    public SceneLocation getDestLocation() {
        return destLocation.resolve();
    }

    /**
     * Returns the initial viewpoint for the transition animation, or null if none is set.
     *
     * @return the initial viewpoint for the transition animation
     * @see #setAnimStartViewpoint(AbstractViewpoint)
     * @see #getAnimEndViewpoint()
     * @see #getAnimStartLocation()
     */
    public AbstractViewpoint getAnimStartViewpoint() {
        return animStartViewpoint.resolve();
    }

    /**
     * Sets the initial viewpoint for the transition animation.
     *
     * @param animStartLocation the initial viewpoint for the transition animation
     * @see #getAnimStartViewpoint()
     * @see #getAnimEndViewpoint()
     * @see #getAnimStartLocation()
     */
    public void setAnimStartViewpoint(AbstractViewpoint animStartLocation) {
        this.animStartViewpoint = new Reference<AbstractViewpoint>(this, animStartLocation);
        // The animation is rebuilt before notifying so listeners see the new viewpoint.
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the final viewpoint for the transition animation, or null if none is set.
     *
     * @return the final viewpoint for the transition animation
     * @see #setAnimEndViewpoint(AbstractViewpoint)
     * @see #getAnimStartViewpoint()
     * @see #getAnimEndLocation()
     */
    public AbstractViewpoint getAnimEndViewpoint() {
        return animEndViewpoint.resolve();
    }

    /**
     * Sets the final viewpoint for the transition animation.
     *
     * @param animEndLocation the final viewpoint for the transition animation
     * @see #getAnimEndViewpoint()
     * @see #getAnimStartViewpoint()
     * @see #getAnimEndLocation()
     */
    public void setAnimEndViewpoint(AbstractViewpoint animEndLocation) {
        this.animEndViewpoint = new Reference<AbstractViewpoint>(this, animEndLocation);
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the starting location of the transition animation, or null if the animation starts
     * from the origin location (default).
     *
     * @return the starting location of the transition animation
     * @see #getAnimEndLocation()
     * @see #getOriginLocation()
     * @see #getAnimStartViewpoint()
     */
    public SceneLocation getAnimStartLocation() {
        return animStartLocation.resolve();
    }

    /**
     * Sets the starting location of the transition animation; null makes the animation start from
     * the origin location (default).
     *
     * @param animStartLocation the starting location of the transition animation
     * @see #getAnimEndLocation()
     * @see #getOriginLocation()
     * @see #getAnimStartViewpoint()
     */
    public void setAnimStartLocation(SceneLocation animStartLocation) {
        this.animStartLocation = new Reference<SceneLocation>(this, animStartLocation);
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the ending location of the transition animation, or null if the animation ends at the
     * destination location (default).
     *
     * @return the ending location of the transition animation
     * @see #getAnimStartLocation()
     * @see #getDestLocation()
     * @see #getAnimEndViewpoint()
     */
    public SceneLocation getAnimEndLocation() {
        return animEndLocation.resolve();
    }

    /**
     * Sets the ending location of the transition animation; null makes the animation end at the
     * destination location (default).
     *
     * @param animEndLocation the ending location of the transition animation
     * @see #getAnimStartLocation()
     * @see #getDestLocation()
     * @see #getAnimEndViewpoint()
     */
    public void setAnimEndLocation(SceneLocation animEndLocation) {
        this.animEndLocation = new Reference<SceneLocation>(this, animEndLocation);
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the originating location.
     *
     * @return the originating location
     * @see #getDestLocation()
     * @see #getAnimStartLocation()
     */
    public SceneLocation getOriginLocation() {
        // The origin is whichever SceneLocation contains this transition, so a transition outside
        // any location has no origin.
        return getAncestorByType(SceneLocation.class);
    }

    /**
     * Sets the hotspot style.
     *
     * @param style the hotspot style
     * @see #getHotspotStyle()
     */
    public void setHotspotStyle(HotspotStyle style) {
        hotspotStyle = style;
        // The style affects which scene is searched for an intermediate location, so the animation
        // must be rebuilt.
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the hotspot display style.
     *
     * @return the hotspot display style
     * @see #setHotspotStyle(com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition.HotspotStyle)
     */
    public HotspotStyle getHotspotStyle() {
        return hotspotStyle;
    }

    /**
     * Returns the list of attached states. If this method returns an empty list, this link applies
     * to all nodes.
     *
     * @return the list of attached states
     * @see SceneLayerState
     * @see #clearAttachedStates()
     * @see #addAttachedState(SceneLayerState)
     */
    public List<SceneLayerState> getAttachedStates() {
        return attachedStates.resolve();
    }

    /**
     * Returns whether this {@code LocationTransition} is active for a given scene state. A
     * LocationTransition is active if its list of attached states is empty or contains any of the
     * scene layer states in the specified state map.
     *
     * @param currentStates map associating each scene layer with the current scene layer state
     *
     * @return true if this LocationTransition is active
     */
    public boolean isActiveForState(Map<SceneLayer, SceneLayerState> currentStates) {
        // Same rule as CardLink: empty means always active, otherwise one attached state must be
        // the identical object currently selected for its layer.
        List<SceneLayerState> attachedStates = getAttachedStates();
        if (attachedStates.isEmpty()) {
            return true;
        }
        for (SceneLayerState state : attachedStates) {
            if (currentStates.get(state.getParentComponent()) == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the list of attached states, making this link active for all nodes.
     *
     * @see #getAttachedStates()
     * @see #addAttachedState(SceneLayerState)
     */
    public void clearAttachedStates() {
        attachedStates.resolve().clear();
        fireModified();
    }

    /**
     * Adds a state to the list of attached states.
     *
     * @param state the state to add
     * @see #getAttachedStates()
     * @see #clearAttachedStates()
     */
    public void addAttachedState(SceneLayerState state) {
        attachedStates.resolve().add(state);
        fireModified();
    }

    /**
     * Returns the transition duration.
     *
     * @return the transition duration
     * @see #setTransitionDuration(int)
     */
    public int getTransitionDuration() {
        return transitionDuration;
    }

    /**
     * Sets the transition duration.
     *
     * @param transitionDuration the transition duration
     * @see #getTransitionDuration()
     */
    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the {@code LocationTransitionAnimation} object generated for this
     * {@code LocationTransition} object.
     *
     * @return the {@code LocationTransitionAnimation} object generated for this
     * {@code LocationTransition} object
     * @see LocationTransitionAnimation
     */
    public LocationTransitionAnimation getTransitionAnimation() {
        // Built lazily because decode sets fields directly without ever building the animation.
        if (transitionAnimation == null) {
            updateTransitionAnimation();
        }
        return transitionAnimation;
    }

    /**
     * Returns the name of the input COLLADA file.
     *
     * @return the name of the input COLLADA file, or null if none is set
     * @see #setInputFilename(String)
     */
    public String getInputFilename() {
        File file = getInputFile();
        return file == null ? null : file.getName();
    }

    /**
     * Sets the name of the input file, setting it to null will use the parent scene's collada file
     * instead of having an ad-hoc file for this location transition.
     *
     * @param inputFilename the name of the input COLLADA file
     * @see #getInputFilename()
     */
    public void setInputFilename(String inputFilename) {
        animationColladaFile = inputFilename == null
                ? null : new File(getIODirectory(IOFileType.COLLADA), inputFilename);
        // Dropping the cached graph forces getSceneGraph to reload from the new file.
        sceneGraph = null;
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the name of the scene node that will be animated during this transition
     *
     * @return the name of the scene node
     * @see #setAnimationNodeName(String)
     */
    public String getAnimationNodeName() {
        return animationNodeName;
    }

    /**
     * Sets the name of the scene node that will be animated during this transition
     *
     * @param nodeName the name of the scene node
     * @see #getAnimationNodeName()
     */
    public void setAnimationNodeName(String nodeName) {
        animationNodeName = nodeName;
        updateTransitionAnimation();
        fireModified();
    }

    /**
     * Returns the names of the animated scene graph nodes.
     *
     * @return the names of the animated scene graph nodes
     */
    public List<String> getAnimatedNodeNames() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = getSceneGraph();
        if (sceneGraph != null) {
            for (SceneGraphNode node : sceneGraph.getAnimatedNodes()) {
                result.add(node.getName());
            }
        }
        return result;
    }

    /**
     * Returns the key frame associated with the beginning of the animation.
     *
     * @return the animation start key frame
     * @see #setAnimationStartFrame(int)
     */
    public int getAnimationStartFrame() {
        return animationStartFrame;
    }

    /**
     * Sets the key frame associated with the beginning of the animation.
     *
     * @param frame the animation start key frame
     * @see #getAnimationStartFrame()
     */
    public void setAnimationStartFrame(int frame) {
        animationStartFrame = frame;
        updateTransitionAnimation();
        fireModified();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    private File getInputFile() {
        if (animationColladaFile != null) {
            return animationColladaFile;
        }
        Scene scene = getAncestorByType(Scene.class);
        if (scene == null) {
            return null;
        }
        return scene.getInputFile();
    }

    private SceneGraph getSceneGraph() {
        File inputFile = getInputFile();
        // No own file and no scene-level file: use the scene's already loaded graph, or null
        // outside a scene.
        if (inputFile == null) {
            Scene scene = getAncestorByType(Scene.class);
            return scene == null ? null : scene.getSceneGraph();
        }
        if (sceneGraph == null) {
            // Only the file name is kept and it is re-resolved against the COLLADA directory, so a
            // decoded path with directories loads from that directory instead.
            inputFile = new File(getIODirectory(IOFileType.COLLADA), inputFile.getName());
            // Loaded once and cached until setInputFilename clears it.
            sceneGraph = new COLLADALoader().load(inputFile);
        }
        return sceneGraph;
    }

    @SuppressWarnings("unchecked")
    private TransformAnimator<Vector3d> getPositionKeyframes() {
        SceneGraph sceneGraph = animationNodeName == null ? null : getSceneGraph();
        SceneGraphNode node = sceneGraph == null ? null : CollectionUtils.first(sceneGraph.getNodes(animationNodeName));
        if (node == null || node.getAnimatableTransform() == null) {
            return null;
        }
        return (TransformAnimator<Vector3d>) node.getAnimatableTransform().getAnimator(AnimatableTransform.Channel.TRANSLATION);
    }

    private void updateTransitionAnimation() {
        if (transitionAnimation == null) {
            // The same animation object is reused across updates so holders of it see later
            // changes.
            transitionAnimation = new LocationTransitionAnimation(getID());
        }

        SceneLocation animStartLocation = getAnimStartLocation();
        SceneLocation animEndLocation = getAnimEndLocation();
        SceneLocation origin = getAncestorByType(SceneLocation.class);

        // Explicit animation start and end locations override the origin and destination.
        if (animStartLocation != null) {
            origin = animStartLocation;
        }
        SceneLocation destination = getDestLocation();
        if (animEndLocation != null) {
            destination = animEndLocation;
        }
        if (origin != null && destination != null) {
            Scene originScene = origin.getParentComponent();
            Scene destScene = destination.getParentComponent();
            // Crossing scenes: look for a location in the other scene whose background is the
            // fixed end, so the animation runs within one scene.
            if (originScene != destScene) {
                // A back button substitutes the origin with a destination-scene location backed by
                // the origin; other styles substitute the destination with an origin-scene
                // location backed by the destination. Only the first match is used.
                if (hotspotStyle == HotspotStyle.BACK_BUTTON) {
                    SceneLocation byWayOfLocation = null;
                    for (SceneLocation location : destScene.getLocations()) {
                        if (origin.equals(location.getBackgroundLocation())) {
                            byWayOfLocation = location;
                            break;
                        }
                    }
                    if (byWayOfLocation != null) {
                        origin = byWayOfLocation;
                    }
                } else {
                    SceneLocation byWayOfLocation = null;
                    for (SceneLocation location : originScene.getLocations()) {
                        if (destination.equals(location.getBackgroundLocation())) {
                            byWayOfLocation = location;
                            break;
                        }
                    }
                    if (byWayOfLocation != null) {
                        destination = byWayOfLocation;
                    }
                }
            }
        }
        transitionAnimation.setPositionKeyframes(getPositionKeyframes());
        transitionAnimation.setStartKeyframe(animationStartFrame);
        transitionAnimation.setFromLocation(origin);
        transitionAnimation.setToLocation(destination);
        // Viewpoints are read at update time; changing them later needs another update to take
        // effect.
        transitionAnimation.setFromViewpoint(animStartViewpoint.resolve());
        transitionAnimation.setToViewpoint(animEndViewpoint.resolve());
        transitionAnimation.setDurationInMillis(transitionDuration);
    }

    private Rectangle4d hotspotRegion;
    private Reference<SceneLocation> destLocation;
    private Reference<AbstractViewpoint> animStartViewpoint;
    private Reference<AbstractViewpoint> animEndViewpoint;
    private Reference<SceneLocation> animStartLocation;
    private Reference<SceneLocation> animEndLocation;
    private HotspotStyle hotspotStyle;
    private int transitionDuration = DEFAULT_TRANSITION_DURATION;
    private SceneGraph sceneGraph;
    private File animationColladaFile;
    private String animationNodeName;
    private int animationStartFrame;
    private LocationTransitionAnimation transitionAnimation;
    private ReferenceList<SceneLayerState> attachedStates;
}
