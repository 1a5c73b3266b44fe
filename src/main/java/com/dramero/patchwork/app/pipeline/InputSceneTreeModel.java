/*
 * A tree model that loads its nodes lazily. Each node is created with a single "Loading..."
 * placeholder child so that the tree shows it as expandable. initRoots and initChildren fetch the
 * real data from RenderControl on the appThread executor, then, on the Swing event thread, replace
 * the placeholder with sorted child nodes and notify the tree. The presence of the placeholder is
 * what marks a node as not yet loaded, and the two selection helpers map tree paths back to the ID
 * objects stored in the nodes.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.InputSceneID;
import com.dramero.patchwork.render.control.RenderControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class InputSceneTreeModel extends DefaultTreeModel
{
    private final ExecutorService appThread;
    private final RenderControl renderControl;
    
    /**
     * Compared by identity in hasDummyChild, so only this exact object marks a placeholder, not
     * any equal string.
     */
    private static final Object DUMMY_CHILD = "Loading...";
    
    public InputSceneTreeModel(ExecutorService appThread, RenderControl renderControl)
    {
        super(new DefaultMutableTreeNode("<ROOT>"));
        this.appThread = appThread;
        this.renderControl = renderControl;
    }
    
    public Set<ImageOutputLayerID> getLayerIDs(TreePath[] paths)
    {
        if (paths == null)
        {
            // A null array, which JTree gives for an empty selection, returns an immutable empty
            // set.
            return Collections.emptySet();
        }
        
        // Keeps the order in which the paths were given and drops duplicates.
        LinkedHashSet<ImageOutputLayerID> resultSet = new LinkedHashSet<ImageOutputLayerID>();
        for (TreePath treePath : paths)
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
            Object userObject = treeNode.getUserObject();
            if (userObject instanceof ImageOutputLayerID)
            {
                resultSet.add((ImageOutputLayerID)userObject);
            }
        }
        
        return resultSet;
    }
    
    public Set<ImageOutputID> getImageOutputIDs(TreePath[] paths)
    {
        if (paths == null)
        {
            return Collections.emptySet();
        }
        
        LinkedHashSet<ImageOutputID> resultSet = new LinkedHashSet<ImageOutputID>();
        for (TreePath treePath : paths)
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePath.getLastPathComponent();
            Object userObject = treeNode.getUserObject();
            if (userObject instanceof ImageOutputID)
            {
                resultSet.add((ImageOutputID)userObject);
            }
        }
        
        // Copied into a plain HashSet, so unlike getLayerIDs the result has no defined order.
        return new HashSet<ImageOutputID>(resultSet);
    }
    
    void initRoots()
    {
        appThread.submit(new Runnable()
        {
            @Override
            public void run()
            {
                final Set<InputSceneID> sceneIDs = new HashSet<InputSceneID>();
                
                try
                {
                    // On failure the set stays empty and the root receives no scene nodes.
                    sceneIDs.addAll(renderControl.getSceneIDs());
                }
                catch (Exception e)
                {
                    Logger.getLogger(getClass()).warn("Failed to get scene IDs", e);
                    e.printStackTrace();
                }
                
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Tree nodes are changed only on the event thread, after the fetch has
                        // finished.
                        setRoots(sceneIDs);
                    }
                });
            }
        });
    }
    
    void initChildren(TreePath path)
    {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        // A node without its placeholder is already loaded or is a leaf, so nothing is fetched
        // again.
        if (!hasDummyChild(node))
        {
            return;
        }
        // Read on the calling thread, so the background task works from this value instead of
        // reading the node.
        final Object userObject = node.getUserObject();
        
        appThread.submit(new Runnable()
        {
            @Override
            public void run()
            {
                final List<DefaultMutableTreeNode> children = new ArrayList<DefaultMutableTreeNode>();
                
                try
                {
                    if (userObject instanceof InputSceneID)
                    {
                        // Scenes get image output children and outputs get layer children, each
                        // created with its own placeholder.
                        for (ImageOutputID id : renderControl.getImageOutputIDs((InputSceneID)userObject, false))
                        {
                            children.add(newUnloadedNode(id));
                        }
                    }
                    else if (userObject instanceof ImageOutputID)
                    {
                        for (ImageOutputLayerID id : renderControl.getLayerIDs((ImageOutputID)userObject))
                        {
                            children.add(newUnloadedNode(id));
                        }
                    }
                    else if (userObject instanceof ImageOutputLayerID)
                    {
                        final ImageOutputLayerID layerID = (ImageOutputLayerID)userObject;
                        for (long frameTime : renderControl.getFrameTimes(layerID))
                        {
                            // Frame entries copy the parent's output and layer ID, with one frame
                            // time each, and get no placeholder, so they are leaves.
                            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(new ImageOutputLayerID(layerID.getImageOutputID(), layerID.getLayerID(), frameTime));
                            children.add(childNode);
                        }
                    }
                }
                catch (Exception e)
                {
                    // If a fetch fails part-way, the children gathered so far still replace the
                    // placeholder, and because the placeholder is gone the node is not loaded
                    // again.
                    Logger.getLogger(InputSceneTreeModel.class).warn("Failed to load tree data: " + e);
                    e.printStackTrace();
                }
                
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setChildren(node, children);
                    }
                });
            }
        });
    }
    
    private void setRoots(Set<InputSceneID> sceneIDs)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        for (InputSceneID id : sceneIDs)
        {
            root.add(newUnloadedNode(id));
        }
        nodeStructureChanged(root);
    }
    
    private void setChildren(DefaultMutableTreeNode parent, List<DefaultMutableTreeNode> children)
    {
        // Removes the placeholder before the real children are added.
        parent.removeAllChildren();
        // Sorts by the user objects' own compareTo, so the children in one list must be mutually
        // Comparable or this throws ClassCastException.
        Collections.sort(children, new Comparator<DefaultMutableTreeNode>()
        {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(DefaultMutableTreeNode node0, DefaultMutableTreeNode node1)
            {
                Comparable<Object> c0 = (Comparable<Object>)node0.getUserObject();
                Comparable<Object> c1 = (Comparable<Object>)node1.getUserObject();
                return c0.compareTo(c1);
            }
        });
        int[] indices = new int[children.size()];
        int i = 0;
        for (DefaultMutableTreeNode child : children)
        {
            parent.add(child);
            indices[i] = i++;
        }
        // Makes the tree reread the parent's whole subtree.
        nodeStructureChanged(parent);
    }
    
    private DefaultMutableTreeNode newUnloadedNode(Object data)
    {
        DefaultMutableTreeNode result = new DefaultMutableTreeNode(data);
        // The placeholder makes the node a non-leaf, so the tree shows an expand handle and fires
        // treeWillExpand for it.
        result.add(new DefaultMutableTreeNode(DUMMY_CHILD));
        return result;
    }
    
    private boolean hasDummyChild(DefaultMutableTreeNode node)
    {
        // Only a node whose single child is the placeholder counts as unloaded.
        if (node.getChildCount() != 1)
            return false;
        DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(0);
        return (child.getUserObject() == DUMMY_CHILD);
    }
}
