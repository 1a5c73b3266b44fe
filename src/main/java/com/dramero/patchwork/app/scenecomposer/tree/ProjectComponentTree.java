/*
 * Shows project components in a Swing tree under a hidden metaroot, with the data from
 * ProjectComponentTreeModel and each row drawn by ProjectComponentTreeCellRenderer. Selection
 * changes, double-clicks and drag-and-drop are all routed into protected hook methods that
 * subclasses override; the base versions do nothing, allow any drag and refuse every drop.
 * Selection queries read the paths in the selection model and leave out the metaroot. A
 * component's own path is turned into a tree path by putting the metaroot first and dropping any
 * ancestors that sit above the displayed roots.
 */
package com.dramero.patchwork.app.scenecomposer.tree;

import com.dramero.patchwork.app.scenecomposer.ProjectComponentTransferHandler;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.Collection.CollectionUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class ProjectComponentTree extends JTree
{
    public ProjectComponentTree(boolean enableDrag)
    {
        // cellRenderer and transferHandler are field initializers, which Java runs before the
        // constructor body, so both are already set here even though they are declared further
        // down.
        this.setCellRenderer(cellRenderer);
        this.setRootVisible(false);
        this.setShowsRootHandles(true);
        this.setRowHeight(20);
        // A toggle count of zero stops clicks from expanding or collapsing nodes, so a
        // double-click is left to the onDoubleClick hook.
        this.setToggleClickCount(0);

        componentTreeModel = new ProjectComponentTreeModel();
        this.setModel(componentTreeModel);

        if (enableDrag)
        {
            this.setDragEnabled(true);
            // ON_OR_INSERT accepts drops both onto a node and between nodes; the two cases reach
            // the transfer handler with different child indexes.
            this.setDropMode(DropMode.ON_OR_INSERT);
            this.setTransferHandler(transferHandler);
        }

        this.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // Builds a fresh selection set on every change event and passes it to the hook.
                onSelectionChanged(getSelection());
            }
        });

        this.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Only an exact double-click counts, and a click outside every row gives a null
                // path, which is ignored.
                if (e.getClickCount() == 2)
                {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null)
                    {
                        onDoubleClick(path.getLastPathComponent());
                    }
                }
            }
        });
    }

    public void setEnabledTypes(Set<Class<?>> enabledTypes)
    {
        cellRenderer.setEnabledTypes(enabledTypes);
    }

    public void setRoots(Collection<? extends ProjectComponent> newRoots)
    {
        componentTreeModel.setRoots(newRoots);
        // The metaroot is hidden, so it has to be expanded before the root components appear as
        // rows.
        this.expandPath(new TreePath(new Object[] { componentTreeModel.getRoot() }));
    }

    public void updateSelectionDisplay()
    {
        TreePath[] selections = this.getSelectionModel().getSelectionPaths();
        if (selections != null)
        {
            // Has the model fire a node-changed event for each selected path, then repaints so
            // that changed names or icons show.
            for (TreePath path : selections) componentTreeModel.updatePathDisplay(path.getPath());
        }
        repaint();
    }

    public ProjectComponentTreeModel getTreeModel()
    {
        return componentTreeModel;
    }

    public Set<ProjectComponent> getSelection()
    {
        Set<ProjectComponent> result = new HashSet<>();

        TreePath[] selections = this.getSelectionModel().getSelectionPaths();
        if (selections != null)
        {
            for (TreePath path : selections)
            {
                // A path of length one is just the metaroot, so it never enters the result.
                if (path.getPathCount() > 1) result.add((ProjectComponent) path.getLastPathComponent());
            }
        }

        return result;
    }

    public ProjectComponent getSingleSelection()
    {
        Set<ProjectComponent> selection = getSelection();
        // Returns null when nothing is selected and also when more than one component is selected.
        if (selection.size() == 1) return CollectionUtils.first(selection);
        else return null;
    }

    public <T extends ProjectComponent> Set<T> getSelectionByType(Class<T> type, boolean includeAncestors)
    {
        Set<T> result = new HashSet<>();

        TreePath[] selections = this.getSelectionModel().getSelectionPaths();
        if (selections != null)
        {
            for (TreePath path : selections)
            {
                // Walks each path from the leaf toward the metaroot. For the path ROOT → scene →
                // location and a type that only the scene matches, includeAncestors true yields
                // the scene, while false tests only the location and yields nothing. The String
                // metaroot never matches a ProjectComponent type.
                for (int i = path.getPathCount() - 1; i >= 0; --i)
                {
                    Object pathObj = path.getPathComponent(i);
                    if (type.isAssignableFrom(pathObj.getClass())) result.add(type.cast(pathObj));
                    if (!includeAncestors) break;
                }
            }
        }

        return result;
    }


    public <T extends ProjectComponent> T getSingleSelectionByType(Class<T> type, boolean includeAncestors)
    {
        Set<T> selection = getSelectionByType(type, includeAncestors);
        // The set merges duplicates, so two selected rows that share one matching ancestor still
        // count as a single match.
        if (selection.size() == 1) return CollectionUtils.first(selection);
        else return null;
    }

    public void setSingleSelection(ProjectComponent component)
    {
        this.getSelectionModel().setSelectionPath(toTreePath(component.getPath()));
    }

    public void expandPath(ProjectComponent component)
    {
        this.expandPath(toTreePath(component.getPath()));
    }

    /**
     * Subclass hook; the base tree ignores selection changes.
     */
    protected void onSelectionChanged(Set<ProjectComponent> selection)
    {
    }

    protected void onDoubleClick(Object lastPathComponent)
    {
    }

    /**
     * The transfer handler calls this only when the selection is not empty.
     */
    protected boolean canDrag(Set<ProjectComponent> selection)
    {
        return true;
    }

    protected void dropChildComponents(ProjectComponent parent, Set<ProjectComponent> children, int insertIndex)
    {
    }

    /**
     * The base tree refuses every drop; subclasses must override this and dropChildComponents
     * together to accept drops.
     */
    protected boolean canDropChildComponents(ProjectComponent parent, Set<ProjectComponent> children, int insertIndex)
    {
        return false;
    }

    private TreePath toTreePath(List<ProjectComponent> path)
    {
        List<Object> fullPath = new ArrayList<>();

        fullPath.add(componentTreeModel.getRoot());

        // Drop leading components that sit above the tree's root components
        List<Object> componentPath = new ArrayList<>(path);
        List<ProjectComponent> componentRoots = componentTreeModel.getRootComponents();
        // Example: for the path [P, S, L] where only S is a displayed root, [P] is dropped and the
        // result is [ROOT, S, L]. If no element is a root, everything is dropped and only [ROOT]
        // is left.
        while (!componentPath.isEmpty() && !componentRoots.contains(componentPath.get(0)))
            componentPath.remove(0);

        fullPath.addAll(componentPath);

        return new TreePath(fullPath.toArray());
    }

    private final ProjectComponentTransferHandler transferHandler =
        new ProjectComponentTransferHandler()
        {
            protected boolean canDragSelected(JComponent c)
            {
                Set<ProjectComponent> selection = ProjectComponentTree.this.getSelection();
                // An empty selection is refused before the subclass is asked.
                if (selection.isEmpty()) return false;

                return ProjectComponentTree.this.canDrag(ProjectComponentTree.this.getSelection());
            }

            protected Set<ProjectComponent> getExportComponents(JComponent c)
            {
                return ProjectComponentTree.this.getSelection();
            }

            // Nothing is done once an export finishes; any change to the model is left to
            // dropChildComponents.
            protected void exportDone(Set<String> guids, int action)
            {
            }

            protected boolean canImportComponents(TransferHandler.DropLocation dropLocation, Set<String> guids)
            {
                JTree.DropLocation dl = (JTree.DropLocation) dropLocation;
                TreePath path = dl.getPath();
                // The child index is -1 for a drop onto a node and the insert position for a drop
                // between nodes; it is passed on unchanged as insertIndex.
                int childIndex = dl.getChildIndex();

                // A drop onto the metaroot would make the drop path's last element a String, so
                // such drops are refused before the cast.
                if (!(path.getLastPathComponent() instanceof ProjectComponent)) return false;
                ProjectComponent parent = (ProjectComponent) path.getLastPathComponent();
                return ProjectComponentTree.this.canDropChildComponents(parent, resolve(parent, guids), childIndex);
            }

            protected void importComponents(TransferHandler.DropLocation dropLocation, Set<String> guids)
            {
                JTree.DropLocation dl = (JTree.DropLocation) dropLocation;
                TreePath path = dl.getPath();
                int childIndex = dl.getChildIndex();

                ProjectComponent parent = (ProjectComponent) path.getLastPathComponent();
                // The dragged GUIDs are resolved against the drop parent before being handed to
                // the subclass together with the insert index.
                ProjectComponentTree.this.dropChildComponents(parent, resolve(parent, guids), childIndex);
            }
        };

    /**
     * Set in the constructor; every tree owns its own model.
     */
    private ProjectComponentTreeModel componentTreeModel;
    private ProjectComponentTreeCellRenderer cellRenderer = new ProjectComponentTreeCellRenderer();
}
