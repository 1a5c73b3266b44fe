package com.dramero.patchwork.app.scenecomposer.model.behavior;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.ReferenceList;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * <p>Declares an area on the originating card that will lead to an equivalent hotspot on another
 * card.</p>
 * <p>
 * Each {@code CardLink} essentially defines a conditional branch using a flow-chart-like control
 * statement. For example, a card link may have the following properties (field values replaced for
 * clarity):</p>
 * <ul>
 * <li>isOriginator: true</li>
 * <li>attachedStates: State1</li>
 * <li>predicateOperator: ANY</li>
 * <li>predicates: State2, State3</li>
 * </ul>
 * <p>
 * This {@code CardLink} would be active if current state of the card layer is State1 and the current
 * state of the scene layer is either State2 or State3. When the user clicks on the hotspot
 * corresponding to - and the conditions set by - this {@code CardLink} object, the destination card
 * will be displayed. If there are other {@code CardLinks} displayed as hotspots on the destination
 * card with "attached states", "originating" flags and "predicates" set that are consistent with the
 * current state of the project, these will be rendered as well.</p>
 * For example, if the active states are originally:
 * <pre>
 * {Card => Undisturbed, Scene => Lights off}
 * </pre>
 * and the active links consists of the following:
 * <ul>
 * <li>Link1 (isOriginator: true, attachedStates: Undisturbed, predicateOperator: ALL, predicates:
 * Lights off) =&gt; Card 2</li>
 * <li>Link2 (isOriginator: false, attachedStates: Disturbed, predicateOperator: ANY, predicates:
 * Lights off, Lights on) =&gt; Card 3</li>
 * <li>Link3 (isOriginator: true, attachedStates: Disturbed, predicateOperator: ALL, predicates:
 * Lights off) =&gt; Card 2</li>
 * </ul>
 * then these actions can be expected:
 * <pre>
 * Before:  {Card => Undisturbed, Scene => Lights off}
 *
 * User clicks on hotspot corresponding to Link1
 *
 * After:   {Card => Disturbed, Scene => Lights off}
 *
 * User clicks on hotspot corresponding to appropriate Link2
 *
 * After:   {Card => Undisturbed, Scene => Lights on}
 *
 * User clicks on hotspot corresponding to appropriate Link 3
 *
 * After:  {Card => Disturbed, Scene => Lights off}</pre>
 *
 * @see Predicate
 */
public class CardLink extends ProjectComponent {

    /**
     * Icon used for "Link" objects
     */
    public static final Icon ICON = IconLoader.loadIcon("silk/picture_link.png");

    /**
     * Parser and serialiser for {@code CardLink} objects.
     *
     * @see ProjectComponent.Transcoder
     */
    public static class Transcoder extends ProjectComponent.Transcoder<CardLink> {

        private static final String ELEMENT_NAME = "CardLink";
        private static final String ATTR_OTHER_CARD = "otherCard";
        private static final String ATTR_DIRECTION = "direction";
        private static final String ATTR_IS_ORIGINATOR = "isOriginator";
        private static final String ATTR_ATTACHED_STATES = "attachedStates";
        private static final String ATTR_PREDICATE_OPERATOR = "predicateOperator";
        private static final String ATTR_PREDICATE_FORMULA = "predicateFormula";
        private static final String FIELD_PREDICATES = "predicates";

        public Transcoder() {
            super(ELEMENT_NAME, CardLink.class);
            setFieldTranscoder(FIELD_PREDICATES, new Predicate.Transcoder());
        }

        @Override
        protected CardLink decode(String id, Map<String, String> attributes,
                MultiMap<String, Object> decodedChildren) {
            // Absent attributes keep the constructor defaults (direction UNDER, not originating,
            // operator ALL, no formula).
            CardLink result = new CardLink(id);
            // A missing otherCard attribute still yields a Reference built from null rather than
            // leaving the field unset.
            result.otherCard = new Reference<Card>(result, attributes.get(ATTR_OTHER_CARD));
            if (attributes.containsKey(ATTR_DIRECTION)) {
                // valueOf throws IllegalArgumentException when the stored name matches no
                // GridDirection constant, so one bad value fails the whole decode.
                result.direction = GridDirection.valueOf(attributes.get(ATTR_DIRECTION));
            }
            if (attributes.containsKey(ATTR_IS_ORIGINATOR)) {
                result.isOriginator = Boolean.valueOf(attributes.get(ATTR_IS_ORIGINATOR));
            }
            result.attachedStates = new ReferenceList<SceneLayerState>(result,
                    attributes.get(ATTR_ATTACHED_STATES));
            if (attributes.containsKey(ATTR_PREDICATE_OPERATOR)) {
                // As with direction, an unknown operator name throws instead of falling back to
                // ALL.
                result.predicateOperator = Predicate.Operator.valueOf(attributes.get(ATTR_PREDICATE_OPERATOR));
            }
            // Stays null when the attribute is absent, which getAttributes honours by writing no
            // attribute.
            result.predicateFormula = attributes.get(ATTR_PREDICATE_FORMULA);
            for (Object predicate : decodedChildren.getAll(FIELD_PREDICATES)) {
                // Passing false registers each decoded predicate without firing notifications
                // during load.
                result.addPredicate((Predicate) predicate, false);
            }
            return result;
        }

        @Override
        protected void getAttributes(CardLink object, Map<String, String> destination) {
            super.getAttributes(object, destination);
            // Every attribute except the formula is always written, so a decode of this output
            // never falls back to defaults.
            destination.put(ATTR_OTHER_CARD, object.otherCard.encode());
            destination.put(ATTR_DIRECTION, object.direction.name());
            destination.put(ATTR_IS_ORIGINATOR, Boolean.toString(object.isOriginator));
            destination.put(ATTR_ATTACHED_STATES, object.attachedStates.encode());
            destination.put(ATTR_PREDICATE_OPERATOR, object.predicateOperator.name());
            // The formula is the only optional attribute; null is kept by leaving the key out
            // entirely.
            if (object.predicateFormula != null) {
                destination.put(ATTR_PREDICATE_FORMULA, object.predicateFormula);
            }
        }

        @Override
        protected void getChildren(CardLink object, MultiMap<String, Object> destination) {
            // Predicates are written in list order, and decode adds them back in the same order,
            // so their order survives a round trip.
            for (Predicate predicate : object.getPredicates()) {
                destination.putLast(FIELD_PREDICATES, predicate);
            }
        }
    }

    /**
     * Constructs a new {@code CardLink} object with default settings.
     *
     * @param id the identifier of this object, assigned automatically and used for serialising
     * component paths
     */
    public CardLink(String id) {
        super(id);
        otherCard = new Reference<Card>();
        attachedStates = new ReferenceList<SceneLayerState>();
        predicates = new ArrayList<Predicate>();
        // The trailing true in this registration is passed for Predicate children, which
        // addChildComponent creates on request.
        registerChildType(Predicate.class, Predicate.ICON, true);
    }

    /**
     * Returns the destination card.
     *
     * @return the destination card
     * @see #setOtherCard(com.dramero.patchwork.app.scenecomposer.model.Card)
     */
    public Card getOtherCard() {
        return otherCard.resolve();
    }

    /**
     * Sets the destination card.
     *
     * @param otherCard the destination card
     * @see #getOtherCard()
     */
    public void setOtherCard(Card otherCard) {
        // A fresh Reference owned by this link replaces the old one rather than retargeting it.
        this.otherCard = new Reference<Card>(this, otherCard);
        fireModified();
    }

    /**
     * Returns the hotspot direction.
     *
     * @return the hotspot direction.
     * @see #setDirection(GridDirection)
     */
    public GridDirection getDirection() {
        return direction;
    }

    /**
     * Sets the hotspot direction.
     *
     * @param direction the hotspot direction
     * @see #getDirection()
     */
    public void setDirection(GridDirection direction) {
        // Only checked when assertions are enabled; without them a null direction is stored and
        // later breaks name() during encoding.
        assert direction != null : "Null direction not allowed";
        this.direction = direction;
        fireModified();
    }

    /**
     * Returns the originator flag of this {@code CardLink}; same result as {@link #isOriginating()}.
     *
     * @return the originator flag
     * @see #setOriginator(boolean)
     * @see #isOriginating()
     */
    public boolean isAbsorbant() {
        // Returns the same flag as isOriginating, not its negation, despite the name.
        return isOriginator;
    }

    /**
     * Returns whether this {@code CardLink} is originating.
     *
     * @return true if this {@code CardLink} is originating
     * @see #setOriginator(boolean)
     * @see #isAbsorbant()
     */
    public boolean isOriginating() {
        return isOriginator;
    }

    /**
     * Sets whether this {@code CardLink} is originating. An originating link imposes a state change
     * on the owning card; an absorbant link leaves the state of the owning card untouched.
     *
     * @param isOriginator true to set this {@code CardLink} as originating, false as absorbant.
     * @see #isOriginating()
     * @see #isAbsorbant()
     */
    public void setOriginator(boolean isOriginator) {
        this.isOriginator = isOriginator;
        fireModified();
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
     * Returns whether this {@code CardLink} is active for a given scene state, that is whether its
     * list of attached states is empty or contains any of the current scene layer states.
     *
     * @param currentStates map associating each scene layer with the current scene layer state
     *
     * @return true if this {@code CardLink} is active
     */
    public boolean isActiveForState(Map<SceneLayer, SceneLayerState> currentStates) {
        // This local shadows the field and holds the resolved states, not the ReferenceList.
        List<SceneLayerState> attachedStates = getAttachedStates();
        // No attached states means the link applies in every scene state.
        if (attachedStates.isEmpty()) {
            return true;
        }
        for (SceneLayerState state : attachedStates) {
            // Identity comparison: a state matches only if it is the exact object currently
            // selected for its parent layer. For example, attached [Disturbed] with {Card layer =>
            // Disturbed} is active; an equal but distinct instance is not.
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
        // Mutates the resolved list in place; this only reaches the stored states if resolve
        // returns the backing list.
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
     * Returns the list of predicates.
     *
     * @return the list of predicates
     * @see #getPredicateOperator()
     */
    public List<Predicate> getPredicates() {
        return predicates;
    }

    /**
     * Returns the operator used to combine the conditions represented by the list of predicates.
     *
     * @return the operator used to combine predicate conditions
     * @see #setPredicateOperator(Predicate.Operator)
     * @see #getPredicates()
     */
    public Predicate.Operator getPredicateOperator() {
        return predicateOperator;
    }

    /**
     * Sets the operator used to combine the conditions represented by the list of predicates.
     *
     * @param predicateOperator the new predicate operator
     * @see #getPredicateOperator()
     * @see #getPredicates()
     */
    public void setPredicateOperator(Predicate.Operator predicateOperator) {
        this.predicateOperator = predicateOperator;
        fireModified();
    }

    /**
     * Returns the custom formula for combining the conditions represented by the list of predicates.
     *
     * @return the custom formula
     * @see #setPredicateFormula(String)
     * @see #getPredicates()
     * @see #getPredicateOperator()
     * @see Predicate
     */
    public String getPredicateFormula() {
        return predicateFormula;
    }

    /**
     * Sets the custom formula for combining the conditions represented by the list of predicates.
     * 
     * @param booleanFormula the formula
     * @see #getPredicateFormula()
     * @see #getPredicates()
     * @see #getPredicateOperator()
     * @see Predicate
     */
    public void setPredicateFormula(String booleanFormula) {
        this.predicateFormula = booleanFormula;
        fireModified();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
        // Requests for any other child type are ignored.
        if (type.equals(Predicate.class)) {
            // true here, unlike during decode, so editor-driven additions fire notifications.
            addPredicate(new Predicate(id), true);
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child, int insertIndex) {
        if (child instanceof Predicate) {
            Predicate predicate = (Predicate) child;
            // An index outside 0..size, including -1 for a drop onto the link itself, appends.
            predicates.add(insertIndex >= 0 && insertIndex <= predicates.size() ? insertIndex : predicates.size(), predicate);
            registerChild(predicate, true);
        }
    }

    @Override
    public void removeChildComponent(ProjectComponent child) {
        // Children that are not predicates are ignored.
        if (child instanceof Predicate) {
            removePredicate((Predicate) child, true);
        }
    }

    private void addPredicate(Predicate predicate, boolean notify) {
        // The list is updated before registration so listeners notified by registerChild already
        // see the predicate.
        predicates.add(predicate);
        registerChild(predicate, notify);
    }

    private void removePredicate(Predicate predicate, boolean notify) {
        predicates.remove(predicate);
        removeChild(predicate, notify);
    }
    private Reference<Card> otherCard;
    private GridDirection direction = GridDirection.UNDER;
    private boolean isOriginator;
    private ReferenceList<SceneLayerState> attachedStates;
    /**
     * Final because the transcoder and child handling mutate this one list; getPredicates returns
     * it directly, not a copy.
     */
    private final List<Predicate> predicates;
    private Predicate.Operator predicateOperator = Predicate.Operator.ALL;
    private String predicateFormula = null;
}
