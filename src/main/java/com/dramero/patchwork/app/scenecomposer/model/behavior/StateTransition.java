/*
 * Models a transition from its owning state to a destination SceneLayerState. It holds an ordered
 * list of Predicate children, an Operator chosen from Predicate.Operator, an optional formula
 * string, and the flags unstackedOnly and bidirectional. A bidirectional transition is also
 * returned by its destination's getInverseTransitions and uses a different icon. Setters call
 * fireModified after assigning. The Transcoder writes the settings as attributes and the
 * predicates as ordered child elements, and rebuilds them without notifications.
 */
package com.dramero.patchwork.app.scenecomposer.model.behavior;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class StateTransition extends ProjectComponent {
    public static final Icon ICON = IconLoader.loadIcon("silk/bullet_go.png");
    public static final Icon BI_ICON = IconLoader.loadIcon("silk/arrow_refresh_small.png");

    public SceneLayerState getDestinationState() {
        // Returns null when no destination is set, because the constructor installs an empty
        // Reference.
        return destinationState.resolve();
    }

    public void setDestinationState(SceneLayerState destinationState) {
        this.destinationState = new Reference<SceneLayerState>(this, destinationState);
        fireModified();
    }

    public List<Predicate> getPredicates() {
        return predicates;
    }

    public boolean isUnstackedOnly() {
        return unstackedOnly;
    }

    /**
     * This flag is saved under the attribute key "onGridOnly".
     */
    public void setUnstackedOnly(boolean onGridOnly) {
        this.unstackedOnly = onGridOnly;
        fireModified();
    }

    public boolean isBidirectional() {
        return bidirectional;
    }

    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
        fireModified();
    }

    public Predicate.Operator getPredicateOperator() {
        return predicateOperator;
    }

    public void setPredicateOperator(Predicate.Operator predicateOperator) {
        this.predicateOperator = predicateOperator;
        fireModified();
    }

    public String getPredicateFormula() {
        return predicateFormula;
    }

    public void setPredicateFormula(String booleanFormula) {
        this.predicateFormula = booleanFormula;
        fireModified();
    }

    public StateTransition(String id) {
        super(id);
        destinationState = new Reference<SceneLayerState>();
        predicates = new ArrayList<Predicate>();

        registerChildType(Predicate.class, Predicate.ICON, true);
    }

    @Override
    public Icon getIcon() {
        // The icon is derived from bidirectional on each call, so it follows setBidirectional
        // without extra state.
        return isBidirectional() ? BI_ICON : ICON;
    }

    @Override
    public String getDisplayName(boolean htmlOK) {
        SceneLayerState dest = getDestinationState();
        // htmlOK is not used. The destination is printed through String.format, so its toString is
        // used. ALL adds no suffix; FORMULA quotes the formula, so a null formula shows as 'null'.
        // Example: FORMULA with "a & b" gives "to X (f = 'a & b')", where X is the destination's
        // toString.
        String result = String.format("to %s", dest == null ? "(none)" : dest);
        if (getPredicateOperator() == Predicate.Operator.ANY)
            result += " (match any)";
        else if (getPredicateOperator() == Predicate.Operator.FORMULA)
            result += String.format(" (f = '%s')", predicateFormula);
        return result;
    }

    @Override
    public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
        // The predicate is created with the requested id as given and is appended to the end.
        if (type.equals(Predicate.class)) {
            addPredicate(new Predicate(id), true);
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child, int insertIndex) {
        if (child instanceof Predicate) {
            // An index outside 0..size, including -1 for a drop onto the transition itself, appends.
            predicates.add(insertIndex >= 0 && insertIndex <= predicates.size() ? insertIndex : predicates.size(), (Predicate)child);
            // Registration happens after insertion, so the child is already in the list when it is
            // registered.
            registerChild(child, true);
        }
    }

    @Override
    public void removeChildComponent(ProjectComponent child) {
        if (child instanceof Predicate) {
            removePredicate((Predicate)child, true);
        }
    }

    /**
     * The notify flag is false only when called from decode.
     */
    private void addPredicate(Predicate predicate, boolean notify) {
        predicates.add(predicate);
        registerChild(predicate, notify);
    }

    private void removePredicate(Predicate predicate, boolean notify) {
        predicates.remove(predicate);
        removeChild(predicate, notify);
    }

    private Reference<SceneLayerState> destinationState;
    private boolean unstackedOnly;
    private boolean bidirectional;
    /**
     * New and decoded transitions use ALL with a null formula unless attributes override them.
     */
    private Predicate.Operator predicateOperator = Predicate.Operator.ALL;
    private String predicateFormula = null;
    private final List<Predicate> predicates;

    public static class Transcoder extends ProjectComponent.Transcoder<StateTransition> {
        private static final String ELEMENT_NAME = "StateTransition";
        private static final String ATTR_DEST = "destinationState";
        private static final String ATTR_UNSTACKED_ONLY = "onGridOnly";
        private static final String ATTR_BIDIRECTIONAL = "bidirectional";
        private static final String ATTR_PREDICATE_OPERATOR = "predicateOperator";
        private static final String ATTR_PREDICATE_FORMULA = "predicateFormula";
        private static final String FIELD_PREDICATES = "predicates";

        public Transcoder() {
            super(ELEMENT_NAME, StateTransition.class);
            setFieldTranscoder(FIELD_PREDICATES, new Predicate.Transcoder());
        }

        @Override
        protected StateTransition decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            StateTransition result = new StateTransition(id);
            // The destination attribute is read without a containsKey check. A missing key gives a
            // Reference built from null, so getDestinationState resolves to null.
            result.destinationState = new Reference<SceneLayerState>(result, attributes.get(ATTR_DEST));

            // Predicates are re-added in saved order without notifications.
            for (Object predicate : decodedChildren.getAll(FIELD_PREDICATES)) {
                result.addPredicate((Predicate)predicate, false);
            }

            if (attributes.containsKey(ATTR_UNSTACKED_ONLY)) result.unstackedOnly = Boolean.valueOf(attributes.get(ATTR_UNSTACKED_ONLY));
            if (attributes.containsKey(ATTR_BIDIRECTIONAL)) result.bidirectional = Boolean.valueOf(attributes.get(ATTR_BIDIRECTIONAL));
            // Missing flags stay false and a missing operator stays ALL. An unknown operator name
            // makes valueOf throw IllegalArgumentException.
            if (attributes.containsKey(ATTR_PREDICATE_OPERATOR)) result.predicateOperator = Predicate.Operator.valueOf(attributes.get(ATTR_PREDICATE_OPERATOR));
            result.predicateFormula = attributes.get(ATTR_PREDICATE_FORMULA);
            return result;
        }

        @Override
        protected void getAttributes(StateTransition object, Map<String, String> destination) {
            super.getAttributes(object, destination);
            destination.put(ATTR_DEST, object.destinationState.encode());
            destination.put(ATTR_UNSTACKED_ONLY, Boolean.toString(object.unstackedOnly));
            destination.put(ATTR_BIDIRECTIONAL, Boolean.toString(object.bidirectional));
            destination.put(ATTR_PREDICATE_OPERATOR, object.predicateOperator.name());
            // A null formula is left out, and decode's plain get then restores it as null.
            if (object.predicateFormula != null)
                destination.put(ATTR_PREDICATE_FORMULA, object.predicateFormula);
        }

        @Override
        protected void getChildren(StateTransition object, MultiMap<String, Object> destination) {
            for (Predicate predicate : object.getPredicates()) {
                destination.putLast(FIELD_PREDICATES, predicate);
            }
        }
    }
}
