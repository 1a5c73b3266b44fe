/*
 * Adapts a ProjectComponent hierarchy to Swing's TreeModel. A private String metaroot is the
 * parent of a list of root components, and each component's children come from
 * getTreeChildComponents, copied into a fresh list on every query. Adding or removing a root fires
 * insert or remove events directly. Changes below the roots arrive through one
 * ProjectComponentListener registered on each root, which turns the add and remove callbacks into
 * tree events whose paths start with the metaroot. Child lookups use indexOf and therefore compare
 * nodes with equals.
 */
package com.dramero.patchwork.app.scenecomposer.tree;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponentListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ProjectComponentTreeModel implements TreeModel
{
    public ProjectComponentTreeModel()
    {
        // getChildList matches the metaroot by reference, not by string equality.
        metaroot = "ROOT";
        listeners = new ArrayList<>();
        rootComponents = new ArrayList<>();
    }

    public List<ProjectComponent> getRootComponents()
    {
        // Returns the model's own list, which toTreePath reads to trim component paths.
        return rootComponents;
    }

    public void setRoots(Collection<? extends ProjectComponent> newRoots)
    {
        // The loop runs over a copy because removeRoot changes rootComponents. Removals happen
        // first, then any new roots are appended in the order they arrive. Example: current [A, B]
        // and new [B, C] remove A at index 0, keep B, and append C at index 1.
        for (ProjectComponent root : new ArrayList<>(rootComponents))
        {
            if (!newRoots.contains(root)) removeRoot(root);
        }

        for (ProjectComponent project : newRoots)
        {
            addRoot(project);
        }
    }

    public void addRoot(ProjectComponent root)
    {
        int index = getIndexOfChild(metaroot, root);
        // An existing root is skipped, so it is neither listed twice nor given the listener twice.
        if (index < 0)
        {
            rootComponents.add(root);
            root.addListener(listener);

            // Fired after the add, because fireChildInserted looks up the new child's index in the
            // updated list.
            fireChildInserted(metaroot, root);
        }
    }

    public void removeRoot(ProjectComponent root)
    {
        // The index is read before the removal because the event has to report the old position.
        int index = getIndexOfChild(metaroot, root);
        if (index >= 0)
        {
            rootComponents.remove(root);
            root.removeListener(listener);

            fireChildRemoved(index, metaroot, root);
        }
    }

    public void updatePathDisplay(Object... path)
    {
        fireNodeChanged(path);
    }

    @Override
    public Object getRoot()
    {
        return metaroot;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        // Each call rebuilds the child list, so the result always reflects the component's current
        // children.
        return getChildList(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        return getChildList(parent).size();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return getChildList(parent).indexOf(child);
    }

    @Override
    public boolean isLeaf(Object node)
    {
        // The metaroot with no roots and any node that is not a ProjectComponent both count as
        // leaves.
        return getChildList(node).isEmpty();
    }

    /**
     * Tree editing is not supported, so edited values are dropped.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l)
    {
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {
        listeners.remove(l);
    }

    private List<ProjectComponent> getChildList(Object node)
    {
        List<ProjectComponent> children = new ArrayList<>();

        if (node == metaroot)
        {
            children.addAll(rootComponents);
        }
        else if (node instanceof ProjectComponent)
        {
            children.addAll(((ProjectComponent)node).getTreeChildComponents());
        }

        return children;
    }

    private void fireNodeChanged(Object... path)
    {
        TreeModelEvent event = new TreeModelEvent(this, new Object[] { metaroot });
        for (TreeModelListener listener : listeners) listener.treeNodesChanged(event);
    }

    private void fireTreeStructureChanged()
    {
        TreeModelEvent event = new TreeModelEvent(this, new Object[] { metaroot });
        for (TreeModelListener listener : listeners) listener.treeStructureChanged(event);
    }

    private void fireChildInserted(Object ... path)
    {
        // The last two path elements are the parent and the new child, so the path needs at least
        // two elements; (metaroot, root) gives the parent path [metaroot] and the root's index.
        int index = getIndexOfChild(path[path.length - 2], path[path.length - 1]);
        Object[] parentPath = new Object[path.length - 1];
        for (int i = 0; i < parentPath.length; ++i) parentPath[i] = path[i];

        TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { path[path.length - 1] });
        for (TreeModelListener listener : listeners) listener.treeNodesInserted(event);
    }

    private void fireChildRemoved(int index, Object ... path)
    {
        Object[] parentPath = new Object[path.length - 1];
        for (int i = 0; i < parentPath.length; ++i) parentPath[i] = path[i];

        TreeModelEvent event = new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { path[path.length - 1] });
        for (TreeModelListener listener : listeners) listener.treeNodesRemoved(event);
    }

    private void fireChildInserted(List<ProjectComponent> parentPath, ProjectComponent child, int index)
    {
        // Listener paths do not include the metaroot, so it is added at the front. Example:
        // parentPath [R, S] with child L at index 2 gives the event path [ROOT, R, S] with index
        // {2}.
        ArrayList<Object> fullPath = new ArrayList<>(parentPath.size() + 1);
        fullPath.add(metaroot);
        fullPath.addAll(parentPath);

        Object[] treePath = fullPath.toArray(new Object[0]);

        TreeModelEvent event = new TreeModelEvent(this, treePath, new int[] {index}, new Object[] { child });
        for (TreeModelListener listener : listeners) listener.treeNodesInserted(event);
    }

    private void fireChildRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index)
    {
        ArrayList<Object> fullPath = new ArrayList<>(parentPath.size() + 1);
        fullPath.add(metaroot);
        fullPath.addAll(parentPath);

        Object[] treePath = fullPath.toArray(new Object[0]);

        TreeModelEvent event = new TreeModelEvent(this, treePath, new int[] {index}, new Object[] { child });
        for (TreeModelListener listener : listeners) listener.treeNodesRemoved(event);
    }

    /**
     * One instance is shared by all roots; addRoot registers it and removeRoot unregisters it.
     * modified events are ignored.
     */
    private final ProjectComponentListener listener =
            new ProjectComponentListener()
            {
                @Override
                public void childComponentRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index)
                {
                    fireChildRemoved(parentPath, child, index);
                }

                @Override
                public void childComponentAdded(List<ProjectComponent> parentPath, ProjectComponent child, int index)
                {
                    fireChildInserted(parentPath, child, index);
                }

                @Override
                public void modified(List<ProjectComponent> modifiedPath)
                {
                }
            };

    private final List<ProjectComponent> rootComponents;
    private final List<TreeModelListener> listeners;
    private final Object metaroot;
}
