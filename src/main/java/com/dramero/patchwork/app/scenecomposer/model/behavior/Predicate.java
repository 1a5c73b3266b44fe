/*
 * Models one condition about a subject component: whether it holds or is negated, which card
 * status it needs, optional grid coordinates and a mouse-over flag. The subject is stored as a
 * Reference that is resolved on each read. If it resolves to null, the result of
 * getAncestorByType(Card.class) is used instead. Every setter calls fireModified after assigning.
 * getDisplayName turns the fields into a one-line summary, in plain text or HTML, whose wording
 * depends on the subject's runtime type. The nested Transcoder writes the fields as string
 * attributes, and its decode keeps constructor defaults for any attribute that is missing.
 */
package com.dramero.patchwork.app.scenecomposer.model.behavior;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;

import java.util.Map;

import javax.swing.Icon;

public class Predicate extends ProjectComponent {
    /**
     * toString returns a display label, but the Transcoders persist name() and read it back with
     * valueOf, so a label can change without affecting saved files.
     */
    public static enum Operator {
        ANY {
            @Override
            public String toString() { return "Match Any"; }
        }, ALL {
            @Override
            public String toString() { return "Match All"; }
        }, FORMULA {
            @Override
            public String toString() { return "Use Formula"; }
        }
    }

    /**
     * getDisplayName adds a suffix only for ON_GRID and AT_COORDS. AT_COORDS is the only status
     * that reads requiredCoords.
     */
    public static enum CardStatus {
        NONE {
            @Override
            public String toString() { return "None"; }
        }, IN_PLAY {
            @Override
            public String toString() { return "In Play"; }
        }, ON_GRID {
            @Override
            public String toString() { return "On Grid"; }
        }, AT_COORDS {
            @Override
            public String toString() { return "At Coords:"; }
        }
    }

    public static final Icon ICON = IconLoader.loadIcon("silk/contrast.png");
    public static final String DEFAULT_ID = "predicate";

    public boolean isNegated() { return negated; }

    public void setNegated(boolean negated) {
        this.negated = negated;
        fireModified();
    }

    /**
     * The constructor installs an empty Reference, so an unset subject falls through to the Card
     * ancestor. The result can still be null when there is no such ancestor, and getDisplayName
     * then returns "auto".
     */
    public ProjectComponent getPredicateSubject() {
        ProjectComponent subject = predicateSubject.resolve();
        if (subject == null) return getAncestorByType(Card.class);
        return subject;
    }

    public void setPredicateSubject(ProjectComponent subject) {
        // A new Reference owned by this predicate replaces the old one rather than changing it in
        // place.
        this.predicateSubject = new Reference<ProjectComponent>(this, subject);
        fireModified();
    }

    public CardStatus getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(CardStatus cardStatus) {
        this.cardStatus = cardStatus;
        fireModified();
    }

    public GridCoords getRequiredCoords() {
        // Unset coordinates read as (0, 0), but the field stays null, so the Transcoder can still
        // leave the attribute out.
        if (requiredCoords == null) return new GridCoords(0, 0);
        return requiredCoords;
    }

    public void setRequiredCoords(GridCoords requiredCoords) {
        this.requiredCoords = requiredCoords;
        fireModified();
    }

    public boolean isMouseOverOnly() {
        return mouseOverOnly;
    }

    public void setMouseOverOnly(boolean mouseOverOnly) {
        this.mouseOverOnly = mouseOverOnly;
        fireModified();
    }

    public Predicate(String id) {
        super(id);
        this.predicateSubject = new Reference<ProjectComponent>();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public String getDisplayName(boolean htmlOK) {
        ProjectComponent subject = getPredicateSubject();
        String result;

        // The ID is shown as a prefix only when it differs from DEFAULT_ID; in HTML mode it is
        // bold.
        if (!getID().equals(DEFAULT_ID))
            result = String.format(htmlOK ? "<b>%s: </b>" : "%s: ", getID());
        else
            result = "";

        // This early return drops the ID prefix, the suffixes and the html wrapper.
        if (subject == null) return "auto";

        String verb = negated ? "is not" : "is";
        String subjectString = subject.getID();
        // foreign is true when the subject's Card ancestor differs from this predicate's own. It
        // only changes the colour in HTML mode.
        boolean foreign = !CompareUtilities.equals(getAncestorByType(Card.class), subject.getAncestorByType(Card.class));
        // "true" has no placeholders, and String.format ignores extra arguments, so a subject of
        // any unlisted type renders as the fixed word "true" whether or not the predicate is
        // negated.
        String format = "true";

        // A Card subject is always treated as foreign. For example, a negated predicate on card
        // "door" renders in plain mode as "Card door is not in play".
        if (subject instanceof Card) {
            foreign = true;
            format = "Card %s %s in play";
        }
        else if (subject instanceof SceneLocation) {
            subjectString = subject.getIDPath(1, ".");
            // The positional specifiers put the verb before the subject, for example "Location is
            // hall" where hall is the dotted path from getIDPath(1, ".").
            format = "Location %2$s %1$s";
        }
        else if (subject instanceof SceneLayerState) {
            subjectString = subject.getIDPath(2, ".");
            format = "State %s %s active";
        }
        else if (subject instanceof CardLink) {
            subjectString = subject.getIDPath(2, ".");
            format = "Link %s %s active";
        }
        else if (subject instanceof LocationTransition) {
            subjectString = subject.getIDPath(2, ".");
            format = "Transition %s %s active";
        }

        // Italics go inside the colour tag, so a foreign subject ends up coloured and italic.
        if (htmlOK) {
            subjectString = "<i>" + subjectString + "</i>";
            if (foreign) subjectString = "<font color=#BB7700>" + subjectString + "</font>";
        }

        result += String.format(format, subjectString, verb);

        if (cardStatus == CardStatus.ON_GRID) result += " (on grid)";
        else if (cardStatus == CardStatus.AT_COORDS) {
            // getRequiredCoords is used here, so AT_COORDS with no coordinates set prints "(row =
            // 0, col = 0)".
            GridCoords coords = getRequiredCoords();
            result += String.format(" (row = %d, col = %d)", coords.getRow(), coords.getCol());
        }

        if (mouseOverOnly) result += " (m)";

        if (htmlOK) result = "<html>" + result + "</html>";
        return result;
    }

    private boolean negated;
    private Reference<ProjectComponent> predicateSubject;
    /**
     * New and decoded predicates start as IN_PLAY unless a cardStatus attribute overrides this.
     */
    private CardStatus cardStatus = CardStatus.IN_PLAY;
    private GridCoords requiredCoords;
    private boolean mouseOverOnly;

    public static class Transcoder extends ProjectComponent.Transcoder<Predicate> {
        private static final String ELEMENT_NAME = "Predicate";
        private static final String ATTR_NEGATED = "negated";
        private static final String ATTR_MOUSE_OVER_ONLY = "mouseOverOnly";
        private static final String ATTR_SUBJECT = "subject";
        private static final String ATTR_CARD_STATUS = "cardStatus";
        private static final String ATTR_COORDS = "requiredCoords";

        public Transcoder() {
            super(ELEMENT_NAME, Predicate.class);
        }

        @Override
        protected void getAttributes(Predicate object, Map<String, String> destination) {
            super.getAttributes(object, destination);

            destination.put(ATTR_NEGATED, Boolean.toString(object.isNegated()));
            destination.put(ATTR_MOUSE_OVER_ONLY, Boolean.toString(object.mouseOverOnly));
            destination.put(ATTR_SUBJECT, object.predicateSubject.encode());
            destination.put(ATTR_CARD_STATUS, object.cardStatus.name());
            // The coordinates attribute is written only when set. This keeps "unset" distinct from
            // an explicit (0, 0) across a save and load.
            if (object.requiredCoords != null) destination.put(ATTR_COORDS, object.requiredCoords.encode());
        }

        @Override
        protected final Predicate decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            // decode assigns fields directly instead of calling the setters, so loading fires no
            // modification events.
            Predicate result = new Predicate(id);
            if (attributes.containsKey(ATTR_NEGATED)) result.negated = Boolean.valueOf(attributes.get(ATTR_NEGATED));
            if (attributes.containsKey(ATTR_MOUSE_OVER_ONLY)) result.mouseOverOnly = Boolean.valueOf(attributes.get(ATTR_MOUSE_OVER_ONLY));
            // The subject attribute is read without a containsKey check, so a missing key hands
            // null to the Reference constructor.
            result.predicateSubject = new Reference<ProjectComponent>(result, attributes.get(ATTR_SUBJECT));
            // An unknown status name makes valueOf throw IllegalArgumentException, and decoding
            // this predicate fails.
            if (attributes.containsKey(ATTR_CARD_STATUS)) result.cardStatus = CardStatus.valueOf(attributes.get(ATTR_CARD_STATUS));
            if (attributes.containsKey(ATTR_COORDS)) result.requiredCoords = new GridCoords(attributes.get(ATTR_COORDS));
            return result;
        }
    }
}
