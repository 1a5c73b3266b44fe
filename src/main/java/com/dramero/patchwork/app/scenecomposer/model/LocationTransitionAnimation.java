/*
 * Moves a camera and viewport from one scene location to another as the animation's elapsed
 * fraction changes, writing each frame into the single SimpleViewpoint returned by getViewPoint.
 * The endpoints are viewpoints that were set directly or, when those are null, the viewpoints of
 * the from and to locations. For each frame, the fraction is first reshaped by pseudo-inertia;
 * then the viewport is interpolated and the from-camera is offset, either along optional position
 * keyframes or toward the to-camera's position. getBackgroundAnimation builds a matching
 * transition between the two locations' background locations.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.animation.AbstractAnimation;
import com.dramero.patchwork.app.scenecomposer.model.graphic.InterpFunction;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.SimpleViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.TransformAnimator;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

public class LocationTransitionAnimation extends AbstractAnimation {
    private final String id;
    private SceneLocation fromLocation;
    private SceneLocation toLocation;
    /**
     * Weight of the sine-eased fraction against the linear one: 0 keeps the raw fraction and 1
     * uses the eased curve alone.
     */
    private float pseudoInertia=1f;
    private Viewpoint fromViewpoint;
    private Viewpoint toViewpoint;
    /**
     * One output viewpoint reused on every frame; only its viewport and camera are replaced.
     */
    private final SimpleViewpoint vp;
    /**
     * Optional; when set, the camera follows these keyframes instead of the straight-line offset
     * to the to-camera.
     */
    private TransformAnimator<Vector3d> positionKeyframes;
    /**
     * Keyframe position where the path starts; values are measured relative to the keyframe value
     * found here.
     */
    private int startKeyframe;

    public LocationTransitionAnimation(String id){
        this.id=id;
        vp=new SimpleViewpoint();
    }

    public LocationTransitionAnimation(String id,SceneLocation fromLocation,SceneLocation toLocation){
        this(id);
        setFromLocation(fromLocation);
        setToLocation(toLocation);
    }

    public Viewpoint getViewPoint(){
        return vp;
    }

    public SceneLocation getFromLocation(){
        return fromLocation;
    }

    public void setFromLocation(SceneLocation location){
        this.fromLocation=location;
    }

    public SceneLocation getToLocation(){
        return toLocation;
    }

    public void setToLocation(SceneLocation location){
        this.toLocation=location;
    }

    public Viewpoint getFromViewpoint(){
        // A directly set viewpoint takes priority over the location's viewpoint; with neither set,
        // the result is null, and elapsedFractionChanged then skips the frame.
        if(fromViewpoint!=null)
            return fromViewpoint;
        else if(fromLocation!=null)
            return fromLocation.getViewpoint();
        else
            return null;
    }

    public void setFromViewpoint(Viewpoint fromViewpoint){
        this.fromViewpoint=fromViewpoint;
    }

    public Viewpoint getToViewpoint(){
        if(toViewpoint!=null)
            return toViewpoint;
        else if(toLocation!=null)
            return toLocation.getViewpoint();
        else
            return null;
    }

    public void setToViewpoint(Viewpoint toViewpoint){
        this.toViewpoint=toViewpoint;
    }

    public List<SceneLocation> getTransitionLocations(){
        // Both endpoints must be set; the intermediate locations come from the from-location's
        // parent scene.
        if(fromLocation!=null&&toLocation!=null){
            Scene scene=fromLocation.getParentComponent();
            return scene.getInterpLocations(fromLocation,toLocation);
        }else{
            return Collections.emptyList();
        }
    }

    public void setPositionKeyframes(TransformAnimator<Vector3d> positionKeyframes){
        this.positionKeyframes=positionKeyframes;
    }

    public void setStartKeyframe(int startKeyframe){
        this.startKeyframe=startKeyframe;
    }

    /**
     * @param pseudoInertia A value from 0-1
     */
    public void setPseudoInertia(float pseudoInertia){
        // Out-of-range input is clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        this.pseudoInertia=MathUtils.clamp(pseudoInertia,0f,1f);
    }

    public LocationTransitionAnimation getBackgroundAnimation(){
        // Both locations must already be set, since their methods are called without a null check.
        SceneLocation fromBG=fromLocation.getBackgroundLocation();
        SceneLocation toBG=toLocation.getBackgroundLocation();
        if(fromBG!=null&&toBG!=null){
            // The id gets a "-BG" suffix, e.g. "intro" becomes "intro-BG"; the result is null
            // unless both background locations exist.
            return new LocationTransitionAnimation(id+"-BG",fromBG,toBG);
        }else{
            return null;
        }
    }

    @Override
    protected void elapsedFractionChanged(float fraction){
        // The same adjusted fraction drives both the viewport and the camera, so the two stay in
        // step.
        float adjustedFaction=getInertiaAdjustedFraction(fraction);
        Viewpoint fromViewpoint=getFromViewpoint();
        Viewpoint toViewpoint=getToViewpoint();

        // With an endpoint missing, the frame is skipped and vp keeps whatever it held before.
        if(fromViewpoint==null||toViewpoint==null)
            return;

        Rectangle4d viewport=fromViewpoint.getViewport().interpolate(toViewpoint.getViewport(),adjustedFaction);
        vp.setViewport(viewport);

        Camera fromCamera=fromViewpoint.getCamera();
        Camera toCamera=toViewpoint.getCamera();

        Camera camera;

        Vector3d keyframeOffset=getKeyframeOffset(adjustedFaction);
        // The camera is always an offset copy of the from-camera under this animation's id, never
        // the to-camera itself.
        if(keyframeOffset!=null){
            camera=fromCamera.createOffsetCamera(id,keyframeOffset,false);
        }else{
            // Without keyframes, the offset is computed by VectorUtils from the two cameras'
            // global positions and the adjusted fraction.
            Vector3d deltaVector=VectorUtils.scaledDelataVector(fromCamera.getGlobalPosition(),
                                                                toCamera.getGlobalPosition(),
                                                                adjustedFaction);
            camera=fromCamera.createOffsetCamera(id,deltaVector,false);
        }

        vp.setCamera(camera);
    }

    private Vector3d getKeyframeOffset(float elapsedFraction){
        if(positionKeyframes==null)
            return null;

        // The fraction is mapped onto the keyframe range from startKeyframe to the last keyframe;
        // for example, with start 2 and last 10, a fraction of 0.5 reads the value at 6.
        Vector3d absolute=positionKeyframes.getValueAt(MathUtils.interpolate(elapsedFraction,startKeyframe,positionKeyframes.getLastKeyframe()));
        Vector3d result=new Vector3d(absolute);
        // Subtracting the value at the start keyframe makes the offset zero at the start, so the
        // camera begins exactly at the from-camera.
        result.sub(positionKeyframes.getValueAt(startKeyframe));
        return result;
    }

    private float getInertiaAdjustedFraction(float elapsedFraction){
        // Shortcut for no inertia, which skips the sine evaluation.
        if(pseudoInertia==0f)
            return elapsedFraction;
        // Blends the linear fraction with the sine-eased one, weighted by pseudoInertia; at 0.5,
        // the result is halfway between the two curves.
        return (float)MathUtils.interpolate(pseudoInertia,elapsedFraction,InterpFunction.SINE.getInterpFraction(elapsedFraction));
    }
}
