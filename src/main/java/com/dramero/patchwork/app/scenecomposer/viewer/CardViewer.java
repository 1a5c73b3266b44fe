/*
 * Drives the live view of one card by tracking a target component (card, scene, location, layer
 * graphic or transition) and a state per scene layer. It turns both into layers and graphic
 * animators that a ParallaxEngine renders into the CardViewerPanel. setStates rebuilds graphic
 * animators, refreshes hotspots and may fire an auto-transition; setTarget rebuilds the engine's
 * layer list, wires the transition animation and reschedules ambient sound. A shared simulation
 * clock advances running animators on each tick and flushes the accumulated changedLayers set
 * through the engine. prepareForDisplay is expected once before display so that graphics, target
 * and initial states exist.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.AbstractAnimation;
import com.dramero.patchwork.animation.Animation;
import com.dramero.patchwork.animation.AnimationListener;
import com.dramero.patchwork.app.scanimport.ImagePanel;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.LocationTransitionAnimation;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponentListener;
import com.dramero.patchwork.app.scenecomposer.model.Scene;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.app.scenecomposer.parallax.ParallaxEngine;
import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioPlayer;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * Keeps two lists of other viewers: under-captured viewers are subscribed to, so their state or
 * location changes refresh this viewer's hole graphics, while over-captured viewers are only
 * recorded.
 */
public class CardViewer
{
    /**
     * Display toggles that setOptionEnabled applies to the parallax engine or the panel; only
     * SHOW_BACKGROUND starts enabled.
     */
    public enum Option
    {
        SHOW_HOTSPOTS,
        SHOW_REFS,
        SHOW_MARGINS,
        SHOW_BOUNDARIES,
        SHOW_BACKGROUND,
    }
    
    /**
     * Every collection is created before the panel, and the panel before setSyncRedraw(true),
     * because that call reaches into the panel and turns its auto redraw off so repaints follow
     * clock ticks.
     */
    public CardViewer(Card card, Dimension size, GridViewerPanel gridViewerPanel)
    {
        this.card = card;
        this.gridViewerPanel = gridViewerPanel;
        enabledOptions = EnumSet.of(Option.SHOW_BACKGROUND);
        listeners = new ArrayList<CardViewerListener>();
        layerStates = new HashMap<SceneLayer, SceneLayerState>();
        underCapturedCards = new ArrayList<CardViewer>();
        overCapturedCards = new ArrayList<CardViewer>();
        animatedGraphicsBySceneLayer = new MultiHashMap<SceneLayer, GraphicAnimator>();
        graphicsByLocationLayer = new MultiHashMap<SceneLocationLayer, GraphicAnimator>();
        hotspots = new ArrayList<LocationTransition>();
        parallaxEngine = new ParallaxEngine(size);
        currentGridCoords = new GridCoords(0, 0);
        changedLayers = new HashSet<SceneLayer>();
        
        // Held in a final local so the anonymous listeners below can read the clock.
        final SimulationClock simClock = gridViewerPanel.getSimulationClock();
        panel = new CardViewerPanel(card.getID(), this, simClock, size);
        setSyncRedraw(true);
        
        // Shared by the current transition animation and by every started GraphicAnimator.
        // Progress of a transition moves the engine's viewpoint and invalidates every layer, while
        // progress of a graphic animator invalidates only its own scene layer.
        animationListener = new AnimationListener()
        {
            public void elapsedFractionChanged(Animation source, float elapsedFraction)
            {
                if ( source instanceof LocationTransitionAnimation )
                {
                    final LocationTransitionAnimation transition = (LocationTransitionAnimation)source;
                    Viewpoint viewpoint = transition.getViewPoint();
                    parallaxEngine.setCurrentViewpoint(viewpoint.getCamera(),
                        viewpoint.getViewport());
                    allLayersNeedUpdate();
                }
                if ( source instanceof GraphicAnimator )
                {
                    // This local hides the field. It stays null when the animator is not animated
                    // or has no scene layer, and layersNeedUpdate ignores null, so such progress
                    // marks nothing for redraw.
                    Set<SceneLayer> changedLayers = null;
                    GraphicAnimator animator = (GraphicAnimator)source;
                    SceneLayer sceneLayer = animator.getSceneLayer();
                    if ( animator.isAnimated() && (sceneLayer != null) )
                        changedLayers = Collections.singleton(sceneLayer);
                    layersNeedUpdate(changedLayers);
                }
            }
            
            public void animationStarted(Animation source)
            {
            }
            
            public void animationStopped(Animation source)
            {
                if ( LOGGER.isDebugEnabled() )
                    LOGGER.debug("Completing animation " + source + " at: " +
                        simClock.getElapsedTicks());
                // Routes through animationComplete, which either lands a finished transition at
                // its destination or unregisters a finished graphic animator.
                animationComplete(source);
            }
        };
        
        // Installed on each under-captured viewer; a change in that viewer's state or location can
        // alter what shows through hole graphics here, so their cached images are cleared and
        // redrawn.
        underCardListener = new CardViewerListener()
        {
            public void targetChanged(CardViewer source)
            {
            }
            
            public void stateChanged(CardViewer source)
            {
                updateHoleGraphics();
            }
            
            public void locationChanged(CardViewer source)
            {
                updateHoleGraphics();
            }
            
            public void infoChanged(CardViewer source)
            {
            }
        };
        
        // Reacts to removals inside the card. A removed location layer drops its animators, and a
        // removed graphic makes all layers rebuild their graphics. Passing null rebuilds
        // statically without starting animations. If the removed child was the target, the viewer
        // retargets to the removed child's parent, which is the last entry of parentPath.
        card.addListener(new ProjectComponentListener()
        {
            public void modified(List<ProjectComponent> modifiedPath)
            {
            }
            
            public void childComponentRemoved(List<ProjectComponent> parentPath,
                ProjectComponent child, int index)
            {
                if ( child instanceof SceneLocationLayer )
                    graphicsByLocationLayer.remove(child);
                else if ( child instanceof LocationLayerGraphic )
                    updateGraphicsFromState(null);
                if ( child.equals(target) )
                    setTarget(CollectionUtils.last(parentPath));
                shadow = null;  // clear cached shadow image
            }
            
            public void childComponentAdded(List<ProjectComponent> parentPath,
                ProjectComponent child, int index)
            {
            }
        });
        
        // Each tick runs in a fixed order: advance the selected graphic's animator, advance every
        // running animator, render the layers invalidated since the last tick, then repaint if
        // redraw is tick-driven.
        simClock.addListener(new SimulationClockListener()
        {
            public void tick(int elapsedTicks, long elapsedMillis)
            {
                if ( selectedGraphicAnimator != null )
                    selectedGraphicAnimator.setElapsedTicks(elapsedTicks, elapsedMillis);
                if ( !animatedGraphicsBySceneLayer.isEmpty() )
                {
                    // Animators are copied out first. An animator that finishes inside
                    // setElapsedTicks reaches animationComplete, which removes it from the
                    // multimap, and that must not happen to the collection being iterated.
                    final List<GraphicAnimator> animators = new ArrayList<GraphicAnimator>();
                    for ( SceneLayer layer : animatedGraphicsBySceneLayer.keySet() )
                        for ( GraphicAnimator animator : animatedGraphicsBySceneLayer.getAll(layer) )
                            animators.add(animator);
                    for ( GraphicAnimator animator : animators )
                        animator.setElapsedTicks(elapsedTicks, elapsedMillis);
                }
                // The set is cleared only after rendering, because render reads it to know which
                // layers to redraw.
                if ( !changedLayers.isEmpty() )
                {
                    updateViewImmediate();
                    changedLayers.clear();
                }
                // With sync redraw off, updateViewImmediate has already repainted, so the tick
                // only repaints in sync mode.
                if ( isSyncRedraw() && panel.isRedrawNeeded() )
                    panel.repaint();
            }
        });
    }
    
    /**
     * Runs once per viewer. setTarget also sets initialized, so a viewer whose target was set
     * earlier skips this. The order is: graphics for all layers with no animation started, the
     * starting location as target, then the initial states, which start animations on the layers
     * they change.
     */
    public void prepareForDisplay()
    {
        // make components update as needed
        if ( !initialized )
        {
            updateGraphicsFromState(null);
            setTarget(getCard().getStartingLocation());
            resetStates();
            initialized = true;
        }
    }
    
    public Card getCard()
    {
        return card;
    }
    
    public GridViewerPanel getGridViewerPanel()
    {
        return gridViewerPanel;
    }
    
    public SceneLayerState getCurrentState(SceneLayer sceneLayer)
    {
        return layerStates.get(sceneLayer);
    }
    
    /**
     * Returns false as soon as the layer has any running animator. It becomes true again when
     * animationComplete removes the layer's last animator.
     */
    public boolean isCurrentStateComplete(SceneLayer sceneLayer)
    {
        for ( GraphicAnimator graphicAnimator : animatedGraphicsBySceneLayer.getAll(sceneLayer) )
            return false;
        return true;
    }
    
    /**
     * Returns true if all interaction is allowed. Returns false if a transition is active
     * or if any animation is occurring that has not enabled interaction.
     */
    public boolean isInteractionEnabled()
    {
        if ( isInTransition() )
            return false;
        // With no running animators nothing can block interaction; otherwise a single animator
        // whose graphic is not interactive while animating blocks it.
        if ( animatedGraphicsBySceneLayer.isEmpty() )
            return true;
        for ( SceneLayer layer : animatedGraphicsBySceneLayer.keySet() )
            for ( GraphicAnimator graphicAnimator : animatedGraphicsBySceneLayer.getAll(layer) )
                if ( !graphicAnimator.getGraphic().isInteractiveWhenAnimating() )
                    return false;
        return true;
    }
    
    /**
     * Returns true if any animation is occurring.
     */
    public boolean isAnimating()
    {
        return !animatedGraphicsBySceneLayer.isEmpty();
    }
    
    public boolean isSyncRedraw()
    {
        return syncRedraw;
    }
    
    /**
     * Sync redraw means repaints are driven by clock ticks; the panel's own auto redraw is set to
     * the opposite so only one mechanism repaints.
     */
    public void setSyncRedraw(boolean syncRedraw)
    {
        this.syncRedraw = syncRedraw;
        panel.setAutoRedraw(!syncRedraw);
    }
    
    /**
     * The view is read-only but live, so later state changes show through it.
     */
    public Map<SceneLayer, SceneLayerState> getCurrentStates()
    {
        return Collections.unmodifiableMap(layerStates);
    }
    
    /**
     * Merges a single layer's state; the states of other layers are kept.
     */
    public void setState(SceneLayer sceneLayer, SceneLayerState state)
    {
        setStates(Collections.singletonMap(sceneLayer, state), false);
    }
    
    /**
     * Layers not belonging to this card are skipped with a warning. A state is stored only when it
     * is non-null and differs from the current one, so a null value keeps the old state. The layer
     * is still marked changed, so its animated graphics are rebuilt and restarted. For example,
     * passing {A: s1} when A already holds s1 plays no sound but restarts A's animations. Sound
     * sequences are collected only for real changes.
     */
    public void setStates(Map<SceneLayer, SceneLayerState> overrideStates, boolean clearLayerStates)
    {
        if ( clearLayerStates )
            layerStates.clear();
        Set<SceneLayer> changedLayers = new HashSet<SceneLayer>();
        Set<SoundSequence> soundSequences = new HashSet<SoundSequence>();
        for (Map.Entry<SceneLayer, SceneLayerState> entry : overrideStates.entrySet())
        {
            SceneLayer sceneLayer = entry.getKey();
            if ( (sceneLayer == null) ||
                !CompareUtilities.equals(sceneLayer.getAncestorByType(Card.class), card) )
            {
                LOGGER.warn("layer " + sceneLayer + " does not belong to card " + card);
                continue;
            }
            SceneLayerState state = entry.getValue();
            if ( !CompareUtilities.equals(layerStates.get(sceneLayer), state) && (state != null) )
            {
                layerStates.put(sceneLayer, state);
                SoundSequence soundSequence = state.getSoundSequence();
                if ( soundSequence != null )
                    soundSequences.add(state.getSoundSequence());
            }
            changedLayers.add(sceneLayer);
        }
        // Graphics are rebuilt from the new states before the engine receives them, and
        // transitions are recomputed before rendering because their activity depends on the new
        // states.
        updateGraphicsFromState(changedLayers);
        layersNeedUpdate(changedLayers);
        updateParallaxEngineGraphics();
        Set<LocationTransition> autoTransitions = updateTransitions();
        updateViewImmediate();
        for ( SoundSequence soundSequence : soundSequences )
            gridViewerPanel.getAudioPlayer().playSequence(soundSequence, true);
        fireStateChanged();
        
        // trigger any "auto" transitions
        if ( !autoTransitions.isEmpty() )
        {
            // A single auto-transition is activated, taken with CollectionUtils.first from a
            // HashSet, so when several are active the choice follows the set's iteration order.
            LocationTransition lastAutoTransition = CollectionUtils.first(autoTransitions);
            activateTransition(lastAutoTransition);
        }
        
        // Cleared last, so the next getShadow call rebuilds from the new state.
        shadow = null;  // clear cached shadow image
    }
    
    public void resetStates()
    {
        // Only layers that define states receive their initial state. Because the map is cleared
        // first, layers without states end up with no entry.
        Map<SceneLayer, SceneLayerState> overrideStates = new HashMap<SceneLayer, SceneLayerState>();
        for ( SceneLayer sceneLayer : card.getDescendantsByType(SceneLayer.class, new ArrayList<SceneLayer>()) )
            if ( !sceneLayer.getStates().isEmpty() )
                overrideStates.put(sceneLayer, sceneLayer.getInitialState());
        setStates(overrideStates, true);
    }

    public ImagePanel getImagePanel()
    {
        return panel.getImagePanel();
    }
    
    public CardViewerPanel getPanel()
    {
        return panel;
    }
    
    /**
     * Built lazily and cached until a state change, target change or child removal sets the field
     * back to null.
     */
    public CardShadow getShadow()
    {
        if ( shadow == null )
            shadow = new CardShadow(this, MAX_SHADOW_HEIGHT, false);
        return shadow;
    }
    
    public ProjectComponent getTarget()
    {
        return target;
    }
    
    public BufferedImage getSnapshotImage(boolean imagesOnly, boolean fillBackground)
    {
        // Every layer is invalidated and rendered at once, so the snapshot is current without
        // waiting for the next clock tick.
        allLayersNeedUpdate();
        updateViewImmediate();
        return panel.getSnapshotImage(imagesOnly, fillBackground);
    }
    
    public Viewpoint getHomeViewpoint()
    {
        return homeViewpoint;
    }
    
    /**
     * Only invalidates the layers; the actual render happens on the next tick or the next
     * immediate update.
     */
    public void setCurrentViewpoint(Camera camera, Rectangle4d viewport)
    {
        parallaxEngine.setCurrentViewpoint(camera, viewport);
        allLayersNeedUpdate();
    }
    
    public void setSelected(boolean selected)
    {
        // Ambient sound is rescheduled only on a change from unselected to selected, not on
        // repeated selection.
        if ( selected != panel.isSelected() )
        {
            panel.setSelected(selected);
            if ( selected )
                updateAmbientSound();
        }
    }
    
    public void setMouseOverPosition(Point mouseOverPosition)
    {
        panel.setMouseOverPosition(mouseOverPosition);
    }

    public boolean isInPlay()
    {
        return inPlay;
    }

    public void setInPlay(boolean inPlay)
    {
        this.inPlay = inPlay;
        // Renders whatever layers are pending in changedLayers right away; the set itself is
        // cleared by the next tick.
        updateViewImmediate();
    }

    /**
     * A redraw is forced when the onGrid flag flips or when any graphic depends on grid
     * coordinates, in which case that graphic's scene layer is also marked changed. The field is
     * stored only at the end, so the comparison uses the previous value.
     */
    public void setCurrentGridCoords(GridCoords coords, boolean onGrid)
    {
        assert(coords != null): "Null coords";
        currentGridCoords = coords;
        boolean viewUpdateRequired = (onGrid != this.onGrid);
        for ( SceneLocationLayer locLayer : graphicsByLocationLayer.keySet() )
            for ( GraphicAnimator graphicAnimator : graphicsByLocationLayer.get(locLayer) )
            {
                graphicAnimator.setCurrentGridCoords(coords);
                if ( graphicAnimator.isEffectedByGridCoords() )
                {
                    changedLayers.add(locLayer.getSceneLayer());
                    viewUpdateRequired = true;
                }
            }
        if ( selectedGraphicAnimator != null )
            selectedGraphicAnimator.setCurrentGridCoords(currentGridCoords);
        if ( viewUpdateRequired )
            updateViewImmediate();
        this.onGrid = onGrid;
    }

    /**
     * Subscribes to the added viewer before refreshing hole graphics, so later changes in it are
     * tracked too.
     */
    public void addUnderCapturedCard(CardViewer cardViewer)
    {
        cardViewer.addCardListener(underCardListener);
        underCapturedCards.add(cardViewer);
        updateHoleGraphics();
    }

    public void removeUnderCapturedCard(CardViewer cardViewer)
    {
        cardViewer.removeCardListener(underCardListener);
        underCapturedCards.remove(cardViewer);
        updateHoleGraphics();
    }
    
    public void clearUnderCapturedCards()
    {
        // Each viewer is unsubscribed before the list is emptied; otherwise their notifications
        // would keep refreshing this viewer.
        for (CardViewer cardViewer : underCapturedCards)
            cardViewer.removeCardListener(underCardListener);
        underCapturedCards.clear();
        updateHoleGraphics();
    }

    public boolean isUnderCapturedCard(CardViewer cardViewer)
    {
        return underCapturedCards.contains(cardViewer);
    }

    public List<CardViewer> getUnderCapturedCards()
    {
        return Collections.unmodifiableList(underCapturedCards);
    }

    /**
     * Over-captured viewers are only recorded, with no listener and no redraw.
     */
    public void addOverCapturedCard(CardViewer cardViewer)
    {
        overCapturedCards.add(cardViewer);
    }

    public void removeOverCapturedCard(CardViewer cardViewer)
    {
        overCapturedCards.remove(cardViewer);
    }

    public void clearOverCapturedCards()
    {
        overCapturedCards.clear();
    }

    public boolean isOverCapturedCard(CardViewer cardViewer)
    {
        return overCapturedCards.contains(cardViewer);
    }

    public List<CardViewer> getOverCapturedCards()
    {
        return Collections.unmodifiableList(overCapturedCards);
    }
    
    /**
     * Linked directions live in the panel; these methods only delegate to it.
     */
    public void clearLinkedDirs()
    {
        panel.clearLinkedDirs();
    }
    
    public void addLinkedDir(GridDirection gridDir)
    {
        panel.addLinkedDir(gridDir);
    }
    
    public void removeLinkedDir(GridDirection gridDir)
    {
        panel.removeLinkedDir(gridDir);
    }
    
    public Set<GridDirection> getLinkedDirs()
    {
        return panel.getLinkedDirs();
    }
    
    public boolean isInTransition()
    {
        return inTransition;
    }
    
    public boolean isOptionEnabled(Option option)
    {
        return enabledOptions.contains(option);
    }
    
    /**
     * After updating the set, the option is applied where it takes effect. SHOW_BACKGROUND
     * rebuilds the engine's layer list because addLocation reads this option. SHOW_MARGINS is
     * inverted, since showing margins means not clipping to the output. Every layer is then
     * invalidated.
     */
    public void setOptionEnabled(Option option, boolean enabled)
    {
        if ( enabled )
            enabledOptions.add(option);
        else 
            enabledOptions.remove(option);
        
        switch ( option )
        {
            case SHOW_BACKGROUND:
                updateParallaxEngine();
                break;
            case SHOW_REFS:
                parallaxEngine.setShowRefs(enabled);
                break;
            case SHOW_BOUNDARIES:
                parallaxEngine.setShowBoundaries(enabled);
                break;
            case SHOW_MARGINS:
                parallaxEngine.setClipToOutput(!enabled);
                break;
            case SHOW_HOTSPOTS:
                panel.setShowHotspotLabels(enabled);
                break;
            default:
                break;
        }
        allLayersNeedUpdate();
    }
    
    public LocationTransition getHotspotForLocation(Point location)
    {
        return panel.getHotspotForLocation(location);
    }

    /**
     * A null transition is ignored. A transition with a destination and a duration of 0 jumps
     * straight there. Otherwise inTransition is set before setTarget, because setTarget starts the
     * animation only when that flag is true. A transition with no destination also takes the
     * animated path, even at duration 0.
     */
    public void activateTransition(LocationTransition locationTransition)
    {
        if ( locationTransition != null )
        {
            SceneLocation destination = locationTransition.getDestLocation();
            if ( (destination != null) && (locationTransition.getTransitionDuration() == 0) )
            {
                // shortcut for situations when hotspot is non-null but has no transition animation
                setTarget(destination);
            }
            else
            {
                inTransition = true;
                setTarget(locationTransition);
            }
        }
    }
    
    /**
     * Null is ignored; changes accumulate in the field until the next tick or immediate update
     * renders them.
     */
    public void layersNeedUpdate(Collection<SceneLayer> changedLayers)
    {
        if ( changedLayers == null )
            return;
        this.changedLayers.addAll(changedLayers);
    }
    
    public void allLayersNeedUpdate()
    {
        layersNeedUpdate(parallaxEngine.getLayers());
    }
    
    /**
     * With no valid target the text is a single space rather than an empty string; otherwise it
     * joins the target with the engine's info.
     */
    public String getInfoText()
    {
        ProjectComponent target = getAdjustedTarget();
        if ( target == null )
            return " ";
        else
            return String.format("%s : %s", target, parallaxEngine.getInfo());
    }
    
    public Icon getInfoIcon()
    {
        // Null when there is no valid target.
        ProjectComponent target = getAdjustedTarget();
        return (target == null) ? null : target.getIcon();
    }

    public void addCardListener(CardViewerListener listener)
    {
        listeners.add(listener);
    }

    public void removeCardListener(CardViewerListener listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Returns the current location for this viewer, or null if this viewer is
     * not currently at a location.
     */
    public SceneLocation getCurrentLocation()
    {
        // Null both when there is no valid target and while a transition is running; otherwise the
        // location ancestor of the adjusted target.
        ProjectComponent target = getAdjustedTarget();
        if ( target == null )
            return null;
        if ( inTransition )
            return null;
        return target.getAncestorByType(SceneLocation.class);
    }
    
    /**
     * Returns the card links for the current location which are active based
     * on the current state, or empty list if not at a location. 
     */
    public List<CardLink> getActiveCardLinks()
    {
        // A fresh list is built on each call from the current location's links, filtered by the
        // current layer states.
        List<CardLink> result = new ArrayList<CardLink>();
        SceneLocation location = getCurrentLocation();
        if ( location != null )
            for ( CardLink cardLink : location.getCardLinks() )
                if ( cardLink.isActiveForState(layerStates) )
                    result.add(cardLink);
        return result;
    }
    
    public boolean isActive(CardLink cardLink)
    {
        // Recomputes the active links on every call.
        return getActiveCardLinks().contains(cardLink);
    }
    
    public Animation getCurrentAnimation()
    {
        // A transition target reports its transition animation; any other target reports the
        // selected graphic's animator, which is null unless a location layer graphic is targeted.
        ProjectComponent target = getAdjustedTarget();
        if ( target instanceof LocationTransition )
        {
            LocationTransition transition = (LocationTransition)target;
            return transition.getTransitionAnimation();
        }
        return selectedGraphicAnimator;
    }
    
    public boolean isRedrawNeeded()
    {
        return panel.isRedrawNeeded();
    }
    
    public void redraw()
    {
        panel.repaint();
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + getCard() + "]";
    }
    
    /**
     * The raw target is stored first, and getAdjustedTarget may then replace a Scene or Card
     * target with its starting location. The selected graphic's animator is built before
     * updateParallaxEngine, because updateParallaxEngineGraphics installs it. Auto-transitions of
     * the new target are activated last, which calls setTarget again.
     */
    public void setTarget(ProjectComponent target)
    {
        this.target = target;
        ProjectComponent adjustedTarget = getAdjustedTarget();
        selectedGraphicAnimator = null;
        if ( adjustedTarget instanceof LocationLayerGraphic )
        {
            LocationLayerGraphic graphic = (LocationLayerGraphic)adjustedTarget;
            ProjectComponent parent = graphic.getParentComponent();
            // Only a graphic sitting directly in a SceneLocationLayer gets a dedicated animator,
            // synced to the current grid coordinates.
            if ( parent instanceof SceneLocationLayer )
            {
                selectedGraphicAnimator = new GraphicAnimator(graphic, this,
                    LOOP_GRAPHIC_SIMULATION_TICKS);
                selectedGraphicAnimator.setCurrentGridCoords(currentGridCoords);
            }
        }
      
        // update the parallax engine to show layers at a location
        updateParallaxEngine();
        // Detaches the listener from any previous transition animation. The new transition is then
        // wired, and started only if activateTransition set inTransition.
        setLocationTransition(null, false);
        if ( adjustedTarget instanceof LocationTransition )
        {
            LocationTransition transition = (LocationTransition)adjustedTarget;
            setLocationTransition(transition, inTransition);
        }
        
        Set<LocationTransition> autoTransitions = updateTransitions();
        updateViewImmediate();
        fireLocationChanged();
        // Marks the viewer initialized, so a later prepareForDisplay does not reset the target or
        // states chosen here.
        initialized = true;
        shadow = null;  // clear cached shadow images
        fireTargetChanged();
        updateAmbientSound();
        if ( !autoTransitions.isEmpty() )
        {
            LocationTransition lastAutoTransition = CollectionUtils.first(autoTransitions);
            if ( LOGGER.isDebugEnabled() )
                LOGGER.debug("Auto-transition: " + lastAutoTransition);
            activateTransition(lastAutoTransition);
        }
    }

    /**
     * Listeners are notified from a copy, so a listener may add or remove listeners during the
     * callback.
     */
    private void fireTargetChanged()
    {
        for (CardViewerListener listener : new ArrayList<CardViewerListener>(listeners))
            listener.targetChanged(this);
    }
    
    private void fireInfoChanged()
    {
        for (CardViewerListener listener : new ArrayList<CardViewerListener>(listeners))
            listener.infoChanged(this);
    }
    
    private void fireLocationChanged()
    {
        for (CardViewerListener listener : new ArrayList<CardViewerListener>(listeners))
            listener.locationChanged(this);
    }
    
    private void fireStateChanged()
    {
        for (CardViewerListener listener : new ArrayList<CardViewerListener>(listeners))
            listener.stateChanged(this);
    }
    
    /**
     * Returns null for a missing target or one outside this card. A Scene or Card target is
     * replaced in the field by the starting location, so after the first call the field itself
     * holds that location. For example, setTarget(card) leaves target equal to
     * card.getStartingLocation().
     */
    private ProjectComponent getAdjustedTarget()
    {
        if ( target == null )
            return null;
        else if ( !card.equals(target.getAncestorByType(Card.class)) )
            return null;
        else if ( target instanceof Scene )
            return target = ((Scene)target).getParentComponent().getStartingLocation();
        else if ( target instanceof Card )
            return target = ((Card)target).getStartingLocation();
        else
            return target;
    }
    
    /**
     * Moves animationListener from the previous animation to the new one so that only the current
     * transition drives the viewpoint. Starting resets the elapsed fraction to 0, so a reused
     * animation replays from the beginning.
     */
    private void setLocationTransition(LocationTransition transition,
        boolean startTransition)
    {
        AbstractAnimation animation = (transition == null) ? null :
            transition.getTransitionAnimation();
        
        if ( transitionAnimation != null )
            transitionAnimation.removeListener(animationListener);
        
        transitionAnimation = animation;
        if ( transitionAnimation != null )
        {
            transitionAnimation.addListener(animationListener);
            if ( startTransition )
            {
                transitionAnimation.setElapsedFraction(0);
                transitionAnimation.start();
            }
        }
    }
    
    private void animationComplete(Animation animation)
    {
        // A transition finishing while inTransition is set clears the flag before retargeting. The
        // destination then counts as a real location, with hotspots and getCurrentLocation
        // available. The cast relies on the adjusted target still being the transition.
        if ( animation instanceof LocationTransitionAnimation )
        {
            if ( inTransition )
            {
                inTransition = false;
                setTarget(((LocationTransition)getAdjustedTarget()).getDestLocation());
            }
        }
        else if ( animation instanceof GraphicAnimator )
        {
            // A finished graphic animator is unregistered and removed from its layer. When the
            // layer has no running animators left, the key is dropped and listeners hear
            // stateChanged, which is the moment isCurrentStateComplete turns true.
            GraphicAnimator graphicAnimator = (GraphicAnimator)animation;
            graphicAnimator.removeListener(animationListener);
            SceneLayer sceneLayer = graphicAnimator.getLocationLayer().getSceneLayer();
            boolean found = animatedGraphicsBySceneLayer.remove(sceneLayer, graphicAnimator);
            assert(found): "animated graphic not found";
            if ( animatedGraphicsBySceneLayer.getAll(sceneLayer).isEmpty() )
            {
                animatedGraphicsBySceneLayer.remove(sceneLayer);
                fireStateChanged();
            }
        }

    }

    private void updateViewImmediate()
    {
        updateViewImmediate(false);
    }
    
    /**
     * Passing null to render redraws every layer; the no-argument overload passes false, so only
     * changedLayers is rendered.
     */
    private void updateViewImmediate(boolean updateAll)
    {
        parallaxEngine.render(panel.getImagePanel(), updateAll ? null : changedLayers);
        if ( !isSyncRedraw() )
            panel.repaint();
        fireInfoChanged();
    }
    
    /**
     * Rebuilds the engine's layer list from scratch. A transition target contributes all locations
     * of its animation, with the from-location's viewpoint as home. Any other target contributes
     * its enclosing location and that location's viewpoint. Each location is added with an
     * identity transform, then graphics are reapplied. Finally the home viewpoint is applied,
     * which also invalidates every layer, or all layers are invalidated directly.
     */
    private void updateParallaxEngine()
    {
        parallaxEngine.clearLayers();
        homeViewpoint = null;
        
        ProjectComponent target = getAdjustedTarget();
        List<SceneLocation> locations = new ArrayList<SceneLocation>();
        
        if ( target instanceof LocationTransition )
        {
            LocationTransition hotspot = (LocationTransition)target;
            LocationTransitionAnimation currentTransition = hotspot.getTransitionAnimation();
            if ( currentTransition != null )
            {
                locations = currentTransition.getTransitionLocations();
                homeViewpoint = currentTransition.getFromLocation().getViewpoint();
            }
        }
        else if ( target != null )
        {
            SceneLocation location = target.getAncestorByType(SceneLocation.class);
            if ( location != null )
            {
                locations.add(location);
                homeViewpoint = location.getViewpoint();
            }
        }
        for (SceneLocation location : locations)
            addLocation(location, new Transform3D());
        updateParallaxEngineGraphics();
        if ( homeViewpoint != null )
            setCurrentViewpoint(homeViewpoint.getCamera(), homeViewpoint.getViewport());
        else
            allLayersNeedUpdate();
    }
    
    /**
     * Runs after the per-layer graphics, so the selected graphic's animator replaces everything
     * else on its own location layer and is shown alone there.
     */
    private void updateParallaxEngineGraphics()
    {
        for (SceneLocationLayer locLayer : graphicsByLocationLayer.keySet())
            parallaxEngine.setLayerGraphics(locLayer, graphicsByLocationLayer.get(locLayer));
        if ( selectedGraphicAnimator != null )
        {
            SceneLocationLayer locLayer = selectedGraphicAnimator.getLocationLayer();
            parallaxEngine.setLayerGraphics(locLayer, Collections.singletonList(selectedGraphicAnimator));
        }
    }
    
    /**
     * A null set rebuilds every layer, while a non-null set rebuilds only the layers it lists.
     * Animations start only for layers named in a non-null set, so a null rebuild installs
     * graphics without animating them. Layers without a stored state are still visited and receive
     * the graphics for a null state.
     */
    private void updateGraphicsFromState(Set<SceneLayer> changedLayers)
    {
        // start location layer graphics
        // note that some layer states will initially be null, so we iterate over all scenes vs. just those in state map
        for ( Scene scene : getCard().getScenes() )
            for ( SceneLayer sceneLayer : scene.getSceneLayers() )
            {
                if ( (changedLayers != null) && !changedLayers.contains(sceneLayer) )
                    continue;
                SceneLayerState state = layerStates.get(sceneLayer);
                // Existing animators of the layer are unregistered and stopped first, so a late
                // completion does not reach animationComplete.
                for ( GraphicAnimator graphicAnimator : animatedGraphicsBySceneLayer.getAll(sceneLayer) )
                {
                    graphicAnimator.removeListener(animationListener);
                    graphicAnimator.stop();
                }
                animatedGraphicsBySceneLayer.remove(sceneLayer);

                for ( SceneLocationLayer locLayer : scene.getLocationLayers(sceneLayer) )
                {
                    graphicsByLocationLayer.clearValues(locLayer);
                    for ( LocationLayerGraphic graphic : locLayer.getGraphicsForState(sceneLayer, state, false) )
                    {
                        if ( graphic instanceof HoleGraphic )
                            graphic.clearCacheImage();
                        
                        // Every graphic gets an animator for placement in the engine, even a
                        // non-animated one; only animated graphics are also registered as running.
                        GraphicAnimator graphicAnimator = new GraphicAnimator(graphic, this,
                            LOOP_GRAPHIC_SIMULATION_TICKS);
                        graphicAnimator.setCurrentGridCoords(currentGridCoords);
                        graphicsByLocationLayer.putLast(locLayer, graphicAnimator);
                        
                        if ( graphicAnimator.isAnimated() && (changedLayers != null) &&
                            changedLayers.contains(sceneLayer) )
                        {
                            graphicAnimator.addListener(animationListener);
                            animatedGraphicsBySceneLayer.putLast(sceneLayer, graphicAnimator);
                            // The animator is reset and then synced to the clock's current ticks,
                            // so its progress is measured from now rather than from its own zero.
                            graphicAnimator.setElapsedFraction(0);
                            graphicAnimator.start();
                            SimulationClock clock = gridViewerPanel.getSimulationClock();
                            graphicAnimator.setElapsedTicks(clock.getElapsedTicks(),
                                clock.getElapsedMillis());
                            if ( LOGGER.isDebugEnabled() )
                                LOGGER.debug("Starting animation " + graphicAnimator + " at: " +
                                    clock.getElapsedTicks());
                        }
                    }
                }
            }
    }

    /**
     * At a location, active transitions with hotspot style NONE become auto-transitions to return,
     * and the rest become hotspots. The panel is updated by difference: for old {a, b} and new {b,
     * c}, a is removed, c is added and b stays. A transition target shows only itself as a
     * hotspot, unless its style is NONE. For other targets the panel's hotspots are left as they
     * are.
     */
    private Set<LocationTransition> updateTransitions()
    {
        hotspots.clear();
        final Set<LocationTransition> autoTransitions =
            new HashSet<LocationTransition>();

        ProjectComponent target = getAdjustedTarget();        
        if ( target instanceof SceneLocation )
        {
            // update hotspots
            List<LocationTransition> newHotspots = new ArrayList<LocationTransition>();
            final List<LocationTransition> oldHotspots =
                new ArrayList<LocationTransition>(panel.getHotspots());
            for ( LocationTransition transition : ((SceneLocation)target).getTransitions() )
            {
                if ( transition.isActiveForState(getCurrentStates()) )
                {
                    if ( transition.getHotspotStyle() == LocationTransition.HotspotStyle.NONE )
                    {
                        // auto-transition, do not show as hotspot
                        autoTransitions.add(transition);
                    }
                    else
                    {
                        newHotspots.add(transition);
                    }
                }
            }
            
            for (LocationTransition hotspot : oldHotspots)
                if ( !newHotspots.contains(hotspot) )
                    panel.removeHotspot(hotspot, false);
            
            for (LocationTransition hotspot : newHotspots)
                if ( !oldHotspots.contains(hotspot) )
                    panel.addHotspot(hotspot, false);

            hotspots.addAll(newHotspots);
        }
        else if ( target instanceof LocationTransition )
        {
            panel.clearHotspots(false);
            LocationTransition transition = (LocationTransition)target;
            if ( transition.getHotspotStyle() != LocationTransition.HotspotStyle.NONE )
                panel.addHotspot(transition, false);
        }
        panel.repaint();
        return autoTransitions;
    }
    
    private void updateHoleGraphics()
    {
        // Only hole graphics have their cached images cleared. The view is rendered immediately,
        // and only when at least one was found.
        final Set<SceneLayer> changedLayers = new HashSet<SceneLayer>();
        for ( SceneLocationLayer locLayer : graphicsByLocationLayer.keySet() )
            for ( GraphicAnimator graphicAnimator : graphicsByLocationLayer.get(locLayer) )
                if ( graphicAnimator.getGraphic() instanceof HoleGraphic )
                {
                    graphicAnimator.getGraphic().clearCacheImage();
                    changedLayers.add(locLayer.getSceneLayer());
                }
        if ( !changedLayers.isEmpty() )
        {
            layersNeedUpdate(changedLayers);
            updateViewImmediate();
        }
    }
    
    private void updateAmbientSound()
    {
        // Only the selected viewer drives ambient sound. A transition target starts at once and
        // cross-fades over the transition's duration; any other target uses a fixed start delay
        // and cross-fade.
        if ( panel.isSelected() )
        {
            int startDelay;
            int crossFade;
            final ProjectComponent target = getTarget();
            if ( target instanceof LocationTransition )
            {
                startDelay = 0;
                crossFade = ((LocationTransition)target).getTransitionDuration();
            }
            else
            {
                startDelay = 30 * 20;
                crossFade = 40 * 20;
            }
            LayeredAudioPlayer player = gridViewerPanel.getAudioPlayer();
            SoundClip clip = getAmbientSoundClip();
            // The clip is scheduled only if it is not already playing on the ambient layer, so
            // moving between locations that share a clip does not restart it.
            if ( !player.isPlaying(AMBIENT_SOUND_LAYER, clip) )
                player.scheduleClip(AMBIENT_SOUND_LAYER, clip, true,
                    startDelay, crossFade, true);
        }
    }

    private SoundClip getAmbientSoundClip()
    {
        // Uses the raw target. A transition plays its destination's ambient sound, a location
        // plays the current location's, and any other target yields null.
        final ProjectComponent target = getTarget();
        SceneLocation location = null;
        if ( target instanceof LocationTransition )
        {
            final LocationTransition transition = (LocationTransition)target;
            location = transition.getDestLocation();
        }
        if ( target instanceof SceneLocation )
            location = getCurrentLocation();
        SoundClip result = null;
        if ( location != null )
            result = location.getAmbientSound();
        return result;
        
    }

    private void addLocation(SceneLocation location, Transform3D coordTransform)
    {
        // When a location layer is the target, only layers of the same scene layer are added.
        SceneLocationLayer selectedLayer = (target instanceof SceneLocationLayer) ?
            (SceneLocationLayer)target : null;
        
        for ( SceneLocationLayer locationLayer : location.getLayers() )
        {
            // if a layer is selected, only show graphics on that layer
            if ( (selectedLayer != null) && !CompareUtilities.equals(locationLayer.getSceneLayer(),
                selectedLayer.getSceneLayer()) )
                continue;
            
            // Each layer gets its own copy of the transform, so the engine's layers never share
            // one instance.
            parallaxEngine.addLayer(locationLayer, new Transform3D(coordTransform));
        }
        
        // Show-other locations share the caller's transform unchanged.
        for ( SceneLocation showOtherLocation : location.getShowOtherLocations() )
            addLocation(showOtherLocation, coordTransform);
        
        SceneLocation backgroundLocation = location.getBackgroundLocation();
        if ( backgroundLocation != null && isOptionEnabled(Option.SHOW_BACKGROUND) )
        {
            final Transform3D backgroundCoordTransform = location.getBackgroundCoordTransform();
            // A background is placed by composing the caller's transform with the background
            // transform on a copy. For example, location L with background B at T adds B's layers
            // at identity·T, and B's background at T2 then lands at T·T2. Without a background
            // transform the same instance is passed on, which is safe because that path never
            // mutates it.
            Transform3D cumulativeCoordTransform = (backgroundCoordTransform == null) ? coordTransform :
                new Transform3D(coordTransform);
            
            if ( backgroundCoordTransform != null )
                cumulativeCoordTransform.mul(backgroundCoordTransform);
            addLocation(backgroundLocation, cumulativeCoordTransform);
        }
    }
    
    /**
     * When true, repaints happen on clock ticks; see setSyncRedraw.
     */
    private boolean syncRedraw = true;
    /**
     * Set by prepareForDisplay and by every setTarget.
     */
    private boolean initialized;
    /**
     * Raw target; getAdjustedTarget may overwrite a Scene or Card here with its starting location.
     */
    private ProjectComponent target;
    private final Card card;
    private final GridViewerPanel gridViewerPanel;
    private final AnimationListener animationListener;
    private final CardViewerListener underCardListener;
    private final CardViewerPanel panel;
    private final List<CardViewerListener> listeners;
    private final List<LocationTransition> hotspots;
    /**
     * Animator for a directly targeted location layer graphic; recreated on each setTarget and
     * advanced on every tick.
     */
    private GraphicAnimator selectedGraphicAnimator;
    /**
     * Only the animators still running, keyed by scene layer; an empty map means nothing is
     * animating.
     */
    private final MultiMap<SceneLayer, GraphicAnimator> animatedGraphicsBySceneLayer;
    /**
     * Every current graphic animator per location layer, animated or not; this is what the engine
     * draws.
     */
    private final MultiMap<SceneLocationLayer, GraphicAnimator> graphicsByLocationLayer;
    private final ParallaxEngine parallaxEngine;
    /**
     * The animation currently carrying animationListener; null when the target is not a
     * transition.
     */
    private AbstractAnimation transitionAnimation;
    /**
     * True from activateTransition until the transition animation completes.
     */
    private boolean inTransition;
    private final Map<SceneLayer, SceneLayerState> layerStates;
    /**
     * Layers invalidated since the last render; flushed and cleared on each clock tick.
     */
    private final Set<SceneLayer> changedLayers;
    /**
     * Cached shadow, cleared whenever the displayed content may have changed.
     */
    private CardShadow shadow;
    private boolean inPlay;
    private GridCoords currentGridCoords;
    private boolean onGrid;
    /**
     * Viewpoint chosen by updateParallaxEngine; null when no location is shown.
     */
    private Viewpoint homeViewpoint;
    private final Set<Option> enabledOptions;
    private final List<CardViewer> underCapturedCards;
    private final List<CardViewer> overCapturedCards;
    
    /**
     * Passed as the maximum height when the shadow is built.
     */
    private static final int MAX_SHADOW_HEIGHT = 6;
    /**
     * Passed to every GraphicAnimator this viewer creates.
     */
    private static final int LOOP_GRAPHIC_SIMULATION_TICKS = 20;
    /**
     * Audio player layer name used for ambient clips.
     */
    private static final String AMBIENT_SOUND_LAYER = "Ambient";
    private static final Logger LOGGER = Logger.getLogger(CardViewer.class);
}
