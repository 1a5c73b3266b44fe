package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.layeredimage.LayeredImage;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LinkedGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.MotionKeyframesGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.PlayListGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.ShadowGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SlideGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SpriteSequenceGraphic;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.vecmath.Point3d;

/**
 * Represents a location/map layer and is attached to a {@link SceneLocation}. It
 * contains a list of {@link LocationLayerGraphic graphics} which can be used
 * for map/location visualization.
 * 
 * @category Model
 */
public class SceneLocationLayer extends ProjectComponent
{
    public static final Icon MULTI_ICON = IconLoader.loadIcon("silk/photos.png");

    /**
     * Converts a string ref-mesh-ID to a location-layer-ID by stripping the
     * leading "REF" prefix, if present.
     * 
     * @param refMeshID
     *            The ref-mesh-ID.
     * @return The location-layer-ID.
     */
    public static String toLocationLayerID(String refMeshID)
    {
        String result = refMeshID;
        // Only an exact upper-case "REF" prefix is stripped. Example: "REF12" gives "12", and
        // "ref12" is returned unchanged. A null argument throws.
        if(refMeshID.startsWith("REF"))
            result = refMeshID.substring("REF".length());
        return result;
    }

    public SceneLocationLayer(String id)
    {
        this(id, null);
    }

    public SceneLocationLayer(SceneLayer sceneLayer)
    {
        this(sceneLayer.getID(), sceneLayer);
    }

    @Override
    public Icon getIcon()
    {
        // More than one graphic gets the shared multi icon, and no graphics gets the empty icon.
        // Exactly one graphic uses the icon of that graphic.
        if(graphics.size() > 1)
            return MULTI_ICON;
        else if(graphics.isEmpty())
            return LayeredImageGraphic.EMPTY_ICON;
        else
            return getDefaultGraphic().getIcon();
    }

    /**
     * Gets the attached {@link SceneLayer} which represents the entire layer.
     * 
     * @return The attached {@link SceneLayer}.
     */
    public SceneLayer getSceneLayer()
    {
        return sceneLayer.resolve();
    }

    /**
     * Attaches a new {@link SceneLayer} to this location.
     * 
     * @param sceneLayer
     *            The new {@link SceneLayer}.
     */
    public void setSceneLayer(SceneLayer sceneLayer)
    {
        this.sceneLayer = new Reference<SceneLayer>(this, sceneLayer);
        fireModified();
    }

    /**
     * Gets the transition scalar when approaching to or falling back from a
     * scene.
     * 
     * @return The float value between 0 and 1.
     */
    public float getApproachTransition()
    {
        return approachTransition;
    }

    /**
     * Sets the transition scalar when approaching to or falling back from a
     * scene.
     * 
     * @param approachTransition
     *            The float value between 0 and 1.
     * @see #getApproachTransition()
     */
    public void setApproachTransition(float approachTransition)
    {
        this.approachTransition = approachTransition;
        fireModified();
    }

    /**
     * Gets the haze color when approaching to or falling back from a scene. If
     * the haze amount is <code>0.0</code> this value can be ignored.
     * 
     * @return The haze <code>Color</code>.
     */
    public Color getHazeColor()
    {
        return hazeColor;
    }

    public Color getHazeBlendColor()
    {
        // The haze amount in 0..1 becomes the alpha channel. Example: 0.5 gives (int)127.5 = 127.
        // Values outside 0..1 make the Color constructor throw.
        final int hazeAlpha = (int)(hazeAmount * 255.0f);
        return new Color(hazeColor.getRed(), hazeColor.getGreen(), hazeColor.getBlue(), hazeAlpha);
    }

    /**
     * Sets the haze color when approaching to or falling back from a scene.
     * 
     * @param hazeColor
     *            The haze <code>Color</code> to set.
     */
    public void setHazeColor(Color hazeColor)
    {
        assert hazeColor != null : "hazeColor is null";

        this.hazeColor = hazeColor;
        // Cached images of the graphics include the haze, so they are cleared here and rebuilt
        // with the new color.
        for(LocationLayerGraphic graphic : graphics)
            graphic.clearCacheImage();
        fireModified();
    }

    /**
     * Gets the amount of haze which is blended on top of this layer when
     * approaching to or falling back from a scene. Thereby
     * <code>1.0</code> means full {@link #getHazeBlendColor() haze color} and
     * <code>0.0</code> none.
     *
     * @return The amount of blending.
     */
    public float getHazeAmount()
    {
        return hazeAmount;
    }

    /**
     * Sets the amount of haze which should be used when approaching to a scene.
     *
     * @param hazeAmount
     *            The amount of blending when approaching to a scene between
     *            <code>0.0</code> (none) and <code>1.0</code> (full).
     */
    public void setHazeAmount(float hazeAmount)
    {
        this.hazeAmount = hazeAmount;
        // The haze amount is part of the cached images, just like the haze color.
        for(LocationLayerGraphic graphic : graphics)
            graphic.clearCacheImage();
        fireModified();
    }

    public String getSceneLayerID()
    {
        SceneLayer sceneLayer = getSceneLayer();
        return sceneLayer == null ? null : sceneLayer.getID();
    }

    /**
     * Gets the reference point for this location. If the {@link SceneLayer
     * scene layer} is attached, its offset reference point will be returned,
     * otherwise the origin.
     *
     * @return The reference point.
     */
    public Point3d getRefPoint()
    {
        SceneLayer sceneLayer = getSceneLayer();
        // Each call without a scene layer returns a new origin point, so callers may modify the
        // result.
        return sceneLayer == null ? new Point3d() : sceneLayer.getOffsetRefPoint();
    }

    public boolean isBackground()
    {
        SceneLayer sceneLayer = getSceneLayer();
        // A location with no resolvable scene layer is treated as background.
        return sceneLayer == null ? true : sceneLayer.isBackground();
    }

    /**
     * Gets the default graphic attached to this layer which should be used to
     * generate the layer image.
     *
     * @return The {@link LocationLayerGraphic} or <code>null</code> if empty.
     */
    public LocationLayerGraphic getDefaultGraphic()
    {
        // The first call to this method runs updateImages once before returning the first graphic.
        // After that the flag skips the call, so later image changes must be triggered explicitly.
        if(!graphicsInitialized)
        {
            updateImages();
            graphicsInitialized = true;
        }
        return CollectionUtils.first(graphics);
    }

    public List<LocationLayerGraphic> getGraphics()
    {
        return graphics;
    }

    public void addGraphic(LocationLayerGraphic graphic)
    {
        addGraphic(graphic, true);
    }

    public void moveGraphic(LocationLayerGraphic graphic, int newIndex)
    {
        if(graphics.contains(graphic))
        {
            final int oldIndex = graphics.indexOf(graphic);
            if(newIndex == oldIndex)
                return;
            removeGraphic(graphic, true);
            // Removing the graphic first shifts every later element down by one, so a target index
            // past the old position is reduced by one to land at the requested slot. Example:
            // moving index 1 to 3 in a list of four reinserts at index 2 after removal.
            addGraphic(graphic, newIndex < oldIndex ? newIndex : newIndex - 1, true);
        }
    }

    public List<LocationLayerGraphic> getGraphicsForState(SceneLayer layer, SceneLayerState state, boolean useDefaultIfEmpty)
    {
        final List<LocationLayerGraphic> result = new ArrayList<>();
        // A null state matches no graphic and always falls through to the fallback rules below.
        // The layer argument must not be null whenever no graphic matched.
        if(state != null)
        {
            for(LocationLayerGraphic graphic : graphics)
                if(graphic.getAttachedStates().contains(state))
                    result.add(graphic);
        }
        // The fallback also applies when a state was given but no graphic is attached to it.
        if(result.isEmpty())
        {
            // If the scene layer defines no states, a state match cannot be expected, so every
            // graphic applies. Otherwise only the default graphic is used, and only when
            // requested.
            if(layer.getStates().isEmpty())
            {
                result.addAll(graphics);
            }
            else
            {
                if(useDefaultIfEmpty)
                    CollectionUtils.addIfNotNull(result, getDefaultGraphic());
            }
        }

        return result;
    }

    public boolean isEmpty()
    {
        // The && binds tighter than ||, so the layer is empty when there are no graphics, or when
        // there is exactly one graphic and that graphic is empty.
        return graphics.isEmpty() || (getDefaultGraphic().isEmpty()) && graphics.size() == 1;
    }

    public Rectangle4d getMarginsRegion()
    {
        return getParentComponent().getMarginsRegion();
    }

    @Override
    public SceneLocation getParentComponent()
    {
        return (SceneLocation)super.getParentComponent();
    }

    @Override
    public void addChildComponent(String id, Class<? extends ProjectComponent> type)
    {
        if(LocationLayerGraphic.class.isAssignableFrom(type))
        {
            LocationLayerGraphic graphic = LocationLayerGraphic.newInstanceForID(id, type);
            if(graphic != null)
                addGraphic(graphic, true);
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child, int insertIndex)
    {
        if(child instanceof LocationLayerGraphic)
            addGraphic((LocationLayerGraphic)child, insertIndex, true);
    }

    @Override
    public void removeChildComponent(ProjectComponent child)
    {
        if(child instanceof LocationLayerGraphic)
            removeGraphic((LocationLayerGraphic)child, true);
    }

    @Override
    public String toString()
    {
        return getParentComponent().getDisplayName(false) + "." + getDisplayName(false);
    }

    protected void autoLoadImages(IOFileType type, final File[] files)
    {
        LocationLayerGraphic defaultGraphic = getDefaultGraphic();
        if(defaultGraphic instanceof LayeredImageGraphic)
            ((LayeredImageGraphic)defaultGraphic).autoLoadImages(type, getParentComponent().getFilenameFormat(type), files);
    }

    protected void updateImages()
    {
        // The first graphic is read straight from the list and not through getDefaultGraphic,
        // because getDefaultGraphic calls this method while the initialized flag is still false.
        LocationLayerGraphic defaultGraphic = CollectionUtils.first(graphics);
        if(defaultGraphic instanceof LayeredImageGraphic)
            ((LayeredImageGraphic)defaultGraphic).updateImages();

        for(LayeredImageGraphic graphic : getDescendantsByType(LayeredImageGraphic.class, new ArrayList<LayeredImageGraphic>()))
            graphic.updateImages();
    }

    private SceneLocationLayer(String id, SceneLayer sceneLayer)
    {
        super(id);

        graphics = new ArrayList<>();
        // Without a scene layer, the reference is created without an owner.
        this.sceneLayer = sceneLayer == null ? new Reference<SceneLayer>() : new Reference<SceneLayer>(this, sceneLayer);

        registerChildType(LayeredImageGraphic.class, LayeredImageGraphic.ICON, true);
        registerChildType(SpriteSequenceGraphic.class, SpriteSequenceGraphic.ICON, true);
        registerChildType(MotionKeyframesGraphic.class, MotionKeyframesGraphic.ICON, true);
        registerChildType(PlayListGraphic.class, PlayListGraphic.ICON, true);
        registerChildType(HoleGraphic.class, HoleGraphic.ICON, true);
        registerChildType(LinkedGraphic.class, LinkedGraphic.ICON, true);
        registerChildType(SlideGraphic.class, SlideGraphic.ICON, true);
        registerChildType(ShadowGraphic.class, ShadowGraphic.ICON, true);

        setChildComparator(new Comparator<ProjectComponent>()
        {
            @Override
            public int compare(ProjectComponent o1, ProjectComponent o2)
            {
                // Children are ordered by their position in the graphics list, so the component
                // tree shows the same order as the list. A component not in the list gets index -1
                // and sorts first.
                return Integer.valueOf(graphics.indexOf(o1)).compareTo(graphics.indexOf(o2));
            }
        });
    }

    private void addGraphic(LocationLayerGraphic graphic, boolean notify)
    {
        graphics.add(graphic);
        registerChild(graphic, notify);
    }

    private void addGraphic(LocationLayerGraphic graphic, int index, boolean notify)
    {
        // An index outside 0..size, including -1, appends the graphic at the end instead of
        // throwing.
        if(index >= 0 && index <= graphics.size())
            graphics.add(index, graphic);
        else
            graphics.add(graphic);

        registerChild(graphic, notify);
    }

    private void removeGraphic(LocationLayerGraphic graphic, boolean notify)
    {
        graphics.remove(graphic);
        removeChild(graphic, notify);
    }

    private final List<LocationLayerGraphic> graphics;
    private Reference<SceneLayer> sceneLayer;
    private float approachTransition = 0.5f;
    private Color hazeColor = Color.WHITE;
    private float hazeAmount = 0.0f;

    private boolean graphicsInitialized;

    public static class Transcoder extends ProjectComponent.Transcoder<SceneLocationLayer>
    {
        public Transcoder()
        {
            super(ELEMENT_NAME, SceneLocationLayer.class);
            // The images field has a transcoder but is not read in decode.
            setFieldTranscoder(FIELD_IMAGES, new LayeredImage.Transcoder());
            setFieldTranscoder(FIELD_GRAPHICS,
                    new SpriteSequenceGraphic.Transcoder(),
                    new MotionKeyframesGraphic.Transcoder(),
                    new LayeredImageGraphic.Transcoder(),
                    new PlayListGraphic.Transcoder(),
                    new HoleGraphic.Transcoder(),
                    new LinkedGraphic.Transcoder(),
                    new SlideGraphic.Transcoder(),
                    new ShadowGraphic.Transcoder());
        }

        @Override
        protected SceneLocationLayer decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren)
        {
            final List<Object> graphics = decodedChildren.getAll(FIELD_GRAPHICS);

            // Graphics are added without notification while decoding, so no change events fire on
            // a half-built object. Their order in the file becomes the list order.
            SceneLocationLayer result = new SceneLocationLayer(id, null);
            for(int i = 0; i < graphics.size(); ++i)
                result.addGraphic((LocationLayerGraphic)graphics.get(i), false);
            // The scene layer is stored by its encoded ID and resolved later through
            // getSceneLayer. If the attribute is missing, the reference gets null.
            result.sceneLayer = new Reference<SceneLayer>(result, attributes.get(ATTR_SCENE_LAYER));

            // Missing attributes keep the field defaults: transition 0.5, white haze, haze amount
            // 0.
            if(attributes.containsKey(ATTR_APPROACH_TRANSITION))
                result.approachTransition = Float.valueOf(attributes.get(ATTR_APPROACH_TRANSITION));
            if(attributes.containsKey(ATTR_HAZE_COLOR))
                result.hazeColor = ColorUtils.toColor(Integer.valueOf(attributes.get(ATTR_HAZE_COLOR)));
            if(attributes.containsKey(ATTR_HAZE_AMOUNT))
                result.hazeAmount = Float.valueOf(attributes.get(ATTR_HAZE_AMOUNT));

            return result;
        }

        @Override
        protected void getAttributes(SceneLocationLayer object, Map<String, String> destination)
        {
            super.getAttributes(object, destination);
            destination.put(ATTR_SCENE_LAYER, object.sceneLayer.encode());
            destination.put(ATTR_APPROACH_TRANSITION, Float.toString(object.approachTransition));
            destination.put(ATTR_HAZE_COLOR, Integer.toString(ColorUtils.toIntARGB(object.hazeColor)));
            destination.put(ATTR_HAZE_AMOUNT, Float.toString(object.hazeAmount));
        }

        @Override
        protected void getChildren(SceneLocationLayer object, MultiMap<String, Object> destination)
        {
            // Writing children in list order keeps the graphic order across a save and load.
            for(LocationLayerGraphic graphic : object.graphics)
                destination.putLast(FIELD_GRAPHICS, graphic);
        }

        private static final String ELEMENT_NAME = "LocationLayer";
        private static final String ATTR_SCENE_LAYER = "sceneLayer";
        private static final String ATTR_APPROACH_TRANSITION = "approachTransition";
        private static final String ATTR_HAZE_COLOR = "hazeColor";
        private static final String ATTR_HAZE_AMOUNT = "hazeAmount";
        private static final String FIELD_IMAGES = "layeredImages";
        private static final String FIELD_GRAPHICS = "graphics";
    }
}
