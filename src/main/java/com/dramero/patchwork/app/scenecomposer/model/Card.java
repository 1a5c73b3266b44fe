/*
 * Holds a card's ordered list of scenes and a reference to its starting scene location, and the
 * nested Transcoder converts a card to and from an element with a "scenes" child field and a
 * "startingLocation" attribute. Decoding adds each decoded scene with notify off and then builds
 * the location reference from the raw attribute string; encoding writes that reference's encode()
 * output and each scene in list order. Generic child add and remove calls are routed to the
 * private addScene and removeScene, which update the local list and the component's child registry
 * together.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class Card extends ProjectComponent {
    public static class Transcoder extends ProjectComponent.Transcoder<Card>{
        private static final String ELEMENT_NAME="Card";
        private static final String FIELD_SCENES="scenes";
        private static final String ATTR_START_LOCATION="startingLocation";

        public Transcoder(){
            super(ELEMENT_NAME,Card.class);
            // Children under the scenes field are decoded by Scene.Transcoder, which is what lets
            // decode cast each entry from getAll to Scene.
            setFieldTranscoder(FIELD_SCENES,new Scene.Transcoder());
        }

        @Override
        protected Card decode(String id,Map<String,String> attributes, MultiMap<String,Object> decodedChildren){
            Card result=new Card(id);
            for(Object scene:decodedChildren.getAll(FIELD_SCENES)){
                // The flag is false here, unlike the public addScene, so scenes added while
                // loading go through registerChild with notify set to false.
                result.addScene((Scene)scene,false);
            }
            // The card itself is passed as the reference's first argument, and the stored string
            // is kept until getStartingLocation resolves it.
            result.startingLocation=new Reference<SceneLocation>(result,attributes.get(ATTR_START_LOCATION));
            return result;
        }

        @Override
        protected void getAttributes(Card object,Map<String,String> destination){
            super.getAttributes(object,destination);
            // Written under the same key that decode reads, so a card encoded and decoded again
            // gets back an equivalent reference.
            destination.put(ATTR_START_LOCATION,object.startingLocation.encode());
        }

        @Override
        protected void getChildren(Card object,MultiMap<String,Object> destination){
            for(Scene scene:object.getScenes()){
                destination.putLast(FIELD_SCENES,scene);
            }
        }
    }

    public static final Icon ICON=IconLoader.loadIcon("silk/map.png");

    private final List<Scene> scenes;
    private Reference<SceneLocation> startingLocation;

    public Card(String id){
        super(id);
        this.scenes=new ArrayList<Scene>();
        registerChildType(Scene.class,Scene.SCENE_ICON,true);
        // Starts with a no-argument reference; when it resolves to null, getStartingLocation falls
        // back to the descendants.
        this.startingLocation=new Reference<SceneLocation>();
    }

    public List<Scene> getScenes(){
        // Returns the live list rather than a copy, so changes made through it skip registerChild
        // and removeChild.
        return scenes;
    }

    public void addScene(Scene scene){
        addScene(scene,true);
    }

    public void removeScene(Scene scene){
        removeScene(scene,true);
    }

    public SceneLocation getStartingLocation(){
        SceneLocation result=this.startingLocation.resolve();
        // Fallback when the stored reference does not resolve: collect every SceneLocation
        // descendant and take whatever CollectionUtils.first returns for that list.
        if(result==null){
            result=CollectionUtils.first(getDescendantsByType(SceneLocation.class,new ArrayList<SceneLocation>()));
        }
        return result;
    }

    public void setStartingLocation(SceneLocation startingLocation){
        // Replaces the reference object instead of changing it, then fires a modification event so
        // listeners see the new start.
        this.startingLocation=new Reference<SceneLocation>(this,startingLocation);
        fireModified();
    }

    @Override
    public PatchworkProject getParentComponent(){
        return (PatchworkProject)super.getParentComponent();
    }

    @Override
    public Icon getIcon(){
        return ICON;
    }

    @Override
    public void addChildComponent(String id,Class<? extends ProjectComponent> type){
        // Only the Scene type is handled; requests for any other type do nothing.
        if(type==Scene.class){
            addScene(new Scene(id),true);
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child,int insertIndex){
        if(child instanceof Scene){
            // The scene goes to the end of the list; insertIndex is not used.
            addScene((Scene)child,true);
        }
    }

    @Override
    public void removeChildComponent(ProjectComponent child){
        if(child instanceof Scene){
            removeScene((Scene)child,true);
        }
    }

    private void addScene(Scene scene,boolean notify){
        // The list is updated before the registry, and removeScene keeps the same order.
        scenes.add(scene);
        registerChild(scene,notify);
    }

    private void removeScene(Scene scene,boolean notify){
        scenes.remove(scene);
        removeChild(scene,notify);
    }
}
