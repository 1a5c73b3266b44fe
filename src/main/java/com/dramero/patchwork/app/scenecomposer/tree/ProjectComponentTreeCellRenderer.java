/*
 * Draws each tree row as a label showing the component's display name and icon. A row is greyed
 * out unless its class matches one of the enabled types. Scene locations that have transitions are
 * shown in bold through HTML, and locations with an interpolated viewpoint are drawn half
 * transparent. A single renderer instance is set up and then painted for each row in turn, so the
 * alpha chosen in getTreeCellRendererComponent is the one that paint uses for that row.
 */
package com.dramero.patchwork.app.scenecomposer.tree;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.InterpolatedViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
public class ProjectComponentTreeCellRenderer extends DefaultTreeCellRenderer
{
    public ProjectComponentTreeCellRenderer()
    {
    }

    public void setEnabledTypes(Set<Class<?>> enabledTypes)
    {
        this.enabledTypes = enabledTypes;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Reset on every call so that a 0.5 left over from the previous row does not carry into
        // this one.
        alpha = 1.0f;

        if (component instanceof JLabel)
        {
            // Values that are not ProjectComponents, such as the metaroot String, stay disabled.
            boolean enabled = false;

            JLabel label = (JLabel) component;
            if (value instanceof ProjectComponent)
            {
                ProjectComponent pc = (ProjectComponent)value;
                enabled = isValidSelection(pc);

                String text = pc.getDisplayName(true);

                label.setIcon(pc.getIcon());

                if (pc instanceof SceneLocation)
                {
                    SceneLocation loc = (SceneLocation)pc;
                    Viewpoint viewpoint = loc.getViewpoint();
                    alpha = ((viewpoint instanceof InterpolatedViewpoint)) ? 0.5f : 1.0f;

                    if (!loc.getTransitions().isEmpty()) text = String.format("<html><b>%s</b></html>", text);
                }

                label.setText(text);
            }
            label.setEnabled(enabled);
            label.setSize(label.getPreferredSize());
        }

        return component;
    }

    @Override
    public void paint(Graphics g)
    {
        // Painting goes to a copy of the Graphics so that the composite does not leak into later
        // painting; the copy is disposed afterwards.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        super.paint(g2);
        g2.dispose();
    }

    private boolean isValidSelection(ProjectComponent selection)
    {
        // A null set enables every type, while an empty set matches nothing and disables every
        // row.
        if (enabledTypes == null) return true;

        for (Class<?> type : enabledTypes)
        {
            if (type.isAssignableFrom(selection.getClass())) return true;
        }

        return false;
    }

    private Set<Class<?>> enabledTypes;
    private float alpha;
}
