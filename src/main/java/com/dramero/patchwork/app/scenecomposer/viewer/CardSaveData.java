/*
 * Captures a card viewer's placement as GUID strings and converts that record to and from XML
 * through the nested Transcoder. The stored values are the card, its scene location, its grid
 * coordinates, the cards captured under and over it, a layer-to-state map and whether it is in
 * play. The public constructor reads a live CardViewer and GridViewerPanel, while decode rebuilds
 * an instance through the private constructor. Turning stored GUIDs back into model objects needs
 * a project given through setProject first; until then the resolving getters return null, false or
 * an empty map.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.StringMap;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.SimpleTranscoder;
import com.dramero.patchwork.util.xml.StringMapTranscoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CardSaveData
{
    /**
     * Writes scalar values as attributes and the layer-state map as a child element handled by a
     * StringMapTranscoder. Decode reads them back under the same keys, so renaming a key constant
     * breaks reading of records saved before.
     */
    public static class Transcoder extends SimpleTranscoder<CardSaveData>
    {
        protected Transcoder()
        {
            super(ELEM_NAME, CardSaveData.class);
            setFieldTranscoder(FIELD_STATE_GUID_MAP, new StringMapTranscoder(StringMap.class.getSimpleName()));
        }

        @Override
        protected void getAttributes(CardSaveData object, Map<String, String> attributesDestination)
        {
            attributesDestination.put(ATTR_CARD_GUID, object.cardGUID);
            attributesDestination.put(ATTR_LOCATION_GUID, object.sceneLocationGUID);
            // The in-play flag goes out as an attribute under FIELD_IS_IN_PLAY; decode reads the
            // same key and falls back to false when it is absent.
            attributesDestination.put(FIELD_IS_IN_PLAY, Boolean.toString(object.isInPlay));

            // Grid coordinates can be null; then no attribute is written and decode leaves them
            // null.
            if(object.gridCoords != null)
                attributesDestination.put(ATTR_GRID_COORDS, object.gridCoords.encode());

            // Empty GUID lists are omitted, and non-empty ones are joined with "|", so GUIDs a and
            // b become "a|b".
            if(!object.underCardGUIDs.isEmpty())
                attributesDestination.put(ATTR_UNDER_CARD_GUIDS, StringUtils.toDelimitedList(object.underCardGUIDs, "|"));
            if(!object.overCardGUIDs.isEmpty())
                attributesDestination.put(ATTR_OVER_CARD_GUIDS, StringUtils.toDelimitedList(object.overCardGUIDs, "|"));
        }

        @Override
        protected void getChildren(CardSaveData object, MultiMap<String, Object> childrenDestination)
        {
            childrenDestination.putLast(FIELD_STATE_GUID_MAP, object.stateGUIDMap);
        }

        @Override
        protected CardSaveData decode(Map<String, String> strAttrs, MultiMap<String, Object> decodedChildren)
        {
            StringMap stateGUIDMap = (StringMap)decodedChildren.getFirst(FIELD_STATE_GUID_MAP);

            String cardGUID = strAttrs.get(ATTR_CARD_GUID);
            String locationGUID = strAttrs.get(ATTR_LOCATION_GUID);
            GridCoords gridCoords = null;
            if(strAttrs.containsKey(ATTR_GRID_COORDS))
                gridCoords = new GridCoords(strAttrs.get(ATTR_GRID_COORDS));

            // A missing attribute yields Collections.emptyList(), which is immutable, so nothing
            // can be added to the list of a decoded record that had no under or over cards.
            List<String> underCardGUIDs = Collections.<String>emptyList();
            if(strAttrs.containsKey(ATTR_UNDER_CARD_GUIDS))
                underCardGUIDs = StringUtils.split(strAttrs.get(ATTR_UNDER_CARD_GUIDS), "\\|", false, new ArrayList<String>());
            List<String> overCardGUIDs = Collections.<String>emptyList();
            if(strAttrs.containsKey(ATTR_OVER_CARD_GUIDS))
                overCardGUIDs = StringUtils.split(strAttrs.get(ATTR_OVER_CARD_GUIDS), "\\|", false, new ArrayList<String>());

            boolean isInPlay = false;
            if(strAttrs.containsKey(FIELD_IS_IN_PLAY))
                isInPlay = Boolean.valueOf(strAttrs.get(FIELD_IS_IN_PLAY));

            CardSaveData result = new CardSaveData(cardGUID, stateGUIDMap, locationGUID,
                    gridCoords, underCardGUIDs, overCardGUIDs, isInPlay);
            return result;
        }

        private static final String ELEM_NAME = "CardSaveData";

        private static final String ATTR_CARD_GUID = "cardGUID";
        private static final String ATTR_LOCATION_GUID = "locationGUID";
        private static final String ATTR_GRID_COORDS = "gridCoords";
        private static final String ATTR_UNDER_CARD_GUIDS = "underCardGUIDs";
        private static final String ATTR_OVER_CARD_GUIDS = "overCardGUIDs";

        private static final String FIELD_STATE_GUID_MAP = "stateGUIDMap";
        private static final String FIELD_IS_IN_PLAY = "isInPlay";
    }

    /**
     * Reads the viewer's state once, at construction; later changes to the viewer do not reach
     * this record. The project stays null, so the resolving getters return nothing until
     * setProject is called.
     */
    public CardSaveData(GridViewerPanel gridViewer, CardViewer cardViewer)
    {
        cardGUID = cardViewer.getCard().getGUID();
        stateGUIDMap = new StringMap();

        Map<SceneLayer, SceneLayerState> layerStates = cardViewer.getCurrentStates();
        for(Map.Entry<SceneLayer, SceneLayerState> entry: layerStates.entrySet())
        {
            SceneLayer layer = entry.getKey();
            SceneLayerState state = entry.getValue();
            // Layers with no current state are left out, so after a save and load getLayerStates
            // has no entry for them.
            if(state == null)
                continue;
            stateGUIDMap.put(layer.getGUID(), state.getGUID());
        }

        SceneLocation location = cardViewer.getCurrentLocation();
        sceneLocationGUID = location == null ? null : location.getGUID();
        gridCoords = gridViewer.getCoords(cardViewer.getCard());

        // The GUIDs keep the order in which the viewer returns its captured cards, and equals
        // compares them in that order.
        underCardGUIDs = new ArrayList<String>();
        for(CardViewer underCardViewer: cardViewer.getUnderCapturedCards())
        {
            underCardGUIDs.add(underCardViewer.getCard().getGUID());
        }
        overCardGUIDs = new ArrayList<String>();
        for(CardViewer overCardViewer: cardViewer.getOverCapturedCards())
        {
            overCardGUIDs.add(overCardViewer.getCard().getGUID());
        }

        isInPlay = cardViewer.isInPlay();
    }

    /**
     * True only when a project is set and it resolves the card GUID to a non-null object.
     */
    public boolean isValid()
    {
        if(project == null)
            return false;
        return project.resolveGUID(cardGUID) != null;
    }

    public Card getCard()
    {
        if(project == null)
            return null;
        return (Card)project.resolveGUID(cardGUID);
    }

    public SceneLocation getSceneLocation()
    {
        if(project == null)
            return null;
        return (SceneLocation)project.resolveGUID(sceneLocationGUID);
    }

    /**
     * Each stored GUID is resolved in order, and a GUID the project cannot resolve leaves a null
     * entry in the list. Returns null, not an empty list, when no project is set.
     */
    public List<Card> getUnderCards()
    {
        if(project == null)
            return null;
        List<Card> result = new ArrayList<Card>();
        for(String cardGUID: underCardGUIDs)
        {
            result.add((Card)project.resolveGUID(cardGUID));
        }
        return result;
    }

    public List<Card> getOverCards()
    {
        if(project == null)
            return null;
        List<Card> result = new ArrayList<Card>();
        for(String cardGUID: overCardGUIDs)
        {
            result.add((Card)project.resolveGUID(cardGUID));
        }
        return result;
    }

    public boolean isInPlay()
    {
        return isInPlay;
    }

    public GridCoords getGridCoords()
    {
        return gridCoords;
    }

    /**
     * Builds a new map on every call, which is empty when no project is set. A GUID the project
     * cannot resolve gives a null key or value.
     */
    public Map<SceneLayer, SceneLayerState> getLayerStates()
    {
        Map<SceneLayer, SceneLayerState> result = new HashMap<SceneLayer, SceneLayerState>();
        if(project != null)
        {
            for(Map.Entry<String, String> entry : stateGUIDMap.entrySet())
            {
                SceneLayer cardlayer = (SceneLayer) project.resolveGUID(entry.getKey());
                SceneLayerState state = (SceneLayerState) project.resolveGUID(entry.getValue());
                result.put(cardlayer, state);
            }
        }
        return result;
    }

    /**
     * Must be called before any resolving getter can return model objects.
     */
    protected void setProject(PatchworkProject project)
    {
        this.project = project;
    }

    private CardSaveData(String cardGUID, StringMap stateGUIDMap, String sceneLocationGUID,
                        GridCoords gridCoords, List<String> underCardGUIDs, List<String> overCardGUIDs, boolean isInPlay)
    {
        this.cardGUID = cardGUID;
        this.stateGUIDMap = stateGUIDMap;
        this.sceneLocationGUID = sceneLocationGUID;
        this.gridCoords = gridCoords;
        this.underCardGUIDs = underCardGUIDs;
        this.overCardGUIDs = overCardGUIDs;
        this.isInPlay = isInPlay;
    }

    private final String cardGUID;

    private final String sceneLocationGUID; //null for this to be set to none.
    private final GridCoords gridCoords;

    private final StringMap stateGUIDMap;

    private final List<String> underCardGUIDs;
    private final List<String> overCardGUIDs;

    private final boolean isInPlay;

    private PatchworkProject project;

    /**
     * The project that GUIDs resolve against is not part of the saved state.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(cardGUID, sceneLocationGUID, gridCoords, stateGUIDMap, underCardGUIDs, overCardGUIDs, isInPlay);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a CardSaveData. List fields compare element by element, so an immutable empty
        // list from decode equals an empty ArrayList from the viewer constructor.
        if (obj == null || getClass() != obj.getClass()) return false;
        CardSaveData other = (CardSaveData) obj;
        return Objects.equals(cardGUID, other.cardGUID) && Objects.equals(sceneLocationGUID, other.sceneLocationGUID)
            && Objects.equals(gridCoords, other.gridCoords) && Objects.equals(stateGUIDMap, other.stateGUIDMap)
            && Objects.equals(underCardGUIDs, other.underCardGUIDs) && Objects.equals(overCardGUIDs, other.overCardGUIDs)
            && isInPlay == other.isInPlay;
    }
}
