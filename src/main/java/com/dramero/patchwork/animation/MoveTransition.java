package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.render.mesh.Plane;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class MoveTransition extends CompoundAnimation implements SplitableAnimation {
    public static String ELEMENT_NAME = "move_transition";
    public static String IMAGE_PATTERNS_ATTR_NAME = "image_patterns";
    public static String IMAGE_PATTERN_ATTR_NAME = "image_pattern";
    public static String LAYER_IDS_ATTR_NAME = "layer_ids";
    public static String DOMINANT_LAYER_ATTR_NAME = "dominant_layer_id";
    public static String FROM_RAMP_ATTR_NAME = "from_ramp";
    public static String TO_RAMP_ATTR_NAME = "to_ramp";

    public static DocumentNodeDecoder<MoveTransition> DECODER = new DocumentNodeDecoder<MoveTransition>() {
        @Override
        public MoveTransition decode(Node node) {
            assert node != null: "Null node";
            if (!node.getLocalName().equals(ELEMENT_NAME)) {
                return null;  // Not a move transition element.
            }
            Map<String, String> properties = XMLUtils.getAttributes(node);

            // Load layer IDs and the (optional) dominant layer ID.

            String layerIDStr = properties.get(LAYER_IDS_ATTR_NAME);
            // The layer IDs are split without trimming, unlike the image patterns, so any spaces
            // stay in each ID.
            List<String> layerIDList = layerIDStr == null ? null :
                    Arrays.asList(layerIDStr.split(","));
            String dominantLayerID = properties.get(DOMINANT_LAYER_ATTR_NAME);

            // Load images.

            List<RenderImage> transitionImages = new ArrayList<RenderImage>();
            String imagePatterns = properties.get(IMAGE_PATTERNS_ATTR_NAME);
            if (imagePatterns != null) {
                String imageBase = RenderImage.getImageBase(node);
                String[] imagePatternsSplit = imagePatterns.split(",");
                for (String imagePattern : imagePatternsSplit) {
                    imagePattern = imagePattern.trim();
                    String completePattern =
                            (imageBase == null ? imagePattern : Pattern.quote(imageBase + ".") + imagePattern);
                    List<RenderImage> matching;
                    try {
                        matching = RenderControl.getInstance().getAllMatching(completePattern, layerIDList, dominantLayerID);
                    } catch (Exception e) {
                        Logger.getLogger(getClass()).warn("Decode failed: ", e);
                        // A lookup failure for any single pattern discards the whole transition.
                        return null;
                    }
                    if (matching.isEmpty()) {
                        Logger.getLogger(MoveTransition.class).warn(
                                "No matches found for pattern: " + completePattern + " " + layerIDList);
                    }
                    transitionImages.addAll(matching);
                }
            } else {
                // Assume the transitions are based on still images - each layer in
                // a still image is represented by a single RenderImage instance.
                for (StillImage stillImage: XMLUtils.decodeChildren(node, StillImage.DECODER)) {
                    // Only the first renderable image of each still is used, and stills without
                    // one are skipped.
                    RenderImage ri = CollectionUtils.first(stillImage.getImages(true));
                    CollectionUtils.addIfNotNull(transitionImages, ri);
                }
            }

            // Load optional ramps.

            String fromRampStr = properties.get(FROM_RAMP_ATTR_NAME);
            NumericalAlphaFunction fromRamp = (fromRampStr == null ? null :
                NumericalAlphaFunction.createRamp(fromRampStr));
            String toRampStr = properties.get(TO_RAMP_ATTR_NAME);
            NumericalAlphaFunction toRamp = (toRampStr == null ? null :
                NumericalAlphaFunction.createRamp(toRampStr));

            // Instantiate.

            MoveTransition result = new MoveTransition(properties, transitionImages, fromRamp, toRamp);
            return result;
        }
    };

    private final List<RenderImage> transitionImages;
    private final NumericalAlphaFunction fromRamp;
    private final NumericalAlphaFunction toRamp;

    public MoveTransition(Map<String, String> properties, List<RenderImage> transitionImages,
                          NumericalAlphaFunction fromRamp, NumericalAlphaFunction toRamp) {
        super(properties);
        assert transitionImages.size() >= 2: "Too few transition images:" + transitionImages.size();

        this.transitionImages = transitionImages;
        this.fromRamp = fromRamp;
        this.toRamp = toRamp;
    }

    /**
     * This constructor does not check how many images there are. Split copies may have fewer than
     * two.
     */
    public MoveTransition(String id, List<RenderImage> transitionImages,
                          NumericalAlphaFunction fromRamp, NumericalAlphaFunction toRamp) {
        super(id);
        this.transitionImages = transitionImages;
        this.fromRamp = fromRamp;
        this.toRamp = toRamp;
    }


    @Override
    public String toAS3String(TemplateLibrary templates) throws ParseException {
        initAnimation();
        return super.toAS3String(templates);
    }

    @Override
    public List<AS3Animation> splitByLayer(List<String> layerPatterns) {
        List<AS3Animation> result = new ArrayList<AS3Animation>();
        if (transitionImages.isEmpty()) {
            return result;
        }

        // The layer IDs come from the first image only. Any image that lacks a layer image for one
        // of those IDs is simply left out of that split.
        List<String> layerIDs = CollectionUtils.first(transitionImages).getMatchingLayerIDs(layerPatterns);
        for (String layerID: layerIDs) {
            List<RenderImage> splitTransitionImages = new ArrayList<RenderImage>();
            for (RenderImage image: transitionImages) {
                RenderImage layerImage = null;
                try {
                    layerImage = RenderControl.getInstance().getLayerImage(image, layerID, RenderControl.DEFAULT_CONDITION);
                } catch (Exception e) {
                    Logger.getLogger(getClass()).warn("Failed to load layer image: " + layerID);
                }
                CollectionUtils.addIfNotNull(splitTransitionImages, layerImage);
            }
            String splitID = getID() + "_" + layerID;
            MoveTransition transition = new MoveTransition(splitID, splitTransitionImages,
                    fromRamp, toRamp);
            // Each split copy keeps the full duration and the same ramps, so the copies play in
            // parallel layers.
            transition.setDurationInMillis(getDurationInMillis());
            result.add(transition);
        }
        return result;
    }

    @Override
    public Set<RenderImage> getImages(boolean renderableOnly) {
        Set<RenderImage> result = new HashSet<RenderImage>();
        for (RenderImage image: transitionImages) {
            if (renderableOnly && image.isEmpty()) {
                continue;  // Skip non-renderable instances, if asked to.
            }
            result.add(image);
        }
        return result;
    }

    // Creates the component animations and sequencer based on the specified transition images.
    private void initAnimation() {
        // The animation is built lazily, the first time conversion happens, and only once. Later
        // changes to transitionImages are not picked up after that.
        if (animationInitialized) {
            return;  // Already initialized.
        }
        // At least two images are needed to form one FROM/TO pair. The constructor that takes an
        // ID does not check this.
        assert transitionImages.size() >= 2: "Too few transition images:" + transitionImages;

        List<AS3Animation> componentAnimations = new ArrayList<AS3Animation>();
        ArrayList<Double> distances = new ArrayList<Double>();
        double totalDistance = 0d;
        for (int i = 0; i < transitionImages.size() - 1; i++) {
            // Identify FROM and TO images and set the corresponding cross-morph
            // and animation sequencing parameters.
            RenderImage fromImage = transitionImages.get(i);
            RenderImage toImage = transitionImages.get(i + 1);
            Camera fromCamera = fromImage.getCamera();
            Camera toCamera = toImage.getCamera();
            assert fromCamera != null: "No camera defined for image: " + fromImage;
            assert toCamera != null: "No camera defined for image: " + toImage;
            assert fromImage.getReferenceBounds3D() != null: "No reference bounds defined for image: " + fromImage.getName();
            double distanceSoFar = totalDistance;

            // The distance is added after distanceSoFar is captured, so each step records where it
            // starts along the path, not where it ends.
            totalDistance += fromCamera.getGlobalPosition().distance(toCamera.getGlobalPosition());

            // Determine movement direction.

            boolean isForward = isForwardMovement(fromCamera, toCamera);
            RenderImage backImage = (isForward ? fromImage : toImage);     // Back image corresponds to the starting point of camera for animation purposes.
            RenderImage frontImage = (isForward ? toImage : fromImage);    // Front image gets brought into the focus with animation.

            // Cross-morph parameters depend on the position of the clip plane.
            // Determine the point along the from-to image trajectory where the clip happens.
            double clipFraction = computeReferenceClipFraction(backImage, frontImage);  // Fraction measured along interpolated path from back image to front image.
            double startFraction = 0d;    // 0 for back image, 1 for front image.
            double endFraction = 1d;
            AS3Animation stepAnim;
            // A negative fraction means the reference point already lies behind the offset clip
            // plane. The step is then a still of the front image.
            if (clipFraction < 0d) {
                stepAnim = new StillImage(null, frontImage);  // Back image already clipped; no animation.
            } else if (clipFraction > 1d) {
                // User is still/zooming within back image. Slide/zoom w/o cross-morph; use a pure cross-morph.
                stepAnim = CrossMorph.newReferenceAlignmentInstance(null, fromImage, toImage, fromRamp, toRamp);
            } else {
                // FROM and TO alignment rectangle have to be computed analytically based on animation origin and destination points.
                Rectangle4d interpolatedRefRect = computeInterpolatedReferenceRectangle(backImage, frontImage, clipFraction);
                Rectangle4d fromRect = null;
                Rectangle4d toRect = null;
                if (isForward) {
                    startFraction = 0d;
                    endFraction = clipFraction;
                    fromRect = fromImage.getReferenceRectangle(true);
                    toRect = interpolatedRefRect;
                } else {
                    // Backward movement swaps back and front, so the clipped part of the path sits
                    // at the end. For example, a clipFraction of 0.3 plays this step over 0.7 to
                    // 1.
                    startFraction = 1d -clipFraction;
                    endFraction = 1d;
                    fromRect = interpolatedRefRect;
                    toRect = toImage.getReferenceRectangle(true);
                }

                // Create and initialize cross-morph animation.
                AS3Animation fromAnim = (fromImage == null || fromImage.isEmpty() ? null : new StillImage(null, fromImage));
                AS3Animation toAnim = (toImage == null || toImage.isEmpty() ? null : new StillImage(null, toImage));
                stepAnim = new CrossMorph(getID() + "-CrossMorph" + i, fromAnim, toAnim, fromRect, toRect, fromRamp, toRamp);
                // This alpha function is always overwritten below. Only the later setAlphaFunction
                // call takes effect.
                stepAnim.setAlphaFunction(new AdjustableRampFunction(startFraction, endFraction));
            }

            // Combine linear ramp and numerical adjustable ramp to compensate for
            // non-linear progression of the cross-morph alignment progression resulting
            // from the relationship between distance and perspective projection.
            AdjustableRampFunction rampFunc = new AdjustableRampFunction(startFraction, endFraction);
            // Lateral movement does not change the projected size much, so the width-based
            // correction is skipped. The correction would also divide by a width range close to
            // zero.
            if (isLateralMovement(fromCamera, toCamera)) {
                stepAnim.setAlphaFunction(rampFunc);    // Lateral movement uses the plain ramp.
            } else {
                NumericalAlphaFunction numericalFunc = computeNumericalAlphaFunction(fromImage, toImage, startFraction, endFraction,
                        ALPHA_INTERPOLATION_STEPS);
                stepAnim.setAlphaFunction(new CompoundAlphaFunction(Arrays.asList((AlphaFunction) rampFunc, numericalFunc)));
            }

            componentAnimations.add(stepAnim);
            distances.add(distanceSoFar);
        }
        setComponentAnimations(componentAnimations);

        // Sequentially arrange animations and scale segment times w.r.t. overall animation time.
        List<Double> animationTimes = new ArrayList<Double>(distances.size());
        for (int i = 0; i < distances.size(); i++) {
            // Each entry is the fraction of total camera travel covered before that step starts.
            // With legs of 3 and 1 units, the start times are 0/4 and 3/4. If every camera sits at
            // the same point, totalDistance is 0 and each entry becomes 0/0.
            animationTimes.add(distances.get(i) / totalDistance);  // Scale the start times relative to the total distance.
        }
        setSequencer(new SerialSequencer(animationTimes));
        animationInitialized = true;
    }

    private boolean isForwardMovement(Camera fromCamera, Camera toCamera) {
        Vector3d v = fromCamera.getGlobalViewVector();
        Vector3d d = new Vector3d(toCamera.getGlobalPosition());
        d.sub(fromCamera.getGlobalPosition());
        d.normalize();
        // The movement is forward when the camera moves along its own view direction, meaning a
        // positive dot product. Moving exactly sideways or backward counts as not forward.
        return v.dot(d) > 0d;
    }

    private boolean isLateralMovement(Camera fromCamera, Camera toCamera) {
        Vector3d v = fromCamera.getGlobalViewVector();
        Vector3d d = new Vector3d(toCamera.getGlobalPosition());
        d.sub(fromCamera.getGlobalPosition());
        d.normalize();
        // A view vector of unit length is assumed here, so that the dot product is the cosine of
        // the angle between the vectors.
        return Math.abs(v.dot(d)) < LATERAL_MOVEMENT_THRESHOLD;
    }

    private double computeReferenceClipFraction(RenderImage fromImage, RenderImage toImage) {
        // Translate the clip plane to both FROM/TO camera locations.
        Camera fromCamera = fromImage.getCamera();
        Camera toCamera = toImage.getCamera();
        Point3d fromPosition = new Point3d(fromCamera.getGlobalPosition());
        Point3d toPosition = new Point3d(toCamera.getGlobalPosition());

        // Calculate global camera-relative point on the clip plane and the displacement
        // distance along the view vector to the clip plane.
        Vector3d clipPoint = new Vector3d(0d, 0d, fromImage.getNearClipDistance());  // Camera-relative point on the clip plane.
        clipPoint = fromCamera.fromCameraCoords(clipPoint);  // Convert out of from-camera coordinates.
        double clipDistance = clipPoint.length();
        Vector3d viewVector = fromCamera.getGlobalViewVector();
        Vector3d offsetVector = new Vector3d(viewVector);
        offsetVector.scale(clipDistance);
        // Both positions are moved by the same offset along the FROM view vector. This keeps the
        // FROM/TO trajectory parallel to the original camera path.
        fromPosition.add(offsetVector);  // Move FROM position to the clip plane.
        toPosition.add(offsetVector);    // Move TO position to the same distance.

        // Define plane to intersect both FROM/TO trajectories.
        Plane fromPlane = new Plane(fromPosition, viewVector);

        // Determine the position of the intersection; normalize it to the 0-1 value range in terms of distance
        // along the FROM/TO trajectory.
        BoundingBox3D box = fromImage.getReferenceBounds3D();
        Point3d refPoint = new Point3d(box.getCenterPoint());
        // The reference point is the box centre pushed to its minimum Z face, in from-camera
        // coordinates.
        refPoint.z = box.getRange(GeometricAxis.Z).getMin();
        refPoint = fromCamera.fromCameraCoords(refPoint);    // Transform alignment point out of from-camera coordinates.
        double fromDist = fromPlane.pointDistance(refPoint);  // Distance from the clip plane to the reference point.
        double totalDist = fromPlane.pointDistance(toPosition); // Distance from the clip plane to the offset TO position.
        // The result is the ratio of plane distances. 0 means the reference point lies on the
        // offset clip plane, 1 means it lies at the offset TO position, and values outside 0..1
        // are handled by the caller. If the TO position lies on the plane, totalDist is 0 and the
        // ratio is not finite.
        return fromDist / totalDist;
    }

    // Computes the reference alignment rectangle corresponding to the interpolated position that
    // lies somewhere between FROM and TO camera location.
    private Rectangle4d computeInterpolatedReferenceRectangle(RenderImage fromImage, RenderImage toImage,
                            double interpFraction) {
        Camera fromCamera = fromImage.getCamera();
        Camera toCamera = toImage.getCamera();
        BoundingBox3D refBox = fromImage.getReferenceBounds3D();

        // Calculate vector between from and to camera positions; scale by the specified interpolation amount.
        Vector3d translation = new Vector3d(toCamera.getGlobalPosition());
        translation.sub(fromCamera.getGlobalPosition());
        translation.scale(interpFraction);

        // Create a temporary camera whose position coincides with an interpolated position of the from/to movement.
        // Its orientation is the same as the from camera's.
        Transform3D cumulativeTransform = new Transform3D();
        cumulativeTransform.setTranslation(translation);
        // The translation is applied on top of the from camera's cumulative transform. The
        // interpolated camera therefore keeps the FROM orientation and only its position changes.
        cumulativeTransform.mul(fromCamera.getCumulativeTransform());
        Camera interpCam = new Camera(null, cumulativeTransform);

        // Temporarily relocate reference box to the coordinates of the interpolated camera and calculate
        // the position and size of the projected rectangle.
        List<Point3d> boxPoints = refBox.getAllCornerPoints();
        List<Point3d> newBoxPoints = new ArrayList<Point3d>(boxPoints.size());
        for (Point3d point: boxPoints) {
            // Box corners are stored relative to the from camera. They go out to global
            // coordinates first, then into the interpolated camera's frame.
            newBoxPoints.add(interpCam.globalToCamera(fromCamera.fromCameraCoords(point)));
        }
        Rectangle4d projectedRefRect = interpCam.getProjectedBounds(newBoxPoints);
        // The rectangle is expressed in proportions of the FROM image's projected bounds, not in
        // absolute projection units.
        return fromImage.getProjectedBounds().toProportional(projectedRefRect);
    }

    // Create an array of outputs of a non-linear (numerical) alpha function to be used to adjust the time parameter
    // between times when the image transitions starts and ends.
    private NumericalAlphaFunction computeNumericalAlphaFunction (RenderImage fromImage, RenderImage toImage,
            double startFraction, double endFraction, int steps) {
        Rectangle4d startRect = computeInterpolatedReferenceRectangle(fromImage, toImage, startFraction);
        Rectangle4d endRect = computeInterpolatedReferenceRectangle(fromImage, toImage, endFraction);
        double widthRange = endRect.getWidth() - startRect.getWidth();
        float[] outputValues = new float[steps + 1];
        // The endpoints are fixed at 0 and 1, so the function always spans the full alpha range.
        // Only the 11 interior samples come from the geometry.
        outputValues[0] = 0f;
        outputValues[steps] = 1f;
        double stepSize = (endFraction - startFraction) / steps;
        double currentFraction = startFraction + stepSize;
        Rectangle4d rect;
        double widthChange;
        for (int i = 1; i < steps; i++) {
            rect = computeInterpolatedReferenceRectangle(fromImage, toImage, currentFraction);
            widthChange = rect.getWidth() - startRect.getWidth();
            // Each output is the share of the total width change reached at that step. With steps
            // = 12, index 6 samples the path halfway between startFraction and endFraction. If the
            // start and end widths are equal, widthRange is 0 and the outputs are not finite.
            outputValues[i] = (float) (widthChange / widthRange);
            currentFraction += stepSize;
        }
        NumericalAlphaFunction result = new NumericalAlphaFunction();
        result.setEvenlySpacedOutputs(CollectionUtils.asList(outputValues));
        return result;
    }

    private boolean animationInitialized = false;
    private static final double LATERAL_MOVEMENT_THRESHOLD = 0.01;   // Difference in direction between two vectors (as measured by dot product). This value translates to about 89 degrees between the two vectors.
    private static final int ALPHA_INTERPOLATION_STEPS = 12;
}
