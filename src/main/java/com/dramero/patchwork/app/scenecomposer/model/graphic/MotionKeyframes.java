/*
 * Reads the animators attached to one scene-graph node and exposes its translation, rotation and
 * scale as values sampled by an elapsed fraction from 0 to 1. The constructor looks up the node
 * and, if the node's name allows it, a companion pivot node whose name is derived from it. It then
 * computes the largest keyframe time across non-normalized animators and caches the starting and
 * ending position, angles and scale. All fraction sampling goes through getValueAt. That method
 * passes the fraction straight to normalized animators and maps it onto keyframe time for the
 * rest, so maxKeyframe must be set before any sampling call, including the ones the constructor
 * makes.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.AnimatableTransform;
import com.dramero.patchwork.render.scenegraph.SceneGraph;
import com.dramero.patchwork.render.scenegraph.SceneGraphNode;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.render.scenegraph.TransformAnimator;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.GeometricAxis;
import com.dramero.patchwork.util.MathUtils;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class MotionKeyframes {
	
	public static final String KF_NODE_SUFFIX = "KF";
	/**
	 * Matches names that end in the keyframe suffix plus optional digits, such as "ArmKF" or
	 * "ArmKF12"; only such names lead to a pivot node lookup.
	 */
	public static final Pattern KF_NODE_PATTERN = Pattern.compile(".*" + KF_NODE_SUFFIX + "[0-9]*");

	public static final String PIVOT_NODE_SUFFIX = "PVT";

	public MotionKeyframes(SceneGraph sceneGraph, String animationNodeName) {

		this.animationNodeName = animationNodeName;
		
		this.startingAngles = new EnumMap<GeometricAxis, Double>(GeometricAxis.class);
		this.endingAngles = new EnumMap<GeometricAxis, Double>(GeometricAxis.class);
		this.startingPosition = new Point3d();
		this.endingPosition = new Point3d();
		startingScale = new Vector3d(1, 1, 1);
		endingScale = new Vector3d(1, 1, 1); 
		pivotMeshScale = new Vector3d(1, 1, 1); 
		
		// A null graph or name, an unknown name, or a node without an animatable transform all end
		// in the exception below, so a constructed instance always has a non-null
		// animatableTransform.
		if (sceneGraph == null || animationNodeName == null) {
			this.animatableTransform = null;
		}
		else {
			Collection<SceneGraphNode> nodes = sceneGraph.getNodes(animationNodeName); 
			SceneGraphNode node = CollectionUtils.first(nodes);
			this.animatableTransform = (node == null) ? null : node.getAnimatableTransform();
		}
		
		if (this.animatableTransform == null)
			throw new IllegalArgumentException("Invalid animation node name");
		
		// The pivot node is optional; without it pivotMeshScale stays (1, 1, 1), so getScale
		// divides by one, and the pivot location and mesh stay null.
		SceneGraphNode pivotNode = getPivotNode(sceneGraph, animationNodeName);
		if (pivotNode != null) {
			this.pivotGlobalLocation = new Point3d();
			Transform3D xform = pivotNode.getCumulativeTransform();
			xform.getScale(pivotMeshScale);
			// Transforming the origin point by the pivot's cumulative transform yields the pivot's
			// location in global coordinates.
			xform.transform(pivotGlobalLocation);
			
			Map<String, PolyMesh3D> meshes = pivotNode.getMeshesInGlobalCoords();
			this.pivotMesh = CollectionUtils.first(meshes.values());
		}
		else {
			this.pivotGlobalLocation = null;
			this.pivotMesh = null;
		}
		
		maxKeyframe = 0; 
		
		// First pass: maxKeyframe becomes the largest last-keyframe time among non-normalized
		// animators, or stays 0 when every animator is normalized or absent. It must finish before
		// the second pass, because rotation and scale sampling there map fractions through it.
		for (AnimatableTransform.Channel channel : AnimatableTransform.Channel.values()) {
			TransformAnimator<?> animator = getKeyframes(channel);
			if (animator != null && !animator.isNormalized()) {
				maxKeyframe = Math.max(maxKeyframe, animator.getLastKeyframe());
			}
		}
		
		for (AnimatableTransform.Channel channel : AnimatableTransform.Channel.values()) {
			TransformAnimator<?> animator = getKeyframes(channel);
			if (animator != null) {
				switch (channel) {
				case TRANSLATION:
					// Translation ends are read at the raw keyframe times 0 and the last keyframe
					// rather than through fractions, so they come from this animator alone,
					// whatever maxKeyframe is.
					startingPosition.set((Vector3d)animator.getValueAt(0d));
					endingPosition.set((Vector3d)animator.getValueAt(animator.getLastKeyframe()));
					break;

				case X_ROTATION:
				case Y_ROTATION:
				case Z_ROTATION:
					getRotation(channel, 0.0f, startingAngles);
					getRotation(channel, 1.0f, endingAngles);
					break;
					
				case SCALE:
					getScale(0.0f, startingScale);
					getScale(1.0f, endingScale);
					break;
				}
			}
		}
	}
	
	public void printKeyframes(AnimatableTransform.Channel channel) {
		TransformAnimator<Vector3d> positionKeyframes = getKeyframes(channel);
		if (positionKeyframes != null) {
			for (Double time : positionKeyframes.getKeyframes()) {
				System.out.println(String.format("%f : %s", time, 
						positionKeyframes.getValueAt(time)));
			}
		}
	}
	
	public double getMaxKeyframe() {
		return maxKeyframe;
	}

	public int getPositionKeyframeCount() {
		return getKeyframeCount(AnimatableTransform.Channel.TRANSLATION);
	}
	
	public Point3d getStartingPosition() {
		return startingPosition;
	}
	
	public Point3d getEndingPosition() {
		return endingPosition;
	}

	/**
	 * Unboxes the cached angle in radians; an entry exists only for axes whose rotation channel
	 * had an animator at construction.
	 */
	public double getStartingAngle(GeometricAxis axis) {
		return startingAngles.get(axis);
	}

	public double getEndingAngle(GeometricAxis axis) {
		return endingAngles.get(axis);
	}

	public int getScaleKeyframeCount() {
		return getKeyframeCount(AnimatableTransform.Channel.SCALE);
	}
	
	public Vector3d getStartingScale() {
		return startingScale;
	}
	
	public Vector3d getEndingScale() {
		return endingScale;
	}
	
	public void getPosition(float elapsedFraction, Point3d position) {
		
		TransformAnimator<Vector3d> translationAnimator = getKeyframes(AnimatableTransform.Channel.TRANSLATION);
		if (translationAnimator != null)
			position.set(getValueAt(translationAnimator, elapsedFraction));
		else
			position.set(0, 0, 0);
	}
	
	public void getRotation(float elapsedFraction, Map<GeometricAxis, Double> angles) {
		getRotation(AnimatableTransform.Channel.X_ROTATION, elapsedFraction, angles);
		getRotation(AnimatableTransform.Channel.Y_ROTATION, elapsedFraction, angles);
		getRotation(AnimatableTransform.Channel.Z_ROTATION, elapsedFraction, angles);
	}
	
	/**
	 * Stores the channel's angle under the matching axis, converted from degrees to radians, or 0
	 * when the channel has no animator. Example: 90 degrees at the given fraction is stored as
	 * about 1.5708.
	 */
	public void getRotation(AnimatableTransform.Channel channel, float elapsedFraction, Map<GeometricAxis, Double> angles) {

		GeometricAxis axis = null;
		switch (channel) {
		case X_ROTATION:
			axis = GeometricAxis.X;
			break;
		
		case Y_ROTATION:
			axis = GeometricAxis.Y;
			break;
		
		case Z_ROTATION:
			axis = GeometricAxis.Z;
			break;
			
		default:
			break;
		}
		
		TransformAnimator<Double> rotationAnimator = getKeyframes(channel);
		if (rotationAnimator == null) {
			angles.put(axis, 0d);
		}
		else {
			Double angleInDegrees = getValueAt(rotationAnimator, elapsedFraction);
			if (LOGGER.isDebugEnabled() && axis == GeometricAxis.Y)
				;
			
			angles.put(axis, Math.toRadians(angleInDegrees));
		}
	}
	
	/**
	 * Writes the absolute animated scale divided component-wise by the pivot's cumulative scale.
	 * Example: a pivot scale of (2, 2, 1) and an animated scale of (-4, 2, 1) give (2, 1, 1). With
	 * no scale animator the result is (1, 1, 1).
	 */
	public void getScale(float elapsedFraction, Tuple3d destination) {
		
		TransformAnimator<Vector3d> scaleAnimator = getKeyframes(AnimatableTransform.Channel.SCALE);
		if (scaleAnimator != null) {
			Vector3d scale = getValueAt(scaleAnimator, elapsedFraction);
			destination.setX(Math.abs(scale.getX()) / pivotMeshScale.getX());
			destination.setY(Math.abs(scale.getY()) / pivotMeshScale.getY());
			destination.setZ(Math.abs(scale.getZ()) / pivotMeshScale.getZ());
		}
		else {
			destination.set(1, 1, 1);
		}
	}
	
	public Point3d getPivotGlobalLocation() {
		return pivotGlobalLocation;
	}
	
	public PolyMesh3D getPivotMesh() {
		return pivotMesh;
	}
	
	public int getKeyframeCount(AnimatableTransform.Channel channel) {
		TransformAnimator<?> animator = getKeyframes(channel); 
		if (animator == null)
			return 0;
		else
			return animator.getKeyframes().size();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + animationNodeName + "]";
	}
	
	private SceneGraphNode getPivotNode(SceneGraph sceneGraph, String animationNodeName) {
		String pivotNodeName = getPivotNodeName(animationNodeName);
		if (pivotNodeName == null)
			return null;

		return CollectionUtils.first(sceneGraph.getNodes(pivotNodeName));
	}
	
	// Replaces the keyframe suffix (and any trailing digits) with the pivot suffix.
	private String getPivotNodeName(String animationNodeName) {
		// Names without the keyframe suffix have no pivot node.
		if (!KF_NODE_PATTERN.matcher(animationNodeName).matches()) {
			return null;
		}
		
		// lastIndexOf picks the final occurrence, so "KFDoorKF3" keeps the stem "KFDoor" and
		// yields "KFDoorPVT".
		int suffixStart = animationNodeName.lastIndexOf(KF_NODE_SUFFIX);
		String stem = animationNodeName.substring(0, suffixStart);
		return stem + PIVOT_NODE_SUFFIX;
	}
	
	/**
	 * The caller chooses T: rotation callers use Double and translation and scale callers use
	 * Vector3d. A mismatch surfaces as a ClassCastException only where a value is used.
	 */
	private <T> TransformAnimator<T> getKeyframes(AnimatableTransform.Channel channel) {
		if (animatableTransform == null)
			return null;
		
		return (TransformAnimator<T>) animatableTransform.getAnimator(channel);
	}

	/**
	 * Normalized animators are sampled at the fraction itself. Others are sampled at the time
	 * MathUtils.interpolate gives for the fraction over 0 to maxKeyframe, so every non-normalized
	 * channel shares one time scale set by the longest of them.
	 */
	private <T> T getValueAt(TransformAnimator<T> animator, float elapsedFraction) {
		if (animator.isNormalized())
			return animator.getValueAt(elapsedFraction);
		else
			return animator.getValueAt(MathUtils.interpolate(elapsedFraction, 
					0, maxKeyframe));
	}
	
	/**
	 * Largest last-keyframe time among non-normalized animators, computed once in the constructor.
	 */
	private double maxKeyframe = 0;
	
	private AnimatableTransform animatableTransform;
	
	private final Point3d startingPosition;
	private final Point3d endingPosition;
	
	private final Map<GeometricAxis, Double> startingAngles;
	private final Map<GeometricAxis, Double> endingAngles;

	private final Vector3d startingScale;
	private final Vector3d endingScale;
	
	private final String animationNodeName;
	private final Point3d pivotGlobalLocation;
	private final PolyMesh3D pivotMesh;
	private final Vector3d pivotMeshScale; 

	private static final Logger LOGGER = Logger.getLogger(MotionKeyframes.class);
}
