/*
 * Holds a node's translation, three per-axis rotations and scale, and lets keyed animators
 * overwrite them for a given frame before they are combined into one Transform3D. Animators are
 * stored one per channel, and every setAnimator call rebuilds the sorted union of all animators'
 * keyframe times. setAnimationFraction uses those times to turn a fraction into a frame.
 * setAnimationFrame writes each animator's value into the fields, and getTransform3D reads them,
 * so a frame must be set before the transform is built for it to show.
 */
package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.util.MathUtils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Vector3d;

public class AnimatableTransform {
	public static enum Channel {
		TRANSLATION,
		X_ROTATION,
		Y_ROTATION,
		Z_ROTATION,
		SCALE
	}

	/**
	 * Set containing channels to set up as scalar (as opposed to vector) animation channels. 
	 */
	public static Set<Channel> ROTATION_CHANNELS = EnumSet.of(Channel.X_ROTATION, Channel.Y_ROTATION, Channel.Z_ROTATION);
	
	/**
	 * These fields are final and updated in place with set, so the vectors handed out by the
	 * getters keep reflecting later changes; the loader reads them as the node's static values.
	 */
	private final Vector3d translation = new Vector3d();
	private final AxisAngle4d xRotation = new AxisAngle4d(1, 0, 0, 0);
	private final AxisAngle4d yRotation = new AxisAngle4d(0, 1, 0, 0);
	private final AxisAngle4d zRotation = new AxisAngle4d(0, 0, 1, 0);
	/**
	 * Starts at one, so a node whose scale is never set or animated keeps its size.
	 */
	private final Vector3d scale = new Vector3d(1, 1, 1);

	/**
	 * Holds at most one animator per channel, and a second put replaces the first. The casts in
	 * setAnimationFrame rely on rotation channels holding DoubleAnimator values and the others
	 * Vector3dAnimator values, which the setAnimator asserts check only when assertions are
	 * enabled.
	 */
	private final Map<Channel, TransformAnimator<?>> animators = new EnumMap<>(Channel.class);
	
	/**
	 * Sorted, duplicate-free union of every animator's keyframe times, rebuilt by updateKeyframes.
	 */
	private final NavigableSet<Double> keyframes = new TreeSet<Double>();
	
	public Vector3d getTranslation() {
		return translation;
	}
	public Vector3d getScale() {
		return scale;
	}
	public void setTranslation(Vector3d translation) {
		this.translation.set(translation);
	}
	public void setXRotation(AxisAngle4d rotation) {
		this.xRotation.set(rotation);
	}
	/**
	 * The angle is in radians here; setAnimationFrame converts animated degree values before
	 * calling these overloads.
	 */
	public void setXRotation(Double angle) {
		this.xRotation.set(new AxisAngle4d(1, 0, 0, angle));
	}
	public void setYRotation(AxisAngle4d rotation) {
		this.yRotation.set(rotation);
	}
	public void setYRotation(Double angle) {
		this.yRotation.set(new AxisAngle4d(0, 1, 0, angle));
	}
	public void setZRotation(AxisAngle4d rotation) {
		this.zRotation.set(rotation);
	}
	public void setZRotation(Double angle) {
		this.zRotation.set(new AxisAngle4d(0, 0, 1, angle));
	}
	public void setScale(Vector3d scale) {
		this.scale.set(scale);
	}
	public void setAnimator(Channel channel, DoubleAnimator animator) {
		assert ROTATION_CHANNELS.contains(channel) : "Not a scalar channel";
		
		this.animators.put(channel, animator);
		updateKeyframes();
	}

	public void setAnimator(Channel channel, Vector3dAnimator animator) {
		assert !ROTATION_CHANNELS.contains(channel) : "Not a vector channel";
		
		this.animators.put(channel, animator);
		updateKeyframes();
	}
	
	public TransformAnimator<?> getAnimator(Channel channel) {
		return this.animators.get(channel);
	}
	
	public NavigableSet<Double> getKeyframes() {
		return keyframes;
	}
	
	/**
	 * Maps t onto the span from the first to the last keyframe, so keyframes {0, 10, 40} and t =
	 * 0.5 give frame 20. With no keyframes nothing changes, and with a single keyframe t is
	 * ignored.
	 */
	public void setAnimationFraction(double t) {
		if (keyframes.size() == 0) {
			return;
		} else if (keyframes.size() == 1) {
			setAnimationFrame(keyframes.first());
		} else {
			setAnimationFrame(MathUtils.interpolate(t, keyframes.first(), keyframes.last()));
		}
	}
	
	/**
	 * Channels with no animator keep their current values. Rotation animators yield degrees, which
	 * are converted to radians here.
	 */
	public void setAnimationFrame(double frame) {
		for (Map.Entry<Channel, TransformAnimator<?>> entry : this.animators.entrySet()) {
			TransformAnimator<?> animator = entry.getValue();
			Object value = animator.getValueAt(frame);
			
			switch (entry.getKey()) {
			case TRANSLATION:
				setTranslation((Vector3d) value);
				break;
			case SCALE:
				setScale((Vector3d) value);
				break;
			case X_ROTATION:
				setXRotation(Math.toRadians((Double) value));
				break;
			case Y_ROTATION:
				setYRotation(Math.toRadians((Double) value));
				break;
			case Z_ROTATION:
				setZRotation(Math.toRadians((Double) value));
				break;
			}
		}
	}
	
	/**
	 * Builds a fresh matrix on each call: it starts from the translation, then multiplies in the
	 * Z, Y and X rotations and finally the scale, and reordering these multiplications changes the
	 * result. subXForm is reset to identity before each factor so nothing from the previous factor
	 * carries into the next.
	 */
	public Transform3D getTransform3D() {
		Transform3D result = new Transform3D();
		Transform3D subXForm = new Transform3D();
		
		result.setTranslation(translation);
		subXForm.setIdentity();
		subXForm.setRotation(zRotation);
		result.mul(subXForm);
		subXForm.setIdentity();
		subXForm.setRotation(yRotation);
		result.mul(subXForm);
		subXForm.setIdentity();
		subXForm.setRotation(xRotation);
		result.mul(subXForm);
		subXForm.setIdentity();
		subXForm.setScale(scale);
		result.mul(subXForm);
		
		return result;
	}
	
	/**
	 * Clears first so that key times from a replaced animator do not linger.
	 */
	public void updateKeyframes() {
		keyframes.clear();
		for (TransformAnimator<?> animator : this.animators.values()) {
			keyframes.addAll(animator.getKeyframes());
		}
	}
}
