/*
 * Models one location within a Scene: a viewpoint, location layers tied to the scene's layers,
 * transitions, card links, sound clips and sequences, per-file-type filename patterns, an optional
 * margins region, and references to a background location, an ambient sound and other locations to
 * show. Every child list is kept in step with the component tree by private add/remove helpers
 * that pair the list change with registerChild or removeChild, and the public
 * addChildComponent/removeChildComponent overloads dispatch to them by type. The nested Transcoder
 * writes references and margins as attributes and the child lists as named children, then rebuilds
 * a location from them through the same helpers. Several getters fall back when nothing is set
 * locally: the ambient sound to the parent Scene's, the margins to an interpolated viewpoint's
 * starting location and then the unit rectangle, and the viewpoint, camera and viewport to fixed
 * defaults.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.AbstractViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.SimpleViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.StandardViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.xml.EnumMapTranscoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * The parent component is always treated as a Scene (see getParentComponent), so the ambient sound
 * fallback and updateFromScene depend on that parent.
 */
public class SceneLocation extends ProjectComponent {
    public static final Icon LOCATION_ICON;

    static {
        // Loaded once in the static initializer and shared by every instance through getIcon.
        LOCATION_ICON = IconLoader.loadIcon("silk/house.png");
    }

    /**
     * Can become null through removeChildComponent; getViewpoint, getCamera and getViewport then
     * return their own defaults instead of failing.
     */
    private AbstractViewpoint viewpoint;
    /**
     * Can hold several layers for the same SceneLayer; getLocationLayers collects all of them.
     */
    private final List<SceneLocationLayer> locationLayers = new ArrayList<>();
    /**
     * Null means "inherit", resolved by getMarginsRegion; the Transcoder writes this attribute
     * only when it is non-null.
     */
    private Rectangle4d marginsRegion;
    /**
     * A missing entry means the file type's default pattern is used, see getFilenameFormat.
     */
    private final EnumMap<IOFileType, String> filenameFormats = new EnumMap<>(IOFileType.class);
    /**
     * Replaced wholesale by the setter and by decode rather than mutated; read through resolve().
     */
    private Reference<SceneLocation> backgroundLocation = new Reference<>();
    private Reference<SoundClip> ambientSound = new Reference<>();
    private ReferenceList<SceneLocation> showOtherLocations = new ReferenceList<>();

    /**
     * Returned as-is by getTransitions, so callers see and share this same list.
     */
    private final List<LocationTransition> transition = new ArrayList<>();
    private final List<CardLink> cardLinks = new ArrayList<>();
    private final List<SoundClip> soundClips = new ArrayList<>();
    private final List<SoundSequence> soundSequences = new ArrayList<>();

    public static class Transcoder extends ProjectComponent.Transcoder<SceneLocation> {
        private static final String ELEMENT_NAME = "SceneLocation";
        private static final String ATTR_BG_LOCATION = "backgroundLocation";
        private static final String ATTR_OTHER_LOCATIONS = "otherLocations";
        private static final String FIELD_LOCATION_LAYERS = "sceneLocationLayers";
        private static final String FIELD_TRANSITIONS = "transitions";
        private static final String FIELD_CARD_LINKS = "cardLinks";
        private static final String FIELD_SOUND_CLIPS = "soundClips";
        private static final String FIELD_SOUND_SEQUENCES = "soundSequences";
        private static final String FIELD_VIEWPOINT = "viewpoint";
        private static final String FIELD_FILENAME_FORMATS = "filenameFormats";
        private static final String ATTR_MARGINS_REGION = "marginsRegion";
        private static final String ATTR_AMBIENT_SOUND = "ambientSound";

        public Transcoder() {
            super(ELEMENT_NAME, SceneLocation.class);
            setFieldTranscoder(FIELD_LOCATION_LAYERS, new SceneLocationLayer.Transcoder());
            setFieldTranscoder(FIELD_TRANSITIONS, new LocationTransition.Transcoder());
            setFieldTranscoder(FIELD_CARD_LINKS, new CardLink.Transcoder());
            setFieldTranscoder(FIELD_SOUND_CLIPS, new SoundClip.Transcoder());
            setFieldTranscoder(FIELD_SOUND_SEQUENCES, new SoundSequence.Transcoder());
            // Two transcoders are registered because a location's viewpoint may be either a
            // StandardViewpoint or an InterpolatedViewpoint.
            setFieldTranscoder(FIELD_VIEWPOINT, new StandardViewpoint.Transcoder(), new InterpolatedViewpoint.Transcoder());
            setFieldTranscoder(FIELD_FILENAME_FORMATS, new EnumMapTranscoder<IOFileType>(IOFileType.class) {
                @Override
                protected IOFileType toEnumVal(String name) {
                    // IOFileType.valueOf throws IllegalArgumentException for a name that matches
                    // no constant, so a stored key with an unknown type name fails the decode.
                    return IOFileType.valueOf(name);
                }
            });
        }

        @Override
        protected void getAttributes(final SceneLocation object, final Map<String, String> destination) {
            super.getAttributes(object, destination);
            // The references are encoded even when they point at nothing, so these three
            // attributes are always present on output.
            destination.put(ATTR_BG_LOCATION, object.backgroundLocation.encode());
            destination.put(ATTR_OTHER_LOCATIONS, object.showOtherLocations.encode());
            // Skipped when null so that decode leaves the field null and the inherited margins
            // still apply after a reload.
            if (object.marginsRegion != null) {
                destination.put(ATTR_MARGINS_REGION, object.marginsRegion.encode());
            }
            destination.put(ATTR_AMBIENT_SOUND, object.ambientSound.encode());
        }

        @Override
        protected final void getChildren(final SceneLocation object, final MultiMap<String, Object> destination) {
            for (final SceneLocationLayer layer : object.getLayers()) {
                destination.putLast(FIELD_LOCATION_LAYERS, layer);
            }

            for (final LocationTransition transition : object.getTransitions()) {
                destination.putLast(FIELD_TRANSITIONS, transition);
            }

            for (final CardLink cardLink : object.getCardLinks()) {
                destination.putLast(FIELD_CARD_LINKS, cardLink);
            }

            for (final SoundClip clip : object.getSoundClips()) {
                destination.putLast(FIELD_SOUND_CLIPS, clip);
            }

            for (final SoundSequence sequence : object.getSoundSequences()) {
                destination.putLast(FIELD_SOUND_SEQUENCES, sequence);
            }

            // With no viewpoint nothing is written; decode then keeps the default
            // StandardViewpoint named "viewpoint" that the constructor creates, so a location
            // saved without a viewpoint reloads with one.
            if (object.viewpoint != null) {
                destination.putLast(FIELD_VIEWPOINT, object.viewpoint);
            }

            // Written even when the map is empty, so decode normally finds this child.
            destination.putLast(FIELD_FILENAME_FORMATS, object.getFilenameFormats());
        }

        @Override
        protected SceneLocation decode(final String id, final Map<String, String> attributes, final MultiMap<String, Object> decodedChildren) {
            // The constructor has already registered the default viewpoint; a decoded viewpoint
            // child replaces it further down.
            final SceneLocation decoded = new SceneLocation(id);

            for (final Object locationLayer : decodedChildren.getAll(FIELD_LOCATION_LAYERS)) {
                // Each helper here gets notify false, unlike the public addChildComponent paths,
                // which pass true.
                decoded.addLocationLayer((SceneLocationLayer)locationLayer, false);
            }

            for (final Object transition : decodedChildren.getAll(FIELD_TRANSITIONS)) {
                decoded.addTransition((LocationTransition)transition, false);
            }

            for (final Object cardLink : decodedChildren.getAll(FIELD_CARD_LINKS)) {
                decoded.addCardLink((CardLink)cardLink, false);
            }

            for (final Object soundClip : decodedChildren.getAll(FIELD_SOUND_CLIPS)) {
                decoded.addSoundClip((SoundClip)soundClip, false);
            }

            for (final Object soundSequence : decodedChildren.getAll(FIELD_SOUND_SEQUENCES)) {
                decoded.addSoundSequence((SoundSequence)soundSequence, false);
            }

            final Object viewpoint = decodedChildren.getFirst(FIELD_VIEWPOINT);
            // The instanceof test also skips a missing child, because getFirst's result is then
            // not an AbstractViewpoint.
            if (viewpoint instanceof AbstractViewpoint) {
                // The default viewpoint is removed with notify false, but setViewpoint always
                // registers the new one with notify true.
                decoded.setViewpoint((AbstractViewpoint)viewpoint, false);
            }

            // Unchecked cast that relies on the EnumMapTranscoder registered for this field; a
            // null result leaves the map empty.
            final EnumMap<IOFileType, String> formats = (EnumMap<IOFileType, String>)decodedChildren.getFirst(FIELD_FILENAME_FORMATS);
            if (formats != null) {
                decoded.getFilenameFormats().putAll(formats);
            }

            // The references are built with the new location as owner from the raw attribute
            // strings; attributes.get yields null for any attribute that is absent.
            decoded.ambientSound = new Reference<>(decoded, attributes.get(ATTR_AMBIENT_SOUND));
            decoded.backgroundLocation = new Reference<>(decoded, attributes.get(ATTR_BG_LOCATION));
            decoded.showOtherLocations = new ReferenceList<>(decoded, attributes.get(ATTR_OTHER_LOCATIONS));

            // Mirrors the conditional write in getAttributes: an absent attribute keeps
            // marginsRegion null so inheritance applies.
            if (attributes.containsKey(ATTR_MARGINS_REGION)) {
                decoded.marginsRegion = new Rectangle4d(attributes.get(ATTR_MARGINS_REGION));
            }

            return decoded;
        }
    }

    /**
     * Registers the seven child types this location accepts, then installs a default
     * StandardViewpoint without notification.
     */
    public SceneLocation(final String id) {
        super(id);

        registerChildType(StandardViewpoint.class, AbstractViewpoint.ICON, true);
        registerChildType(InterpolatedViewpoint.class, AbstractViewpoint.ICON, true);
        registerChildType(SceneLocationLayer.class, LayeredImageGraphic.EMPTY_ICON, true);
        registerChildType(LocationTransition.class, LocationTransition.ICON, true);
        registerChildType(CardLink.class, CardLink.ICON, true);
        registerChildType(SoundClip.class, SoundClip.ICON, true);
        registerChildType(SoundSequence.class, SoundSequence.ICON, true);

        setViewpoint(new StandardViewpoint("viewpoint"), false);
    }

    /**
     * Read-only view; changes go through addLocationLayer/removeLocationLayer so that the list and
     * the registered children stay matched.
     */
    public final List<SceneLocationLayer> getLayers() {
        return Collections.unmodifiableList(locationLayers);
    }

    /**
     * Builds a new list on each call, keeping the order of getLayers. A null sceneLayer throws
     * NullPointerException, and a layer whose getSceneLayer() is null never matches.
     */
    public final List<SceneLocationLayer> getLocationLayers(final SceneLayer sceneLayer) {
        final List<SceneLocationLayer> result = new ArrayList<>();

        for (final SceneLocationLayer layer : getLayers()) {
            if (sceneLayer.equals(layer.getSceneLayer())) {
                result.add(layer);
            }
        }

        return result;
    }

    /**
     * This getter and the three below return the live lists, not copies.
     */
    public List<LocationTransition> getTransitions() {
        return transition;
    }

    public List<CardLink> getCardLinks() {
        return cardLinks;
    }

    public List<SoundClip> getSoundClips() {
        return soundClips;
    }

    public List<SoundSequence> getSoundSequences() {
        return soundSequences;
    }

    /**
     * Falls back to SimpleViewpoint.DEFAULT_VIEWPOINT while no viewpoint is set.
     */
    public Viewpoint getViewpoint() {
        if (viewpoint == null)
            return SimpleViewpoint.DEFAULT_VIEWPOINT;
        else
            return viewpoint;
    }

    /**
     * The public overload always notifies listeners.
     */
    public void setViewpoint(final AbstractViewpoint viewpoint) {
        setViewpoint(viewpoint, true);
    }

    public void setAmbientSound(final SoundClip clip) {
        this.ambientSound = new Reference<>(this, clip);
        fireModified();
    }

    /**
     * A local ambient sound wins; when the reference resolves to null, the parent Scene's ambient
     * sound is used.
     */
    public SoundClip getAmbientSound() {
        final SoundClip localSound = ambientSound.resolve();
        if (localSound != null)
            return localSound;

        return getParentComponent().getAmbientSound();
    }

    public void setBackgroundLocation(final SceneLocation backgroundLocation) {
        this.backgroundLocation = new Reference<>(this, backgroundLocation);
        fireModified();
    }

    public SceneLocation getBackgroundLocation() {
        return backgroundLocation.resolve();
    }

    /**
     * The add, clear and remove methods below change the list returned by resolve(), then fire a
     * modification.
     */
    public List<SceneLocation> getShowOtherLocations() {
        return showOtherLocations.resolve();
    }

    public void addShowOtherLocation(SceneLocation state) {
        showOtherLocations.resolve().add(state);
        fireModified();
    }

    public void clearShowOtherLocations() {
        showOtherLocations.resolve().clear();
        fireModified();
    }

    public void removeShowOtherLocation(SceneLocation state) {
        showOtherLocations.resolve().remove(state);
        fireModified();
    }

    /**
     * Returns null when there is no background location. Otherwise it composes this location's
     * cumulative camera transform with the inverse of the background camera's transform, relating
     * the two locations' coordinate frames.
     */
    public Transform3D getBackgroundCoordTransform() {
        if (backgroundLocation.resolve() == null)
            return null;

        final Camera result = backgroundLocation.resolve().getCamera();

        // mul is applied to a new Transform3D built from the cumulative transform, so the result
        // is this location's transform followed by the background's inverse.
        final Transform3D alignmentTransform = new Transform3D(getCamera().getCumulativeTransform());
        alignmentTransform.mul(result.getInverseTransform());

        return alignmentTransform;
    }

    public final Map<IOFileType, String> getFilenameFormats() {
        return filenameFormats;
    }

    /**
     * A missing entry falls back to fileType.getDefaultFilenamePattern(); an explicit entry is
     * returned unchanged.
     */
    public final String getFilenameFormat(final IOFileType fileType) {
        final String result = filenameFormats.get(fileType);
        return result == null ? fileType.getDefaultFilenamePattern() : filenameFormats.get(fileType);
    }

    public Camera getCamera() {
        // Without a viewpoint, a fresh Camera named by this location's ID is built on every call.
        return viewpoint == null ? new Camera(getID()) : viewpoint.getCamera();
    }

    /**
     * The base viewport comes from the viewpoint, or BLENDER_VIEWPORT when there is none. With
     * includeMargins it is mapped through getMarginsRegion() by fromProportional, so inherited
     * margins also apply here.
     */
    public Rectangle4d getViewport(final boolean includeMargins) {
        final Rectangle4d baseViewport = (viewpoint == null) ? PatchworkComposerApp.BLENDER_VIEWPORT : viewpoint.getViewport();
        return includeMargins ? baseViewport.fromProportional(getMarginsRegion()) : baseViewport;
    }

    /**
     * Expresses the chosen viewport relative to BLENDER_VIEWPORT, with or without margins as
     * requested.
     */
    public Rectangle4d getViewportProportional(final boolean includeMargins) {
        final Rectangle4d baseViewport = getViewport(includeMargins);
        return PatchworkComposerApp.BLENDER_VIEWPORT.toProportional(baseViewport);
    }

    /**
     * Each layer rebuilds its images after the margins change, before the modification is fired
     * for this location's path.
     */
    public void setMarginsRegion(final Rectangle4d marginsRegion) {
        this.marginsRegion = marginsRegion;
        for (final SceneLocationLayer layer : getLayers()) {
            layer.updateImages();
        }

        fireModified(getPath());
    }

    /**
     * Resolution order: local margins, then the margins of an interpolated viewpoint's
     * from-location, then the unit rectangle. For example, location B with null margins and an
     * InterpolatedViewpoint starting at A returns A's margins, and if A is interpolated too the
     * lookup continues from A.
     */
    public Rectangle4d getMarginsRegion() {
        if (marginsRegion != null)
            return marginsRegion;

        final Viewpoint viewpoint = getViewpoint();

        // Interpolated viewpoints inherit the margins of the location they start from
        if (viewpoint instanceof InterpolatedViewpoint) {
            final SceneLocation fromLocation = ((InterpolatedViewpoint)viewpoint).getFromLocation();
            if (fromLocation != null)
                return fromLocation.getMarginsRegion();
        }

        // A new unit rectangle is returned on each call, covering 0 to 1 on both axes.
        return new Rectangle4d(0.0, 0.0, 1.0, 1.0);
    }

    /**
     * Runs the per-type loader once for each IOFileType whose isImageType() is true.
     */
    public final void autoLoadImages() {
        for (final IOFileType type : IOFileType.values()) {
            if (type.isImageType()) {
                autoLoadImages(type);
            }
        }
    }

    /**
     * Adds one SceneLocationLayer for each of the parent scene's layers that has none yet; layers
     * that already exist, including duplicates, are left alone. A StandardViewpoint is then
     * refreshed from the scene graph; other viewpoint kinds are not touched.
     */
    public void updateFromScene() {
        // Ensure all layers are represented
        for (final SceneLayer sceneLayer : getParentComponent().getSceneLayers()) {
            if (getLocationLayers(sceneLayer).isEmpty()) {
                addLocationLayer(new SceneLocationLayer(sceneLayer), true);
            }
        }

        if (viewpoint instanceof StandardViewpoint) {
            ((StandardViewpoint)viewpoint).updateFromSceneGraph();
        }
    }

    @Override
    public Scene getParentComponent() {
        return (Scene)super.getParentComponent();
    }

    /**
     * Matches exact classes only, so a subclass of these types is ignored, as is any unlisted
     * type. Creating a viewpoint replaces the current one.
     */
    @Override
    public void addChildComponent(final String id, final Class<? extends ProjectComponent> type) {
        if (type.equals(StandardViewpoint.class)) {
            setViewpoint(new StandardViewpoint(id), true);
        } else if (type.equals(InterpolatedViewpoint.class)) {
            setViewpoint(new InterpolatedViewpoint(id), true);
        } else if (type.equals(LocationTransition.class)) {
            addTransition(new LocationTransition(id), true);
        } else if (type.equals(CardLink.class)) {
            addCardLink(new CardLink(id), true);
        } else if (type.equals(SoundClip.class)) {
            addSoundClip(new SoundClip(id), true);
        } else if (type.equals(SoundSequence.class)) {
            addSoundSequence(new SoundSequence(id), true);
        } else if (type.equals(SceneLocationLayer.class)) {
            addLocationLayer(new SceneLocationLayer(id), true);
        }
    }

    /**
     * insertIndex is ignored because each item is appended at the end of its list; a viewpoint
     * replaces the current one.
     */
    @Override
    public void addChildComponent(final ProjectComponent child, final int insertIndex) {
        // instanceof is used here, so subclasses are accepted, unlike the class-equality checks in
        // the id-based overload.
        if (child instanceof AbstractViewpoint) {
            setViewpoint((AbstractViewpoint)child, true);
        } else if (child instanceof LocationTransition) {
            addTransition((LocationTransition)child, true);
        } else if (child instanceof CardLink) {
            addCardLink((CardLink)child, true);
        } else if (child instanceof SoundClip) {
            addSoundClip((SoundClip)child, true);
        } else if (child instanceof SoundSequence) {
            addSoundSequence((SoundSequence)child, true);
        } else if (child instanceof SceneLocationLayer) {
            addLocationLayer((SceneLocationLayer)child, true);
        }
    }

    /**
     * Viewpoints are matched by exact class, and either one clears the current viewpoint, after
     * which the getters use their defaults.
     */
    @Override
    public void removeChildComponent(final ProjectComponent child) {
        if (child.getClass().equals(StandardViewpoint.class) || child.getClass().equals(InterpolatedViewpoint.class)) {
            setViewpoint(null, true);
        } else if (child instanceof LocationTransition) {
            removeTransition((LocationTransition)child, true);
        } else if (child instanceof CardLink) {
            removeCardLink((CardLink)child, true);
        } else if (child instanceof SoundClip) {
            removeSoundClip((SoundClip)child, true);
        } else if (child instanceof SoundSequence) {
            removeSoundSequence((SoundSequence)child, true);
        } else if (child instanceof SceneLocationLayer) {
            removeLocationLayer((SceneLocationLayer)child, true);
        }
    }

    @Override
    public final Icon getIcon() {
        return LOCATION_ICON;
    }

    /**
     * List.add accepts duplicates, so adding the same layer twice puts it in the list twice and
     * registers it twice.
     */
    private final void addLocationLayer(final SceneLocationLayer layer, final boolean notify) {
        locationLayers.add(layer);
        registerChild(layer, notify);
    }

    /**
     * List.remove removes only the first equal occurrence, and removeChild is called whether or
     * not the layer was found.
     */
    private final void removeLocationLayer(final SceneLocationLayer layer, final boolean notify) {
        locationLayers.remove(layer);
        removeChild(layer, notify);
    }

    private void addTransition(final LocationTransition locationTransition, final boolean notify) {
        transition.add(locationTransition);
        registerChild(locationTransition, notify);
    }

    private void removeTransition(final LocationTransition locationTransition, final boolean notify) {
        transition.remove(locationTransition);
        removeChild(locationTransition, notify);
    }

    private void addCardLink(final CardLink cardLink, final boolean notify) {
        cardLinks.add(cardLink);
        registerChild(cardLink, notify);
    }

    private void removeCardLink(final CardLink cardLink, final boolean notify) {
        cardLinks.remove(cardLink);
        removeChild(cardLink, notify);
    }

    private void addSoundClip(final SoundClip clip, final boolean notify) {
        soundClips.add(clip);
        registerChild(clip, notify);
    }

    private void removeSoundClip(final SoundClip clip, final boolean notify) {
        soundClips.remove(clip);
        removeChild(clip, notify);
    }

    private void addSoundSequence(final SoundSequence sequence, final boolean notify) {
        soundSequences.add(sequence);
        registerChild(sequence, notify);
    }

    private void removeSoundSequence(final SoundSequence sequence, final boolean notify) {
        soundSequences.remove(sequence);
        removeChild(sequence, notify);
    }

    /**
     * File.listFiles returns null when the directory does not exist or cannot be listed; that
     * array is handed to every layer as-is.
     */
    private void autoLoadImages(final IOFileType type) {
        final File directory = getIODirectory(type);
        final File[] files = directory.listFiles();

        for (final SceneLocationLayer layer : getLayers()) {
            layer.autoLoadImages(type, files);
        }
    }

    /**
     * The old viewpoint is removed using the caller's notify flag, while a non-null replacement is
     * always registered with notify true; passing null just clears the field.
     */
    private void setViewpoint(final AbstractViewpoint viewpoint, final boolean notify) {
        if (this.viewpoint != null) {
            removeChild(this.viewpoint, notify);
        }
        this.viewpoint = viewpoint;
        if (this.viewpoint != null) {
            registerChild(viewpoint, true);
        }
    }
}
