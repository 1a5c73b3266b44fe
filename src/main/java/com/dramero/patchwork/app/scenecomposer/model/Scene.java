/*
 * Models one scene of a card: ordered lists of locations and layers, an optional COLLADA input
 * file and an ambient sound reference. The scene graph is parsed lazily from the input file on
 * first request and cached until the filename changes or reloadSceneGraph clears it. The camera,
 * frame-mesh and reference-mesh ID queries all read through that cache and return empty lists when
 * nothing loads. updateFromSceneGraph uses those queries to create missing locations and layers,
 * then has each layer and location refresh itself. The nested Transcoder reads and writes the file
 * attribute, ambient sound, locations and layers, and adds children without change notification
 * while decoding.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Scene extends ProjectComponent {
    public static final Icon SCENE_ICON = IconLoader.loadIcon("silk/world.png");

    /**
     * Scene-graph mesh IDs starting with this prefix are treated as reference meshes; each one
     * gets a layer whose ID is the mesh ID with the prefix stripped by SceneLayer.toSceneLayerID.
     */
    public static final String REFERENCE_MESH_PREFIX = "REF";

    /**
     * Maps a Scene to an element with attributes for the input filename and the ambient sound, and
     * two child fields holding locations and layers.
     */
    public static class Transcoder extends ProjectComponent.Transcoder<Scene> {
        private static final String ELEMENT_NAME = "Scene";

        private static final String ATTR_INPUT_FILENAME = "inputFilename";
        private static final String FIELD_SCENE_LAYERS = "sceneLayers";
        private static final String FIELD_SCENE_LOCATIONS = "sceneLocations";
        private static final String ATTR_AMBIENT_SOUND = "ambientSound";


        public Transcoder() {
            super(ELEMENT_NAME, Scene.class);
            // Each child field has its own transcoder, so locations and layers are encoded by
            // their own classes.
            setFieldTranscoder(FIELD_SCENE_LOCATIONS, new SceneLocation.Transcoder());
            setFieldTranscoder(FIELD_SCENE_LAYERS, new SceneLayer.Transcoder());
        }

        /**
         * Locations are added before layers, the same order getChildren writes them. Notify is
         * false, so decoding fires no modification events. The ambient sound is rebuilt from its
         * encoded string, which may be absent, and is only resolved when getAmbientSound is
         * called.
         */
        @Override
        protected Scene decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            // A missing attribute leaves the scene without an input file, so getSceneGraph returns
            // null.
            File inputFile = null;
            if (attributes.containsKey(ATTR_INPUT_FILENAME)) {
                inputFile = new File(attributes.get(ATTR_INPUT_FILENAME));
            }
            Scene result = new Scene(id, inputFile);

            for (Object location : decodedChildren.getAll(FIELD_SCENE_LOCATIONS)) {
                result.addLocation((SceneLocation)location, false);
            }
            for (Object layer : decodedChildren.getAll(FIELD_SCENE_LAYERS)) {
                result.addLayer((SceneLayer)layer, false);
            }
            result.ambientSound = new Reference<SoundClip>(result, attributes.get(ATTR_AMBIENT_SOUND));
            return result;
        }

        @Override
        protected void getAttributes(Scene object, Map<String, String> destination) {
            super.getAttributes(object, destination);
            // The filename attribute is omitted when there is no input file, so decode leaves the
            // file null on reload.
            if (object.inputColladaFile != null) {
                destination.put(ATTR_INPUT_FILENAME, object.inputColladaFile.toString());
            }
            destination.put(ATTR_AMBIENT_SOUND, object.ambientSound.encode());
        }

        @Override
        protected void getChildren(Scene object, MultiMap<String, Object> destination) {
            for (SceneLocation location : object.getLocations()) {
                destination.putLast(FIELD_SCENE_LOCATIONS, location);
            }
            for (SceneLayer layer : object.getSceneLayers()) {
                destination.putLast(FIELD_SCENE_LAYERS, layer);
            }
        }
    }

    /**
     * Null means no scene graph can be loaded. setInputFilename resolves names under the COLLADA
     * IO directory.
     */
    private File inputColladaFile;
    /**
     * Cache filled by getSceneGraph; cleared whenever the input file changes or reloadSceneGraph
     * is called.
     */
    private SceneGraph sceneGraph;

    private final List<SceneLocation> locations;
    private final List<SceneLayer> sceneLayers;

    private Reference<SoundClip> ambientSound;


    /**
     * Public constructor for a new, empty scene with no input file and an empty ambient sound
     * reference; decoded scenes go through the private constructor instead.
     */
    public Scene(String id) {
        this(id, null);
        ambientSound = new Reference<SoundClip>();
    }


    /**
     * These return the backing lists themselves, so adding through them skips the child
     * registration that addLocation and addLayer perform.
     */
    public List<SceneLocation> getLocations()   { return locations; }
    public List<SceneLayer> getSceneLayers()    { return sceneLayers; }


    public List<String> getSceneLayerIDs() {
        List<String> result = new ArrayList<String>();
        for (SceneLayer sceneLayer : sceneLayers) {
            result.add(sceneLayer.getID());
        }
        return result;
    }


    /**
     * Linear search by ID that returns the first match or null. With duplicate IDs, the earlier
     * layer wins.
     */
    public SceneLayer getSceneLayer(String id) {
        for (SceneLayer sceneLayer : sceneLayers) {
            if (sceneLayer.getID().equals(id)) {
                return sceneLayer;
            }
        }
        return null;
    }


    /**
     * Collects each location's layers for the given scene layer, in location order.
     */
    public List<SceneLocationLayer> getLocationLayers(SceneLayer sceneLayer) {
        List<SceneLocationLayer> result = new ArrayList<SceneLocationLayer>();
        for (SceneLocation location : getLocations()) {
            result.addAll(location.getLocationLayers(sceneLayer));
        }

        return result;
    }


    /**
     * Returns the path from fromLocation to toLocation: both endpoints plus every location whose
     * interpolated viewpoint lies between them in either direction, sorted by position along the
     * path. For example, a forward interpolation at 0.3 and a reversed one at 0.4 (mirrored to
     * 0.6) give from, the 0.3 location, the 0.6 location, to. The endpoints are added after
     * sorting, so they come first and last even when nothing matches.
     */
    public List<SceneLocation> getInterpLocations(SceneLocation fromLocation, SceneLocation toLocation) {
        List<SceneLocation> result = new ArrayList<SceneLocation>();
        for (SceneLocation location : getLocations()) {
            Viewpoint viewpoint = location.getViewpoint();
            if (viewpoint instanceof InterpolatedViewpoint) {
                InterpolatedViewpoint interpViewpoint = (InterpolatedViewpoint)viewpoint;

                // A viewpoint matches in the forward direction when its endpoints equal the
                // arguments, and in reverse when they are swapped.
                boolean forwardInterp = fromLocation.equals(interpViewpoint.getFromLocation()) && 
                                        toLocation.equals(interpViewpoint.getToLocation());
                boolean reverseInterp = fromLocation.equals(interpViewpoint.getToLocation()) && 
                                        toLocation.equals(interpViewpoint.getFromLocation());

                if (forwardInterp || reverseInterp) {
                    result.add(location);
                }
            }
        }

        // Only locations with an InterpolatedViewpoint passed the filter, so these casts hold.
        Collections.sort(result, new Comparator<SceneLocation>() {
            public int compare(SceneLocation o1, SceneLocation o2) {
                InterpolatedViewpoint iv1 = (InterpolatedViewpoint)o1.getViewpoint();
                InterpolatedViewpoint iv2 = (InterpolatedViewpoint)o2.getViewpoint();
                // A reversed interpolation counts its fraction from toLocation, so its fraction is
                // mirrored here.
                double f1 = iv1.getFromLocation().equals(fromLocation) ? iv1.getInterpFraction() : 1.0 - iv1.getInterpFraction();
                double f2 = iv2.getFromLocation().equals(fromLocation) ? iv2.getInterpFraction() : 1.0 - iv2.getInterpFraction();
                return Double.compare(f1, f2);
            }
        });

        result.add(0, fromLocation);
        result.add(toLocation);
        return result;
    }


    /**
     * The location is registered first, so updateFromScene runs with it already a child of this
     * scene.
     */
    public void addLocation(SceneLocation location) {
        addLocation(location, true);
        location.updateFromScene();
    }


    public void removeLocation(SceneLocation location) {
        removeLocation(location, true);
    }


    /**
     * Replaces the reference instead of mutating it, then fires a modification event.
     */
    public void setAmbientSound(SoundClip clip) {
        ambientSound = new Reference<SoundClip>(this, clip);
        fireModified();
    }


    public SoundClip getAmbientSound() {
        return ambientSound.resolve();
    }


    public File getInputFile() { return inputColladaFile; }
    /**
     * Returns only the file's name without its directory, which is the form setInputFilename
     * accepts.
     */
    public String getInputFilename() {
        File file = getInputFile();
        return file == null ? null : file.getName();
    }
    /**
     * The name is resolved under the project's COLLADA IO directory, and null clears the input.
     * Dropping the cached graph makes the next getSceneGraph load the new file.
     */
    public void setInputFilename(String inputFilename) {
        inputColladaFile = inputFilename == null ? null : new File(getIODirectory(IOFileType.COLLADA), inputFilename);
        sceneGraph = null;
        fireModified();
    }
    /**
     * Clears the cache without firing a modification; the next getSceneGraph call parses the file
     * again.
     */
    public void reloadSceneGraph() {
        sceneGraph = null;
    }

    /**
     * Only the stored file's name is used, resolved against the current COLLADA directory. Parse
     * failures are printed and leave the cache null, so each later call tries the load again.
     */
    public SceneGraph getSceneGraph() {
        if (sceneGraph == null) {

            if (inputColladaFile == null) {
                return null;
            }

            COLLADA inputRoot = null;
            try {
                File colladaDir = getIODirectory(IOFileType.COLLADA);
                inputRoot = COLLADA.fromFile(new File(colladaDir, inputColladaFile.getName()));
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (SAXException e) {
                e.printStackTrace();
            }
            catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            if (inputRoot != null) {
                sceneGraph = new COLLADALoader().load(inputRoot);
            }
        }
        return sceneGraph;
    }


    /**
     * Matches whole mesh IDs that start with the prefix and contain no semicolon after it:
     * REFtable matches, REFtable;lod1 does not.
     */
    public List<String> getRefMeshIDs() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = getSceneGraph();
        if (sceneGraph != null) {
            Pattern idPattern = Pattern.compile(REFERENCE_MESH_PREFIX + "[^;]*");
            for (String meshID : getSceneGraph().getMeshIDs()) {
                if (idPattern.matcher(meshID).matches()) {
                    result.add(meshID);
                }
            }
        }
        return result;
    }


    /**
     * Camera IDs in the order getCameras().values() yields them, or empty when there is no graph.
     */
    public List<String> getCameraIDs() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = getSceneGraph();
        if (sceneGraph != null) {
            for (Camera camera : sceneGraph.getCameras().values()) {
                result.add(camera.getId());
            }
        }
        return result;
    }


    /**
     * Frame meshes are the camera's descendant meshes that match the pattern StandardViewpoint
     * builds from the camera ID. An unknown camera ID yields an empty list.
     */
    public List<String> getFrameMeshIDs(String cameraID) {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = getSceneGraph();
        if (sceneGraph != null) {
            Camera camera = sceneGraph.getCamera(cameraID);
            if (camera != null) {
                Set<PolyMesh3D> frameMeshes = 
                        camera.getDescendantMeshesMatching(StandardViewpoint.getFrameMeshPattern(camera.getId()));

                for (PolyMesh3D mesh : frameMeshes) {
                    result.add(mesh.getIdentifier());
                }
            }
        }
        return result;
    }


    public final void autoLoadImages() {
        for (SceneLocation location : getLocations()) {
            location.autoLoadImages();
        }
    }


    /**
     * Works in three passes. First it creates a location for each camera and frame-mesh pair not
     * already covered by a StandardViewpoint. Then it creates a layer for each reference mesh
     * lacking one and refreshes every reference layer. Finally it refreshes every location.
     * Existing locations and layers are never removed here, and one modification event follows the
     * per-child notifications.
     */
    public void updateFromSceneGraph() {
        // Add new scene locations for new SceneGraph cameras and nodes.
        for (String cameraID : getCameraIDs()) {
            for (String frameMeshID : getFrameMeshIDs(cameraID)) {
                if (!containsSceneGraphLocation(cameraID, frameMeshID)) {
                    String id = StandardViewpoint.toLocationID(cameraID, frameMeshID);
                    SceneLocation location = new SceneLocation(id);
                    location.setViewpoint(new StandardViewpoint("viewpoint", cameraID, frameMeshID));
                    // The private overload skips updateFromScene here; the final pass over all
                    // locations covers new locations too.
                    addLocation(location, true);
                }
            }
        }

        // Add layers for reference meshes if they don't already exist.
        for (String meshID : getRefMeshIDs()) {
            SceneLayer layer = getLayerByRefMeshID(meshID);
            if (layer == null) {
                layer = new SceneLayer(SceneLayer.toSceneLayerID(meshID));
                addLayer(layer, true);
                // setRefMeshID calls updateFromSceneGraph, which reads the graph through
                // getParentComponent, so the layer is added first.
                layer.setRefMeshID(meshID);
            }

            // Runs for existing layers as well, so their reference points follow mesh changes in
            // the reloaded graph.
            layer.updateFromSceneGraph();
        }

        for (SceneLocation location : locations) {
            location.updateFromScene();
        }

        fireModified();
    }
    

    @Override public Icon getIcon() {
        return SCENE_ICON;
    }

    @Override public Card getParentComponent() { return (Card)super.getParentComponent(); }


    /**
     * insertIndex is ignored and children are appended; other child types are ignored.
     */
    @Override public void addChildComponent(ProjectComponent child, int insertIndex) {
        if (child instanceof SceneLocation) {
            addLocation((SceneLocation)child, true);
        }
        else if (child instanceof SceneLayer) {
            addLayer((SceneLayer)child, true);
        }
    }


    /**
     * Locations go through the public addLocation, so a new one also runs updateFromScene.
     */
    @Override public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
        if (type.equals(SceneLocation.class)) {
            addLocation(new SceneLocation(id));
        }
        else if (type.equals(SceneLayer.class)) {
            addLayer(new SceneLayer(id), true);
        }
    }


    @Override public void removeChildComponent(ProjectComponent child) {
        if (child instanceof SceneLocation) {
            removeLocation((SceneLocation)child);
        }
        else if (child instanceof SceneLayer) {
            removeLayer((SceneLayer)child, true);
        }
    }


    @Override public String toString() { return getID(); }


    /**
     * Registers both child types. ambientSound is not set here; the public constructor or decode
     * assigns it.
     */
    private Scene(String id, File inputColladaFile) {
        super(id);
        this.inputColladaFile = inputColladaFile;

        locations = new ArrayList<SceneLocation>();
        sceneLayers = new ArrayList<SceneLayer>();
        registerChildType(SceneLocation.class, SceneLocation.LOCATION_ICON, true);
        registerChildType(SceneLayer.class, SceneLayer.ICON, true);
    }


    /**
     * Calling equals on the argument lets layers with a null reference mesh ID be compared without
     * a null check.
     */
    private SceneLayer getLayerByRefMeshID(String refMeshID) {
        for (SceneLayer sceneLayer : sceneLayers) {
            // Logical layers have no reference mesh.
            if (refMeshID.equals(sceneLayer.getRefMeshID())) {
                return sceneLayer;
            }
        }
        return null;
    }


    /**
     * notify is false while decoding and true for user or scene-graph edits.
     */
    private void addLocation(SceneLocation location, boolean notify) {
        locations.add(location);
        registerChild(location, notify);
    }


    private void removeLocation(SceneLocation location, boolean notify) {
        locations.remove(location);
        removeChild(location, notify);
    }


    private void addLayer(SceneLayer layer, boolean notify) {
        sceneLayers.add(layer);
        registerChild(layer, notify);
    }


    private void removeLayer(SceneLayer layer, boolean notify) {
        sceneLayers.remove(layer);
        removeChild(layer, notify);
    }


    /**
     * Matches on camera and frame mesh rather than location ID, so a renamed location still counts
     * as covering its pair.
     */
    private boolean containsSceneGraphLocation(String cameraID, String frameMeshID) {
        for (SceneLocation location : locations) {
            Viewpoint viewpoint = location.getViewpoint();
            if (viewpoint instanceof StandardViewpoint) {
                StandardViewpoint sgViewpoint = (StandardViewpoint)viewpoint;
                if (sgViewpoint.getCameraID().equals(cameraID) &&
                    sgViewpoint.getFrameMeshID().equals(frameMeshID)) {
                    return true;
                }
            }
        }

        return false;
    }
}
