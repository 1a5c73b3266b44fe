/*
 * Represents one state within a SceneLayer, holding an ordered list of StateTransition children
 * and a Reference to a SoundSequence. Child add and remove requests from the component tree go
 * through private helpers. Each helper updates the transitions list and then registers or removes
 * the child, so the two stay in step. getInverseTransitions scans the sibling states of the parent
 * layer for bidirectional transitions that end here. The Transcoder stores transitions as child
 * elements and the sound as an attribute, and rebuilds the state without notifications.
 */
package com.dramero.patchwork.app.scenecomposer.model.behavior;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class SceneLayerState extends ProjectComponent {
    public static final Icon ICON = IconLoader.loadIcon("silk/flag_blue.png");

    /**
     * The list keeps insertion order, and getTransitions returns this list itself rather than a
     * copy.
     */
    private final List<StateTransition> transitions = new ArrayList<StateTransition>();
    private Reference<SoundSequence> soundSequence = new Reference<SoundSequence>();

    public SoundSequence getSoundSequence() { return soundSequence.resolve(); }

    public void setSoundSequence(SoundSequence soundClip) {
        this.soundSequence = new Reference<SoundSequence>(this, soundClip);
        fireModified();
    }

    public List<StateTransition> getTransitions() {
        return transitions;
    }

    /**
     * Only other states of the parent layer are checked, so a bidirectional transition from this
     * state back to itself is not included. Example: if state A has a bidirectional transition to
     * B, then B's result is [that transition] and A's result is empty. The cast in
     * getParentComponent requires the parent to be a SceneLayer.
     */
    public List<StateTransition> getInverseTransitions() {
        List<StateTransition> result = new ArrayList<StateTransition>();

        for (SceneLayerState state : getParentComponent().getStates()) {
            if (state == this) continue;
            for (StateTransition transition : state.getTransitions()) {
                if (transition.isBidirectional() && equals(transition.getDestinationState())) {
                    result.add(transition);
                }
            }
        }

        return result;
    }

    /**
     * A transition whose destination resolves to null does not count, and an empty list gives
     * false.
     */
    public boolean hasForwardTransitions() {
        for (StateTransition transition : getTransitions()) {
            if (transition.getDestinationState() != null) return true;
        }
        return false;
    }

    public SceneLayerState(String id) {
        super(id);
        registerChildType(StateTransition.class, StateTransition.ICON, true);
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public SceneLayer getParentComponent() {
        return (SceneLayer)super.getParentComponent();
    }

    @Override
    public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
        // Only StateTransition is handled, and the requested id goes through newUniqueChildID
        // first. Requests for any other type are ignored.
        if (type.equals(StateTransition.class)) {
            addTransition(new StateTransition(newUniqueChildID(id)), true);
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child, int insertIndex) {
        // insertIndex is not used here: a transition dropped in is always appended to the end.
        if (child instanceof StateTransition) {
            addTransition((StateTransition)child, true);
        }
    }

    @Override
    public void removeChildComponent(ProjectComponent child) {
        if (child instanceof StateTransition) {
            removeTransition((StateTransition)child, true);
        }
    }

    /**
     * The list is updated before registerChild runs. notify is false only on the decode path.
     */
    private void addTransition(StateTransition transition, boolean notify) {
        transitions.add(transition);
        registerChild(transition, notify);
    }

    private void removeTransition(StateTransition transition, boolean notify) {
        transitions.remove(transition);
        removeChild(transition, notify);
    }

    public static class Transcoder extends ProjectComponent.Transcoder<SceneLayerState> {
        private static final String ELEMENT_NAME = "StateFlag";
        private static final String FIELD_TRANSITIONS = "transitions";
        private static final String ATTR_AUDIO_SEQUENCE = "soundSequence";

        public Transcoder() {
            super(ELEMENT_NAME, SceneLayerState.class);
            setFieldTranscoder(FIELD_TRANSITIONS, new StateTransition.Transcoder());
        }

        @Override
        protected SceneLayerState decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            // Transitions are restored in saved order without notifications. The sound attribute
            // is read even when absent, which gives a Reference built from null.
            SceneLayerState result = new SceneLayerState(id);

            for (Object transition : decodedChildren.getAll(FIELD_TRANSITIONS)) {
                result.addTransition((StateTransition)transition, false);
            }

            result.soundSequence = new Reference<SoundSequence>(result, attributes.get(ATTR_AUDIO_SEQUENCE));
            return result;
        }

        @Override
        protected void getAttributes(SceneLayerState object, Map<String, String> destination) {
            super.getAttributes(object, destination);

            destination.put(ATTR_AUDIO_SEQUENCE, object.soundSequence.encode());
        }

        @Override
        protected void getChildren(SceneLayerState object, MultiMap<String, Object> destination) {
            // putLast keeps the list order, so a save and load round trip preserves the order of
            // transitions.
            for (StateTransition transition : object.getTransitions()) {
                destination.putLast(FIELD_TRANSITIONS, transition);
            }
        }
    }
}
