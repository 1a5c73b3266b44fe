/*
 * A tree of input scenes whose children load on demand: expanding a node asks InputSceneTreeModel
 * to replace its placeholder child with data fetched in the background. Scenes hold image outputs,
 * outputs hold layers, and a layer holds one entry per frame time. Callers mark outputs or layers
 * as rendering through setRendering, and the renderer draws those rows in italics.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.render.control.ImageOutputID;
import com.dramero.patchwork.render.control.ImageOutputLayerID;
import com.dramero.patchwork.render.control.RenderControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class InputSceneTree extends JTree
{
    /**
     * IDs currently marked as rendering; the renderer reads both sets on every paint.
     */
    private final Set<ImageOutputID> renderingImageIDs = new HashSet<ImageOutputID>();
    private final Set<ImageOutputLayerID> renderingLayerIDs = new HashSet<ImageOutputLayerID>();
    
    public InputSceneTree(ExecutorService appThread, RenderControl renderControl)
    {
        setModel(new InputSceneTreeModel(appThread, renderControl));
        // The root node is hidden, and root handles keep expand toggles on the top-level scene
        // rows.
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new InputSceneTreeRenderer());
        
        addTreeWillExpandListener(new TreeWillExpandListener()
        {
            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException
            {
                // Runs before the node opens, so loading starts while the placeholder child is
                // still shown; no veto is ever thrown.
                InputSceneTree.this.onExpand(event.getPath());
            }
            
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException
            {
                InputSceneTree.this.onCollapse(event.getPath());
            }
        });
        
        ((InputSceneTreeModel)getModel()).initRoots();
    }
    
    public void setRendering(ImageOutputID imageOutputID, boolean isRendering)
    {
        if (isRendering)
            renderingImageIDs.add(imageOutputID);
        else
            renderingImageIDs.remove(imageOutputID);
        // The repaint makes the renderer pick up the change; adding an ID twice or removing an
        // absent one leaves the set unchanged.
        repaint();
    }
    
    public void setRendering(ImageOutputLayerID layerID, boolean isRendering)
    {
        if (isRendering)
            renderingLayerIDs.add(layerID);
        else
            renderingLayerIDs.remove(layerID);
        repaint();
    }
    
    public Set<ImageOutputID> getSelectedImageOutputs()
    {
        // A null selection yields an empty set from the model, and nodes of other types are
        // skipped.
        return ((InputSceneTreeModel)getModel()).getImageOutputIDs(getSelectionPaths());
    }
    
    public Set<ImageOutputLayerID> getSelectedLayers()
    {
        return ((InputSceneTreeModel)getModel()).getLayerIDs(getSelectionPaths());
    }
    
    private void onExpand(TreePath path)
    {
        ((InputSceneTreeModel)getModel()).initChildren(path);
    }
    
    private void onCollapse(TreePath path)
    {
    }
    
    private class InputSceneTreeRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // The default renderer returns the same label for every row, so the font and colour
            // set below have to be set on each call, or one row's italics would carry into the
            // next.
            Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if ((component instanceof JLabel) && (value instanceof DefaultMutableTreeNode))
            {
                Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
                JLabel label = (JLabel)component;
                
                Color textColor = Color.BLACK;
                Font font = tree.getFont();
                
                // A row is italic when its user object is in either rendering set.
                if (renderingImageIDs.contains(userObject) || renderingLayerIDs.contains(userObject))
                    font = new Font(font.getName(), Font.ITALIC, font.getSize());
                
                if (userObject instanceof String)
                {
                    // String nodes, which here are the hidden root and the loading placeholder,
                    // get no icon.
                    label.setIcon(null);
                }
                else if (userObject instanceof ImageOutputLayerID)
                {
                    ImageOutputLayerID layerID = (ImageOutputLayerID)userObject;
                    long frameTime = layerID.getFrameTime();
                    // With a negative frame time only the layer ID is shown; otherwise the time
                    // follows in brackets, so layer bg at frame 40 reads "bg [40]". Other node
                    // types keep the text the default renderer took from their user object.
                    if (frameTime < 0)
                        label.setText(layerID.getLayerID());
                    else
                        label.setText(layerID.getLayerID() + " [" + frameTime + "]");
                }
                
                label.setForeground(textColor);
                label.setFont(font);
            }
            return component;
        }
    }
}
