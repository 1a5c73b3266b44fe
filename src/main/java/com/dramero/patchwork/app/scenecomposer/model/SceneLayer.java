/*
 * Models one layer of a scene: a background flag, an optional reference mesh, a reference point
 * with an offset, and an ordered list of states with an initial-state reference. A layer with a
 * reference mesh takes its reference point from the center of that mesh's bounding box in the
 * parent scene's graph. That point is refreshed when the mesh ID is set or the scene updates. A
 * layer without a mesh shows the logical icon. States are listed in stored order, or ordered so
 * that each comes after the states with transitions into it.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.VectorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SceneLayer extends ProjectComponent {
    public static final Icon ICON = IconLoader.loadIcon("silk/bullet_picture.png");
    public static final Icon LOGICAL_ICON = IconLoader.loadIcon("silk/cog.png");


    /**
     * Stores the flag, point, offset, mesh ID and initial state as attributes, and the states as
     * child elements.
     */
    public static class Transcoder extends ProjectComponent.Transcoder<SceneLayer> {
        private static final String ELEMENT_NAME = "SceneLayer";

        private static final String ATTR_IS_BACKGROUND = "isBackground";
        private static final String ATTR_REF_POINT = "refPoint";
        private static final String ATTR_OFFSET = "offset";
        private static final String ATTR_REF_MESH_ID = "refMeshID";
        private static final String ATTR_INITIAL_STATE = "initialState";
        private static final String FIELD_STATES = "states";


        public Transcoder() {
            super(ELEMENT_NAME, SceneLayer.class);
            setFieldTranscoder(FIELD_STATES, new SceneLayerState.Transcoder());
        }


        /**
         * A missing isBackground or refPoint keeps the defaults of false and the origin, and a
         * missing offset becomes the zero vector. States are added without notification, before
         * the initial-state reference is built from its encoded string.
         */
        @Override protected SceneLayer decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            SceneLayer result = new SceneLayer(id);

            if (attributes.containsKey(ATTR_IS_BACKGROUND)) {
                result.isBackground = Boolean.valueOf(attributes.get(ATTR_IS_BACKGROUND));
            }
            if (attributes.containsKey(ATTR_REF_POINT)) {
                Point3d refPoint = VectorUtils.decodePoint3d(attributes.get(ATTR_REF_POINT));
                result.refPoint.set(refPoint);
            }

            String offsetStr = attributes.get(ATTR_OFFSET);
            result.offset.set(offsetStr == null ? new Vector3d() : VectorUtils.decodeVector3d(offsetStr));

            if (attributes.containsKey(ATTR_REF_MESH_ID)) {
                result.refMeshID = attributes.get(ATTR_REF_MESH_ID);
            }

            for (Object stateFlag : decodedChildren.getAll(FIELD_STATES)) {
                result.addState((SceneLayerState)stateFlag, false);
            }

            result.initialState = new Reference<SceneLayerState>(result, attributes.get(ATTR_INITIAL_STATE));

            return result;
        }


        @Override protected void getAttributes(SceneLayer object, Map<String, String> destination) {
            super.getAttributes(object, destination);

            // isBackground, refPoint and offset are always written; refMeshID only when it is set.
            destination.put(ATTR_IS_BACKGROUND, Boolean.toString(object.isBackground));
            destination.put(ATTR_REF_POINT, VectorUtils.toString(object.refPoint));
            destination.put(ATTR_OFFSET, VectorUtils.toString(object.offset));

            if (object.refMeshID != null) {
                destination.put(ATTR_REF_MESH_ID, object.refMeshID);
            }

            destination.put(ATTR_INITIAL_STATE, object.initialState.encode());
        }


        @Override protected void getChildren(SceneLayer object, MultiMap<String, Object> destination) {
            for (SceneLayerState stateFlag : object.getStates()) {
                destination.putLast(FIELD_STATES, stateFlag);
            }
        }
    }


    /**
     * Strips the reference prefix, so REFtable gives table; other IDs come back unchanged.
     */
    public static String toSceneLayerID(String refMeshID) {
        if (refMeshID.startsWith(Scene.REFERENCE_MESH_PREFIX)) {
            return refMeshID.substring(Scene.REFERENCE_MESH_PREFIX.length());
        }
        else {
            return refMeshID;
        }
    }


    private boolean isBackground;

    /**
     * Null marks a logical layer, which has no mesh to take a reference point from.
     */
    private String refMeshID;
    /**
     * Final and changed in place by setRefPoint; getRefPoint and getOffsetRefPoint hand out
     * copies.
     */
    private final Point3d refPoint;
    private final Vector3d offset;

    private final List<SceneLayerState> states;
    private Reference<SceneLayerState> initialState;


    public SceneLayer(String id) {
        super(id);
        refPoint = new Point3d();
        if (refPoint != null) {
            refPoint.set(refPoint);
        }
        states = new ArrayList<SceneLayerState>();
        initialState = new Reference<SceneLayerState>();
        offset = new Vector3d();
        registerChildType(SceneLayerState.class, SceneLayerState.ICON, true);
    }


    public boolean isBackground() { return isBackground; }
    public void setIsBackground(boolean isBackground) {
        this.isBackground = isBackground;
        fireModified();
    }

    public Point3d getRefPoint() {
        return new Point3d(refPoint);
    }


    /**
     * Adds the offset on a copy, so refPoint is unchanged: (1,2,0) plus (0,0.5,0) gives (1,2.5,0).
     */
    public Point3d getOffsetRefPoint() {
        Point3d result = new Point3d(refPoint);
        result.add(offset);
        return result;
    }


    public void setRefPoint(Point3d point) {
        refPoint.set(point);
        fireModified();
    }


    /**
     * Returns the field itself, unlike getRefPoint, so changes made through it fire no
     * modification.
     */
    public Vector3d getOffset() { return offset; }

    public void setOffset(Vector3d offset) {
        this.offset.set(offset);
        fireModified();
    }


    public String getRefMeshID() { return refMeshID; }
    /**
     * Setting the ID recomputes the reference point at once from the scene graph. If the mesh is
     * not found, the point stays as it was.
     */
    public void setRefMeshID(String refMeshID) {
        this.refMeshID = refMeshID;
        updateFromSceneGraph();
        fireModified();
    }


    /**
     * With topologicalOrder, each state is placed after the states that have transitions into it.
     * Walks backwards from sinks through a reverse-transition map, then sweeps the rest. With A→B
     * and B a sink, the result is [A, B]. Without the flag, the backing list itself is returned.
     */
    public List<SceneLayerState> getStates(boolean topologicalOrder) {
        if (topologicalOrder) {
            List<SceneLayerState> result = new ArrayList<SceneLayerState>();

            Set<SceneLayerState> sinks = new HashSet<SceneLayerState>();
            // Maps each destination state to the states with a transition into it.
            MultiMap<SceneLayerState, SceneLayerState> reverseTransitions = new MultiHashMap<SceneLayerState, SceneLayerState>();
            for (SceneLayerState state : states) {
                if (! state.hasForwardTransitions()) {
                    sinks.add(state);
                }
                for (StateTransition stateTransition : state.getTransitions()) {
                    reverseTransitions.putLast(stateTransition.getDestinationState(), state);
                }
            }

            Set<SceneLayerState> visited = new HashSet<SceneLayerState>();
            for (SceneLayerState state : sinks) {
                addWithAllPrecedingStates(state, result, reverseTransitions, visited);
            }
            // States not reached backwards from any sink are still added here, so every state
            // appears in the result once.
            for (SceneLayerState state : states) {
                if (! visited.contains(state)) {
                    addWithAllPrecedingStates(state, result, reverseTransitions, visited);
                }
            }
            return result;
        }
        else {
            return states;
        }
    }

    public List<SceneLayerState> getStates() { return getStates(false); }

    public void addState(SceneLayerState stateFlag) {
        addState(stateFlag, true);
    }
    public void removeState(SceneLayerState stateFlag) {
        removeState(stateFlag, true);
    }


    /**
     * Falls back to the first state in stored order when the reference resolves to null, for
     * example when none was set.
     */
    public SceneLayerState getInitialState() {
        SceneLayerState result = initialState.resolve();
        if (result == null) {
            result = CollectionUtils.first(getStates());
        }
        return result;
    }


    public void setInitialState(SceneLayerState initialState) {
        this.initialState = new Reference<SceneLayerState>(this, initialState);
        fireModified();
    }


    /**
     * Needs a parent scene, and returns without change when that scene has no graph. The point is
     * set through setRefPoint, so an update also fires a modification.
     */
    public final void updateFromSceneGraph() {
        SceneGraph sceneGraph = getParentComponent().getSceneGraph();
        if (sceneGraph == null) {
            return;
        }

        PolyMesh3D refMesh = 
                sceneGraph.getMeshInGlobalCoords(refMeshID);
        if (refMesh != null) {
            Point3d refPoint = refMesh.getBoundingBox().getCenterPoint();
            setRefPoint(refPoint);
        }
    }


    @Override public Icon getIcon() {
        return refMeshID == null ? LOGICAL_ICON : ICON;
    }


    @Override public Scene getParentComponent() { return (Scene)super.getParentComponent(); }


    @Override public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
        if (type.equals(SceneLayerState.class)) {
            addState(new SceneLayerState(id), true);
        }
    }


    @Override public void addChildComponent(ProjectComponent child, int insertIndex) {
        if (child instanceof SceneLayerState) {
            addState((SceneLayerState)child, insertIndex, true);
        }
    }


    @Override public void removeChildComponent(ProjectComponent child) {
        if (child instanceof SceneLayerState) {
            removeState((SceneLayerState)child, true);
        }
    }


    /**
     * Depth-first, so predecessors are added before the state itself. Marking the state visited
     * before recursing makes a cycle end the recursion instead of looping.
     */
    private void addWithAllPrecedingStates(SceneLayerState state,
            List<SceneLayerState> result,
            MultiMap<SceneLayerState, SceneLayerState> reverseTransitions,
            Set<SceneLayerState> visited) {

        if (visited.contains(state) || result.contains(state)) {
            return;
        }

        visited.add(state);
        for (SceneLayerState precedingState : reverseTransitions.getAll(state)) {
            addWithAllPrecedingStates(precedingState, result, reverseTransitions, visited);
        }
        result.add(state);
    }


    /**
     * notify is false while decoding and true for edits.
     */
    private void addState(SceneLayerState stateFlag, boolean notify) {
        states.add(stateFlag);
        registerChild(stateFlag, notify);
    }


    private void addState(SceneLayerState state, int index, boolean notify) {
        // An index past the end, or -1 for a drop onto the layer itself, appends instead of
        // throwing.
        if (index < 0 || index >= states.size()) {
            states.add(state);
        }
        else {
            states.add(index, state);
        }
        registerChild(state, notify);
    }


    private void removeState(SceneLayerState stateFlag, boolean notify) {
        states.remove(stateFlag);
        removeChild(stateFlag, notify);
    }
}
