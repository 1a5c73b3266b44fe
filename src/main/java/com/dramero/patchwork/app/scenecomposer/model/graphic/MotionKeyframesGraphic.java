/*
 * Renders a child layer graphic cut into parts, where each part follows the animated position,
 * rotation and scale of one node in a COLLADA scene graph. Setters and refresh only mark the
 * animation dirty. updateAnimation then rebuilds the per-node keyframes, cutout rectangles, cached
 * part images and back-to-front draw order on the next preload, duration or image request.
 * Optional ortho and cutout frame meshes define the world rectangles that map scene coordinates to
 * output pixels and to the child image. The nested Transcoder stores the settings as string
 * attributes and rebuilds an instance from them.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.animation.MultiPropertyKeyframes;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.COLLADALoader;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.VectorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * A graphic that animates an image with MotionKeyframes object.
 */
public class MotionKeyframesGraphic extends LocationLayerGraphic {

    /**
     * Name prefixes for nodes offered as frame meshes: the possible-ID lists match a prefix
     * followed by any characters.
     */
    public static final String ORTHO_FRAME_PREFIX="OFRAME";
    public static final String CUTOUT_FRAME_PREFIX="CFRAME";
    
    public static final Icon ICON = IconLoader.loadIcon("silk/chart_line.png");    
    private static final Logger LOGGER = Logger.getLogger(MotionKeyframesGraphic.class);

    /**
     * Applied per frame in getCurrentTransform: ABSOLUTE uses the keyframed value as is, while the
     * relative modes subtract the node's starting or ending display position or angle first.
     */
    public static enum KeyframeMode {
        RELATIVE_TO_START                   { public String toString() {return "Relative to Start";} },
        RELATIVE_TO_END                     { public String toString() {return "Relative to End";} },
        ABSOLUTE                            { public String toString() {return "Absolute";} },
        ;
    }
    private KeyframeMode translationKeyframeMode = KeyframeMode.ABSOLUTE;
    private KeyframeMode rotationKeyframeMode = KeyframeMode.ABSOLUTE;
    
    private boolean pixelSnapEnabled = true;
    /**
     * Later loads use only this file's name, resolved against a COLLADA IO directory when used;
     * decode stores the attribute text as given.
     */
    private File animationColladaFile;
    /**
     * Insertion order is what gets serialized; drawing uses the separate distance-ordered list.
     */
    private List<String> animationNodeNames = new ArrayList<String>();
    private String orthoFrameMeshID;
    private String cutoutFrameMeshID;    
    /**
     * The child graphic whose image is cut into parts; resolved through the Reference each time
     * getGraphic is called.
     */
    private Reference<LocationLayerGraphic> graphic = new Reference<LocationLayerGraphic>();
    
    // anim vars
    private SceneGraph sceneGraph;
    /**
     * Draw order rebuilt by updateAnimation, sorted by descending pivot coordinate along the
     * normal axis, so the last entry is painted on top.
     */
    private final List<String> nodeNamesOrderedByDistance;
    /**
     * Only names whose MotionKeyframes could be built have an entry; getImage skips the rest.
     */
    private final Map<String,MotionKeyframes> keyframesByNodeName;    
    /**
     * Pivot-mesh bounds as fractions of the frame (0..1) with y already flipped to image
     * orientation; absent when no pivot mesh, child or frame exists.
     */
    private final Map<String,Rectangle4d> cutoutBoundsByNodeName;
    /**
     * Filled only when the child is not animated and the node has fewer than two scale keyframes;
     * otherwise parts are cut on every frame.
     */
    private final Map<String,BufferedImage> partImagesByNodeName;
    /**
     * Largest last keyframe over all nodes; getDurationInMillis treats it as seconds.
     */
    private double maxKeyframe;
    /**
     * Dirty flag: set by clearAnimation, cleared only at the end of a full updateAnimation.
     */
    private boolean animationNeedsUpdate;
    /**
     * Normal axes fall back to Y when no frame mesh is found; otherwise they are the thinnest
     * dimension of the frame mesh's bounding box.
     */
    private GeometricAxis normalAxis = GeometricAxis.Y, cutoutNormalAxis = GeometricAxis.Y;
    /**
     * World-unit rectangles in the plane perpendicular to the matching normal axis; null when the
     * mesh ID is unset or no mesh is found.
     */
    private Rectangle4d orthoFrame, cutoutFrame;
    private MultiPropertyKeyframes keyframes;


    /**
     * The caches are created before clearAnimation, so the first preload or image request builds
     * them.
     */
    public MotionKeyframesGraphic(String id) {
        super(id);
        this.keyframesByNodeName = new HashMap<String, MotionKeyframes>();
        this.cutoutBoundsByNodeName = new HashMap<String, Rectangle4d>();
        this.partImagesByNodeName = new HashMap<String, BufferedImage>();
        this.nodeNamesOrderedByDistance = new ArrayList<String>();

        this.clearAnimation();
    }

    /**
     * Only the file name is returned, not its directory.
     */
    public String getInputFilename() {
        File file = this.getInputFile();
        return file == null ? null : file.getName();
    }

    /**
     * The name is resolved against this graphic's COLLADA IO directory; dropping the cached scene
     * graph forces getSceneGraph to reload from the new file.
     */
    public void setInputFilename(String inputFilename) {
        this.animationColladaFile = inputFilename == null ? null : new File(this.getIODirectory(IOFileType.COLLADA), inputFilename);
        this.sceneGraph = null;
        this.clearAnimation();
        this.fireModified();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getAnimationNodeNames() {
        return animationNodeNames;
    }

    /**
     * A null collection leaves the list empty.
     */
    public void setAnimationNodeNames(Collection<String> names) {
        this.animationNodeNames.clear();
        if (names != null) {
            this.animationNodeNames.addAll(names);
        }
        this.clearAnimation();
        this.fireModified();
    }
    
    /**
     * A name already present is appended again: the maps keyed by name hold one entry for it,
     * while the draw-order list holds it twice, so it is painted twice.
     */
    public void addAnimationNodeName(String nodeName) {
        this.animationNodeNames.add(nodeName);
        this.clearAnimation();
        this.fireModified();
    }
    
    /**
     * Empty when no scene graph can be loaded.
     */
    public List<String> getPossibleAnimationNodeNames() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = this.getSceneGraph();
        if (sceneGraph != null) {
            for (SceneGraphNode node : sceneGraph.getAnimatedNodes()) {
                result.add(node.getName());
            }
        }
        return result;
    }

    public String getOrthoFrameMeshID() {
        return orthoFrameMeshID;
    }

    /**
     * The ortho frame is recomputed right away; the cutout bounds and part images that depend on
     * it are rebuilt on the next updateAnimation.
     */
    public void setOrthoFrameMeshID(String orthoFrameName) {
        this.orthoFrameMeshID = orthoFrameName;
        this.clearAnimation();
        this.updateOrthoFrame();        
        this.fireModified();
    }
    
    public String getCutoutFrameMeshID() {
        return cutoutFrameMeshID;
    }

    /**
     * Same pattern as setOrthoFrameMeshID, for the frame that locates parts inside the child
     * image.
     */
    public void setCutoutFrameMeshID(String cutoutFrameMeshID) {
        this.cutoutFrameMeshID = cutoutFrameMeshID;
        this.clearAnimation();
        this.updateCutoutFrame();
        this.fireModified();
    }
    
    /**
     * Lists the scene nodes whose names match the ortho prefix pattern; empty without a scene
     * graph.
     */
    public List<String> getPossibleOrthoFrameMeshIDs() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = this.getSceneGraph();
        if (sceneGraph != null) {
            Pattern namePattern = Pattern.compile(ORTHO_FRAME_PREFIX + ".*");
            for (SceneGraphNode node : sceneGraph.getNodes(namePattern)) {
                result.add(node.getName());
            }
        }
        return result;            
    }

    /**
     * Same as getPossibleOrthoFrameMeshIDs, using the cutout prefix.
     */
    public List<String> getPossibleCutoutFrameMeshIDs() {
        List<String> result = new ArrayList<String>();
        SceneGraph sceneGraph = this.getSceneGraph();
        if (sceneGraph != null) {
            Pattern namePattern = Pattern.compile(CUTOUT_FRAME_PREFIX + ".*");
            for (SceneGraphNode node : sceneGraph.getNodes(namePattern)) {
                result.add(node.getName());
            }
        }
        return result;            
    }

    /**
     * May be null; isEmpty, getImage, getGraphicOffset and getCutoutBounds check for that before
     * using it.
     */
    public LocationLayerGraphic getGraphic() {
        return graphic.resolve();
    }

    /**
     * The new Reference is owned by this graphic.
     */
    public void setGraphic(LocationLayerGraphic graphic) {
        this.graphic = new Reference<LocationLayerGraphic>(this, graphic);
        this.fireModified();
    }

    public KeyframeMode getTranslationKeyframeMode() {
        return translationKeyframeMode;
    }

    /**
     * Read only when each frame's transform is computed, so the cached animation does not need
     * rebuilding.
     */
    public void setTranslationKeyframeMode(KeyframeMode translationKeyframeMode) {
        this.translationKeyframeMode = translationKeyframeMode;
        this.fireModified();
    }

    public KeyframeMode getRotationKeyframeMode() {
        return rotationKeyframeMode;
    }

    /**
     * Like the translation mode, this takes effect on the next drawn frame.
     */
    public void setRotationKeyframeMode(KeyframeMode rotationKeyframeMode) {
        this.rotationKeyframeMode = rotationKeyframeMode;
        this.fireModified();
    }

    public boolean isPixelSnapEnabled() {
        return pixelSnapEnabled;
    }

    /**
     * Affects only whether positions at the start or end point are rounded in getCurrentTransform.
     */
    public void setPixelSnapEnabled(boolean pixelSnapEnabled) {
        this.pixelSnapEnabled = pixelSnapEnabled;
        this.fireModified();
    }

    /**
     * Keeps the loaded scene graph and marks the per-node caches for rebuild.
     */
    public void refresh() {
        this.clearAnimation();
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    /**
     * Reported as animated whether or not the child graphic is.
     */
    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {
        this.updateAnimation();
        BufferedImage result = this.getDestinationImage();
        this.getImage(elapsedFraction, result);
        return result;
    }

    @Override
    public int getDurationInMillis() {
        this.updateAnimation();
        return (int)(1000 * this.maxKeyframe);
    }

    @Override
    public boolean isEmpty() {
        return this.getGraphic() == null || this.getGraphic().isEmpty();
    }

    @Override
    public boolean publish() {
        File inputFile = this.getInputFile();
        if (inputFile == null) {
            return false;
        }
        else {
            String publishedFilename = this.getPublishedFilename();
            long lastModified = getLastModified();
            long fileLastModified = ResourceManager.getLastModification(publishedFilename);
            if (lastModified > fileLastModified) {
                try {
                    FileUtils.copyNIO(inputFile, new File(ResourceManager.getPublishDir(), publishedFilename));
                    return true;
                } catch(FileNotFoundException ignore) {
                    LOGGER.warn("File not found: " + inputFile);
                } catch (IOException ex) {
                    LOGGER.warn(ex);
                }
            }

            return false;
        }
    }

    @Override
    public void preload() {
        this.updateAnimation();
    }
    
    /**
     * Writes one PNG per 41 ms of duration to the snapshot directory, named with the ID plus a
     * three-digit index. For example, 2000 ms gives 48 sample frames at a step of 1/48, so the
     * fractions run from 0 up to about 47/48 (float accumulation can shift the count by one), and
     * 1 is appended last.
     */
    public void saveSamples() {
        this.updateAnimation();
        final int durationInMillis = this.getDurationInMillis();
        final int sampleFrames = durationInMillis / 41;
        final float sampleStepSize = 1f / sampleFrames;
        List<Float> sampleFractions = new ArrayList<Float>();
        for(float f=0; f < 1; f += sampleStepSize) {
            sampleFractions.add(f);
        }
        sampleFractions.add(1f);
        File snapshotDir = PatchworkComposerProperties.getIODirectory(IOFileType.SNAPSHOT);
        DecimalFormat indexFormat = new DecimalFormat("000");
        for(int i=0; i < sampleFractions.size(); i++) {
            float fraction = sampleFractions.get(i);
            Dimension size = this.getOutputSize();
            // Each sample gets a fresh transparent ARGB image of the output size, independent of
            // getDestinationImage.
            BufferedImage frameImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            getImage(fraction, frameImage);
            String filename = getID() + indexFormat.format(i) + ".png";
            try {
                // A failed save is printed and the loop goes on to the next fraction.
                ImageUtils.saveImage(frameImage, new File(snapshotDir, filename));
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Wipes the destination to transparent with the Clear composite, then paints each visible part
     * with SrcOver using the child image at the same fraction. Without the wipe, a reused
     * destination image would keep earlier frames.
     */
    private void getImage(float elapsedFraction, BufferedImage destination) {
        Graphics2D g2 =  (Graphics2D)destination.getGraphics();
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0, 0, destination.getWidth(), destination.getHeight());

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setComposite(AlphaComposite.SrcOver);
        LocationLayerGraphic graphic = this.getGraphic();
        BufferedImage graphicImage = graphic == null ? null : graphic.getImage(elapsedFraction);
        if (graphicImage != null) {
            // Parts are painted farthest-first, so nearer pivots along the normal axis cover
            // farther ones.
            for(String nodeName : nodeNamesOrderedByDistance) {
                MotionKeyframes keyframes = keyframesByNodeName.get(nodeName);
                // Names whose keyframes failed to build have no entry and are skipped, as are
                // parts scaled to 0.2 or less.
                if (keyframes != null && this.isVisible(elapsedFraction, keyframes)) {
                    BufferedImage subImage = partImagesByNodeName.get(nodeName);
                    // No cached part means the child is animated or the node scales over time, so
                    // the part is cut and scaled at this fraction.
                    if (subImage == null) {
                        subImage = this.getPartImage(elapsedFraction, graphicImage, nodeName);
                    }
                    if (subImage == null) {
                        continue;
                    }
                    if (LOGGER.isDebugEnabled()) {
                    }
                    Rectangle4d cutoutBounds = this.cutoutBoundsByNodeName.get(nodeName);
                    // A missing cutout bound is passed as null, and the offset then falls back to
                    // the child's output-bounds origin.
                    AffineTransform transform = this.getCurrentTransform(elapsedFraction, keyframes, cutoutBounds);
                    g2.drawImage(subImage, transform, null);
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
        }
        // Releases the Graphics2D created for this frame.
        g2.dispose();        
    }

    /**
     * Cuts a node's rectangle out of the child image and resizes it by the combined child and
     * parent scale. Without cutout bounds, the whole image is returned unscaled. For example, with
     * a 400x300 child and fractions (0.25, 0.5, 0.5, 0.25), the pixel rectangle is (100, 150, 200,
     * 75), which grows by 5 on every side to (95, 145, 210, 85).
     */
    private BufferedImage getPartImage(float elapsedFraction, BufferedImage fullImage, String nodeName) {
        Rectangle4d cutoutBoundsProportional = this.cutoutBoundsByNodeName.get(nodeName);
        if (cutoutBoundsProportional == null) {
            return fullImage;
        }
        // The proportions are mapped with the child's output size, not with the size of the image
        // passed in.
        Dimension graphicSize = this.getGraphic().getOutputSize();
        Rectangle4d sourceImageBounds = new Rectangle4d(0, 0, graphicSize.width, graphicSize.height).fromProportional(cutoutBoundsProportional);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(nodeName + " graphic bounds: " + this.getGraphic().getOutputBounds());
            LOGGER.debug(nodeName + " sub bounds: " + cutoutBoundsProportional);
        }
        
        final int fluff = 5;
        Rectangle rect = sourceImageBounds.asAWTRectangle();
        rect.grow(fluff, fluff);
        
        BufferedImage result = null;
        try {
            // On a RasterFormatException the warning is logged and result stays null.
            result = ImageUtils.safeSubimage(fullImage, rect.x, rect.y, rect.width, rect.height);
        } catch(RasterFormatException ex) {
            LOGGER.warn("Raster Format Exception: ", ex);
        }

        MotionKeyframes keyframes = keyframesByNodeName.get(nodeName);
        // scale the part image itself when its combined scale differs from 1
        if (keyframes != null) {
            // Example: child scale (2, 1) times parent scale (0.5, 0.5) gives (1, 0.5), so only
            // the height is halved.
            Point2D.Double partScale = this.getPartScale(elapsedFraction, keyframes);
            if (partScale.x != 1 || partScale.y != 1) {
                result = ImageUtils.scale(result, (float)partScale.x, (float)partScale.y);
            }
        }
        return result;
    }

    private void clearAnimation() {
        this.animationNeedsUpdate = true;
    }

    /**
     * Does nothing unless dirty. Otherwise it empties every cache and recomputes both frames
     * before the node loop, because getCutoutBounds reads orthoFrame and cutoutFrame. Each
     * configured node then gets its keyframes, cutout bounds, an optional cached part image and
     * its share of the overall length.
     */
    private void updateAnimation() {
        if (!this.animationNeedsUpdate) {
            return;
        }
        this.keyframesByNodeName.clear();
        this.cutoutBoundsByNodeName.clear();
        this.nodeNamesOrderedByDistance.clear();
        this.partImagesByNodeName.clear();
        this.maxKeyframe = 0;

        LocationLayerGraphic graphic = this.getGraphic();
        BufferedImage graphicImage = null;
        // The child image is fetched once at fraction 0, and only for a static child, since only
        // then can parts be cut in advance.
        if (graphic != null && !graphic.isAnimated()) {
            graphicImage = graphic.getImage(0);
        }
        this.updateOrthoFrame();
        this.updateCutoutFrame();
        
        SceneGraph sceneGraph = this.getSceneGraph();
        if (sceneGraph != null && !animationNodeNames.isEmpty()) {

            for(String nodeName: this.animationNodeNames) {

                try {
                    // Building MotionKeyframes for a node may throw IllegalArgumentException,
                    // which the catch below turns into skipping that node.
                    MotionKeyframes keyframes = new MotionKeyframes(sceneGraph, nodeName);
                    Rectangle4d cutoutBounds = getCutoutBounds(keyframes);
                    this.keyframesByNodeName.put(nodeName, keyframes);
                    if (cutoutBounds != null) {
                        this.cutoutBoundsByNodeName.put(nodeName, cutoutBounds);
                    }

                    // if there is at most one scale keyframe then we can create part images
                    if (graphicImage != null && keyframes.getScaleKeyframeCount() < 2) {
                        // The part is cut using the scale at fraction 0, which the cache then
                        // reuses for every fraction.
                        BufferedImage partImage = getPartImage(0, graphicImage, nodeName);
                        this.partImagesByNodeName.put(nodeName, partImage);
                    }

                    // track the last keyframe so our length is dynamic
                    double thisMaxKeyframe = keyframes.getMaxKeyframe();
                    // Example: nodes ending at 1.2 and 3.0 leave maxKeyframe at 3.0.
                    if (thisMaxKeyframe > this.maxKeyframe) {
                        this.maxKeyframe = thisMaxKeyframe;
                    }
                }
                // nodes whose keyframes can't be built are skipped
                catch(IllegalArgumentException ex) {
                }
            }            
        }

        // All configured names are added, including skipped ones; getZDistance gives those 0.
        this.nodeNamesOrderedByDistance.addAll(animationNodeNames);
        Collections.sort(nodeNamesOrderedByDistance, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // The arguments are swapped to give a descending order: pivots at 5 and -2 along
                // the normal axis put 5 first and -2 last, on top.
                return Double.compare(getZDistance(o2), getZDistance(o1));
            }
        });
        
        this.animationNeedsUpdate = false;
    }

    
    /**
     * Rebuilds the path from the COLLADA directory in PatchworkComposerProperties and only the
     * stored file's name; null when no file is set.
     */
    private File getInputFile() {
        if (this.animationColladaFile == null) {
            return null;
        }
        else {
            return new File(PatchworkComposerProperties.getIODirectory(IOFileType.COLLADA), this.animationColladaFile.getName());
        }
    }
    
    /**
     * Loads once and caches. The first element of getPath is cast to PatchworkProject; a published
     * project reads GUID.dae from the published resources, otherwise the file is read from this
     * graphic's COLLADA directory. When the resource stream is missing, the warning is logged and
     * sceneGraph stays null, so the next call tries again.
     */
    private SceneGraph getSceneGraph() {
        if (this.sceneGraph == null) {

            PatchworkProject project = (PatchworkProject)this.getPath().get(0);
            if (project.isPublished()) {
                // get it from the published resources
                InputStream inputStream = ResourceManager.getInputStream(getPublishedFilename());
                if (inputStream != null) {
                    
                    this.sceneGraph = new COLLADALoader().load(inputStream);
                }
                else {
                    LOGGER.warn("Failed to load scenegraph: " + getPublishedFilename());
                }
            }
            else if (this.animationColladaFile != null) {
                File inputFile = new File(getIODirectory(IOFileType.COLLADA), this.animationColladaFile.getName());
                this.sceneGraph = new COLLADALoader().load(inputFile);
            }
        }
        return this.sceneGraph;
    }
    
    /**
     * Draws a marker at the transform's origin: a black cross with horizontal arms of 8 px and a
     * vertical arm 24 px up and 8 px down, with yellow lines one pixel to each side of every arm.
     * It replaces the Graphics2D transform.
     */
    private void drawIndicator(Graphics2D g2, AffineTransform transform) {
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setTransform(transform);

        int l = 8;
        int l2 = l * 3;
        g2.setColor(Color.BLACK);
        // x-axis
        int x = 0;
        int y = 0;
        g2.drawLine(x - l, y, x + l, y);
        // y-axis
        g2.drawLine(x, y - l2, x, y + l);

        g2.setColor(Color.YELLOW);
        // horizontal
        g2.drawLine(x - l, y - 1, x - 1, y - 1);
        g2.drawLine(x - l, y + 1, x - 1, y + 1);
        g2.drawLine(x + 1, y - 1, x + l, y - 1);
        g2.drawLine(x + 1, y + 1, x + l, y + 1);
        // vertical
        g2.drawLine(x - 1, y - l2, x - 1, y - 1);
        g2.drawLine(x + 1, y - l2, x + 1, y - 1);
        g2.drawLine(x - 1, y + 1, x - 1, y + l);
        g2.drawLine(x + 1, y + 1, x + 1, y + l);
    }

    /**
     * Builds the transform as translate to the current display position, then rotate, then the
     * pivot offset. Concatenation applies these in reverse to image points: the image is first
     * shifted so its pivot sits at the origin, then rotated about that pivot, then moved to the
     * position.
     */
    private AffineTransform getCurrentTransform(float elapsedFraction, MotionKeyframes motionKeyframes, Rectangle4d cutoutBounds) {
        Point3d currentPosition = new Point3d();
        motionKeyframes.getPosition(elapsedFraction, currentPosition);
        Point3d positionDisplay = this.globalToDisplay(currentPosition);
        Point3d startingDisplay = this.globalToDisplay(motionKeyframes.getStartingPosition());
        Point3d endingDisplay = this.globalToDisplay(motionKeyframes.getEndingPosition());        
        // snap to whole pixels when at the start or end points
		if (this.isPixelSnapEnabled()) {
			// Snapping applies only within 0.001 px of the start or end display position, and
			// before any relative subtraction; for example, (120.6, 80.4) becomes (121, 80).
			if (positionDisplay.distance(startingDisplay) < 0.001 || positionDisplay.distance(endingDisplay) < 0.001) {
				positionDisplay.setX(Math.round(positionDisplay.getX()));
				positionDisplay.setY(Math.round(positionDisplay.getY()));
			}
		}
        Map<GeometricAxis,Double> currentAngles = new EnumMap<GeometricAxis, Double>(GeometricAxis.class);
        motionKeyframes.getRotation(elapsedFraction, currentAngles);
        // Only the rotation about the normal axis is used, because the image can rotate only
        // within its plane.
        double angle = currentAngles.get(normalAxis);
        // ABSOLUTE falls through untouched. With RELATIVE_TO_START, a start of (200, 100) and a
        // current position of (230, 100) give (30, 0).
        switch(translationKeyframeMode) {
            case RELATIVE_TO_END: positionDisplay.sub(endingDisplay); break;
            case RELATIVE_TO_START: positionDisplay.sub(startingDisplay); break;
        }
        switch(rotationKeyframeMode) {
            case RELATIVE_TO_END: angle -= motionKeyframes.getEndingAngle(normalAxis); break;
            case RELATIVE_TO_START: angle -= motionKeyframes.getStartingAngle(normalAxis); break;
        }
        // Only for a Z normal is the angle's sign reversed before rotating.
        if (normalAxis == GeometricAxis.Z) {
            angle = -angle;            
        }

        AffineTransform transform = new AffineTransform();
        transform.translate(positionDisplay.getX(), positionDisplay.getY());
        transform.rotate(angle);

        Point offset = this.getGraphicOffset(elapsedFraction, motionKeyframes, cutoutBounds);
        // offset by the output bounds
        Rectangle4d outputBounds = this.getOutputBounds();
        // Moves into this graphic's own pixel space: output bounds at (50, 20) shift the offset by
        // (-50, -20), with the int casts truncating fractions.
        offset.translate((int)-outputBounds.getX(), (int)-outputBounds.getY());
        AffineTransform offsetTransform = new AffineTransform();
        offsetTransform.setToTranslation(offset.x, offset.y);
        transform.concatenate(offsetTransform);

        return transform;
    }

    /**
     * Returns the image-space offset that puts the part's pivot at the transform origin. It starts
     * from the child's current offset at the grid origin, then adds the vector from the pivot to
     * the cutout rectangle's corner, scaled by the node's scale. For example, a pivot at (150,
     * 160), a corner at (100, 150) and a scale of 2 add (-100, -20). Without a pivot or cutout
     * bounds, it adds the child's output-bounds origin instead.
     */
    private Point getGraphicOffset(float elapsedFraction, MotionKeyframes motionKeyframes, Rectangle4d cutoutBounds) {
        Point result = new Point();
        LocationLayerGraphic graphic = this.getGraphic();
        if (graphic == null) {
            return result;
        }
        
        result.setLocation(graphic.getCurrentOffset(GridCoords.ORIGIN, 0));

        if (motionKeyframes != null) {
            Point3d pivotGlobalLocation = motionKeyframes.getPivotGlobalLocation();
            if (pivotGlobalLocation != null && cutoutBounds != null) {
                Point3d pivotDisplay3D;
                Rectangle pivotRect;                
                // With a cutout frame, the pivot and rectangle are both in the child's pixel
                // space; otherwise both use this graphic's display space and output size.
                if (this.cutoutFrame != null) {
                    // remap into pixel coords (under normal axis) and put in the cutout frame's coordinate system
                    pivotDisplay3D = globalToPixels(pivotGlobalLocation, this.cutoutFrame, graphic.getOutputSize(), this.cutoutNormalAxis);
                    pivotRect = new Rectangle4d(graphic.getOutputSize()).fromProportional(cutoutBounds).asAWTRectangle();
                }
                else {
                    pivotDisplay3D = globalToDisplay(pivotGlobalLocation);
                    pivotRect = new Rectangle4d(this.getOutputSize()).fromProportional(cutoutBounds).asAWTRectangle();
                }
                // The pivot is truncated to whole pixels before the difference is taken.
                Point pivotCenter = new Point((int)pivotDisplay3D.getX(), (int)pivotDisplay3D.getY());
                Point2D.Double childScale = getChildScale(elapsedFraction, motionKeyframes);
                int cutoutX = (int)(childScale.x * (pivotRect.x - pivotCenter.x));
                int cutoutY = (int)(childScale.y * (pivotRect.y - pivotCenter.y));
                result.translate(cutoutX, cutoutY);
            }
            else {
                Rectangle4d graphicBounds = graphic.getOutputBounds();
                result.translate((int)graphicBounds.getX(), (int)graphicBounds.getY());
            }
        }

        return result;
    }

    /**
     * Multiplies the node's keyframed in-plane scale by the pixel-density ratio between the
     * destination and the source.
     */
    private Point2D.Double getPartScale(float elapsedFraction, MotionKeyframes motionKeyframes) {        
        Point2D.Double childScale = getChildScale(elapsedFraction, motionKeyframes);
        Point2D.Double parentScale = this.getParentScale();
        return new Point2D.Double(childScale.x * parentScale.x, childScale.y * parentScale.y);
    }

    /**
     * Example: a source 400 px wide over a 4-unit cutout frame is 100 px per unit, and a
     * destination 200 px wide over a 4-unit ortho frame is 50, giving an x scale of 0.5. Without
     * an ortho frame the unit rectangle is the world size, and without a cutout frame the source
     * uses the destination's world size.
     */
    private Point2D.Double getParentScale() {
        // ratio of destination to source pixels per world unit
        Rectangle4d sourcePixelBounds = this.getGraphic().getOutputBounds();
        Rectangle4d destPixelBounds = this.getOutputBounds();
        Rectangle4d destWorldBounds = this.orthoFrame == null ? Rectangle4d.UNIT_RECTANGLE : this.orthoFrame;
        Rectangle4d sourceWorldBounds = this.cutoutFrame == null ? destWorldBounds : this.cutoutFrame;

        double xPixelsPerUnitSource = sourcePixelBounds.getWidth() / sourceWorldBounds.getWidth();
        double yPixelsPerUnitSource = sourcePixelBounds.getHeight() / sourceWorldBounds.getHeight();        
        double xPixelsPerUnitDest = destPixelBounds.getWidth() / destWorldBounds.getWidth();
        double yPixelsPerUnitDest = destPixelBounds.getHeight()/ destWorldBounds.getHeight();

        double xScale = xPixelsPerUnitDest / xPixelsPerUnitSource;
        double yScale = yPixelsPerUnitDest / yPixelsPerUnitSource;

        xScale = MathUtils.snap(xScale, 1, 0.01);
        yScale = MathUtils.snap(yScale, 1, 0.01);

        return new Point2D.Double(xScale, yScale);        
    }

    /**
     * Picks from the 3D scale the components on the two in-plane axes of the normal axis; for a Y
     * normal, x comes from X and y from Z.
     */
    private Point2D.Double getChildScale(float elapsedFraction, MotionKeyframes motionKeyframes) {
        Vector3d scale = new Vector3d();
        motionKeyframes.getScale(elapsedFraction, scale);
        if (LOGGER.isDebugEnabled()) {
        }
        double xScale = VectorUtils.getComponent(scale, this.getVirtualXAxis(this.normalAxis));
        double yScale = VectorUtils.getComponent(scale, this.getVirtualYAxis(this.normalAxis));
        return new Point2D.Double(xScale, yScale);        
    }
    
    /**
     * A part is hidden unless both in-plane scales exceed 0.2; for example, (1, 0.15) hides it.
     */
    private boolean isVisible(float elapsedFraction, MotionKeyframes motionKeyframes) {
        Vector3d scale = new Vector3d();
        motionKeyframes.getScale(elapsedFraction, scale);
        if (LOGGER.isDebugEnabled()) {
        }
        double xScale = VectorUtils.getComponent(scale, this.getVirtualXAxis(this.normalAxis));
        double yScale = VectorUtils.getComponent(scale, this.getVirtualYAxis(this.normalAxis));
        return Math.min(xScale, yScale) > 0.2;
    }

    /**
     * Gives the pivot's coordinate along the normal axis, used only for draw ordering; 0 for names
     * without keyframes or without a pivot.
     */
    private double getZDistance(String nodeName) {
        MotionKeyframes motionKeyframes = this.keyframesByNodeName.get(nodeName);
        if (motionKeyframes != null) {
            Point3d pivotGlobalLocation = motionKeyframes.getPivotGlobalLocation();
            if (pivotGlobalLocation != null) {
                return VectorUtils.getComponent(pivotGlobalLocation, this.normalAxis);
            }
        }
        return 0;
    }
    
    /**
     * Gives the pivot mesh's projected bounds as fractions of the frame. The cutout frame and its
     * axis are preferred, then the ortho frame; null when the pivot mesh, child graphic or both
     * frames are missing.
     */
    private Rectangle4d getCutoutBounds(MotionKeyframes motionKeyframes) {
        if (motionKeyframes == null) {
            return null;
        }

        PolyMesh3D pivotMesh = motionKeyframes.getPivotMesh();
        if (pivotMesh == null) {
            return null;
        }

        LocationLayerGraphic graphic = getGraphic();
        if (graphic == null) {
            return null;
        }

        Rectangle4d frame;
        GeometricAxis normalAxis;
        if (this.cutoutFrame == null) {
            frame = this.orthoFrame;
            normalAxis = this.normalAxis;
        }
        else {
            frame = this.cutoutFrame;
            normalAxis = this.cutoutNormalAxis;
        }
        if (frame == null) {
            return null;
        }
        Rectangle4d pivotBounds = getPolyMeshBounds(pivotMesh, normalAxis);
        // The pivot mesh bounds become fractions of the frame, so they can be mapped onto a
        // graphic of any pixel size.
        Rectangle4d boundsProportional = frame.toProportional(pivotBounds);

        // Flips the rectangle vertically for image rows: a proportional y of 0.6 with height 0.3
        // becomes y = 1 - 0.9 = 0.1.
        Rectangle4d boundsFlipped = new Rectangle4d(boundsProportional.getX(), 1 - (boundsProportional.getY() + boundsProportional.getHeight()), boundsProportional.getWidth(), boundsProportional.getHeight());
        return boundsFlipped;
    }
    
    /**
     * With an ortho frame this is a plain planar remap into the output size. Otherwise the
     * enclosing SceneLocation's camera projects the point, using getViewport(true).
     */
    private Point3d globalToDisplay(Point3d globalPoint) {
        if (this.orthoFrame != null) {
            return globalToPixels(globalPoint, this.orthoFrame, this.getOutputSize(), this.normalAxis);
        }

        SceneLocation location = this.getAncestorByType(SceneLocation.class);
        Rectangle4d viewport = getViewport(true);
        Point3d result = location.getCamera().globalToDisplay(globalPoint, viewport, this.getOutputSize());
        return result;
    }
    
    /*
     * Remap a point relative to a frame of reference into a different frame of reference.
     * This is used to convert between image coordinates and world coordinates.
     */
    private Point3d globalToPixels(Point3d globalPoint, Rectangle4d globalBounds, Dimension pixelBounds, GeometricAxis normalAxis) {
        // remap into pixel coords (under normal axis) and put in ortho frame's coordinate system
        Point2D.Double point2D = toPoint2D(globalPoint, normalAxis);
        // Example: a frame spanning 0..4 by 0..3 turns the point (1, 2.25) into (0.25, 0.75).
        point2D = globalBounds.toProportional(point2D);
        // flipped
        point2D.y = 1 - point2D.y;
        // Continuing the example, the flipped (0.25, 0.25) on a 400x300 output lands at (100, 75);
        // z is always 0.
        point2D = new Rectangle4d(pixelBounds).fromProportional(point2D);
        return new Point3d(point2D.getX(), point2D.getY(), 0);
    }
    
    /**
     * Keeps the two components lying in the plane perpendicular to normalAxis, in the virtual x
     * and y order.
     */
    private Point2D.Double toPoint2D(Tuple3d tuple3d, GeometricAxis normalAxis) {
        GeometricAxis x = this.getVirtualXAxis(normalAxis);
        GeometricAxis y = this.getVirtualYAxis(normalAxis);

        return new Point2D.Double(VectorUtils.getComponent(tuple3d, x), VectorUtils.getComponent(tuple3d, y));
    }

    /**
     * Resets to no frame and a Y normal first, so an unset ID or a missing mesh falls back to
     * those. Example: a bounding-box diagonal of (4, 0, 3) makes Y the normal.
     */
    private void updateOrthoFrame() {
        this.orthoFrame = null;
        this.normalAxis = GeometricAxis.Y;
        PolyMesh3D mesh = this.getMeshInGlobalCoords(this.orthoFrameMeshID);
        if (mesh != null) {
            this.normalAxis = this.getMinDimension(mesh);
            this.orthoFrame = getPolyMeshBounds(mesh, this.normalAxis);
        }
    }

    /**
     * Same steps as updateOrthoFrame, writing cutoutFrame and cutoutNormalAxis.
     */
    private void updateCutoutFrame() {
        this.cutoutFrame = null;
        this.cutoutNormalAxis = GeometricAxis.Y;
        PolyMesh3D mesh = this.getMeshInGlobalCoords(this.cutoutFrameMeshID);
        if (mesh != null) {
            this.cutoutNormalAxis = this.getMinDimension(mesh);
            this.cutoutFrame = getPolyMeshBounds(mesh, this.cutoutNormalAxis);
        }
    }

    /**
     * Null when no ID is set or no scene graph can be loaded; otherwise the scene graph returns
     * the mesh in global coordinates.
     */
    private PolyMesh3D getMeshInGlobalCoords(String meshID) {
        if (meshID == null) {
            return null;
        }
        
        SceneGraph sceneGraph = this.getSceneGraph();
        if (sceneGraph == null) {
            return null;
        }
        
        return sceneGraph.getMeshInGlobalCoords(meshID);
    }

    /**
     * Picks the axis along which the mesh's bounding box is thinnest.
     */
    private GeometricAxis getMinDimension(PolyMesh3D mesh) {
        BoundingBox3D bbox = mesh.getBoundingBox();
        Vector3d diagonal = bbox.getDiagonal();
        return VectorUtils.getMinDimension(diagonal);
    }

    /**
     * Builds the rectangle spanned by the bounding box's lower and upper corners after projecting
     * both onto the plane.
     */
    private Rectangle4d getPolyMeshBounds(PolyMesh3D mesh, GeometricAxis normalAxis) {
        BoundingBox3D bbox = mesh.getBoundingBox();
        Point3d minPoint = new Point3d();
        Point3d maxPoint = new Point3d();
        bbox.getLower(minPoint);
        bbox.getUpper(maxPoint);
        return new Rectangle4d(toPoint2D(minPoint, normalAxis), toPoint2D(maxPoint, normalAxis));
    }

    /**
     * Plane axes per normal: X gives (Z, Y), Y gives (X, Z) and Z gives (X, Y). The ordinal-based
     * return runs only for constants not listed in the switch.
     */
    private GeometricAxis getVirtualXAxis(GeometricAxis normalAxis) {
        switch(normalAxis) {
            case X: return GeometricAxis.Z;
            case Y: return GeometricAxis.X;
            case Z: return GeometricAxis.X;
        }
        return GeometricAxis.values()[(normalAxis.ordinal() + 1) % 3];
    }

    private GeometricAxis getVirtualYAxis(GeometricAxis normalAxis) {
        switch(normalAxis) {
            case X: return GeometricAxis.Y;
            case Y: return GeometricAxis.Z;
            case Z: return GeometricAxis.Y;
        }        
        return GeometricAxis.values()[(normalAxis.ordinal() + 2) % 3];
    }
    
    /**
     * Named after the GUID rather than the input file, so each graphic has its own published copy.
     */
    private String getPublishedFilename() {
        return getGUID() + ".dae";
    }


    /*****************************************************************/
    /*****************************************************************/
    /******************** Serialization Code *************************/
    /*****************************************************************/
    /*****************************************************************/

    public static class Transcoder extends LocationLayerGraphic.Transcoder<MotionKeyframesGraphic> {

        /**
         * Node names share one attribute, joined with "|".
         */
        private static final String ELEMENT_NAME = "MotionKeyframesGraphic";
        private static final String ATTR_ANIM_FILENAME = "animationFilename";
        private static final String ATTR_ANIM_NODE_NAME = "animationNodeName";
        private static final String ATTR_ORTHO_FRAME_MESH_ID = "orthoFrameMeshID";
        private static final String ATTR_CUTOUT_FRAME_MESH_ID = "cutoutFrameMeshID";
        private static final String ATTR_GRAPHIC = "graphic";
        private static final String ATTR_ROTATION_KF_MODE = "rotationKeyframeMode";
        private static final String ATTR_TRANSLATION_KF_MODE = "translationKeyframeMode";
        private static final String ATTR_PIXEL_SNAP = "pixelSnapEnabled";
        private static final String FIELD_CHILD_GRAPHIC = "graphic";

        /**
         * Registers three transcoders for the child graphic field: sprite sequence, this same
         * transcoder, and layered image.
         */
        public Transcoder() {
            super(ELEMENT_NAME, MotionKeyframesGraphic.class);
            this.setFieldTranscoder(FIELD_CHILD_GRAPHIC, 
                    new SpriteSequenceGraphic.Transcoder(), this,
                    new LayeredImageGraphic.Transcoder());
        }

        /**
         * Writes the file and node list only when present, and the mesh IDs, reference, modes and
         * pixel-snap flag every time.
         */
        @Override
        protected void getAttributes(MotionKeyframesGraphic object, Map<String, String> destination) {
            super.getAttributes(object, destination);
            if (object.animationColladaFile != null) {
                destination.put(ATTR_ANIM_FILENAME, object.animationColladaFile.toString());
            }
            if (!object.animationNodeNames.isEmpty()) {
                // Example: ["arm", "leg"] is stored as "arm|leg"; decoding splits on the regex
                // "\\|" because a bare | means alternation.
                destination.put(ATTR_ANIM_NODE_NAME, StringUtils.toDelimitedList(object.animationNodeNames, "|"));
            }
            destination.put(ATTR_ORTHO_FRAME_MESH_ID, object.orthoFrameMeshID);
            destination.put(ATTR_CUTOUT_FRAME_MESH_ID, object.cutoutFrameMeshID);
            destination.put(ATTR_GRAPHIC, object.graphic.encode());
            destination.put(ATTR_TRANSLATION_KF_MODE, object.translationKeyframeMode.name());
            destination.put(ATTR_ROTATION_KF_MODE, object.rotationKeyframeMode.name());
            destination.put(ATTR_PIXEL_SNAP, Boolean.toString(object.pixelSnapEnabled));
        }

        /**
         * Sets fields directly, bypassing the setters, so nothing fires modified events; the
         * constructor has already marked the animation dirty. Absent mode attributes keep
         * ABSOLUTE, and valueOf throws on an unknown mode name.
         */
        @Override
        protected MotionKeyframesGraphic decodeGraphic(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            MotionKeyframesGraphic result = new MotionKeyframesGraphic(id);
            String animFilename = attributes.get(ATTR_ANIM_FILENAME);
            if (animFilename != null) {
                result.animationColladaFile = new File(animFilename);
            }
            if (attributes.containsKey(ATTR_ANIM_NODE_NAME)) {
                List<String> names = Arrays.asList(StringUtils.decodeStringArray(attributes.get(ATTR_ANIM_NODE_NAME), "\\|"));
                result.animationNodeNames.addAll(names);
            }
            result.orthoFrameMeshID = attributes.get(ATTR_ORTHO_FRAME_MESH_ID);
            result.cutoutFrameMeshID = attributes.get(ATTR_CUTOUT_FRAME_MESH_ID);
            if (attributes.containsKey(ATTR_TRANSLATION_KF_MODE)) {
                result.translationKeyframeMode = KeyframeMode.valueOf(attributes.get(ATTR_TRANSLATION_KF_MODE));
            }
            if (attributes.containsKey(ATTR_ROTATION_KF_MODE)) {
                result.rotationKeyframeMode = KeyframeMode.valueOf(attributes.get(ATTR_ROTATION_KF_MODE));
            }
            if (attributes.containsKey(ATTR_PIXEL_SNAP)) {
                // Any text other than "true", ignoring case, gives false.
                result.pixelSnapEnabled = Boolean.valueOf(attributes.get(ATTR_PIXEL_SNAP));
            }
            // The child is kept as an encoded reference and resolved only when getGraphic is
            // called.
            result.graphic = new Reference<LocationLayerGraphic>(result, attributes.get(ATTR_GRAPHIC));            
            return result;
        }
    }

}
