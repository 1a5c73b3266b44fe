/*
 * Renders a ProjectComponent cell as its icon plus label text, or an italic "(none)" placeholder
 * for any other value, and shifts the content right with an empty left border of getIndent pixels.
 * getIndent and getLabelText are hooks for subclasses; by default there is no indent and the label
 * is the component's display name.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ProjectComponentTableCellRenderer extends DefaultTableCellRenderer
{
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        int indent = getIndent(value, row);
        if(value instanceof ProjectComponent)
        {
            label.setIcon(((ProjectComponent)value).getIcon());
            label.setText(getLabelText((ProjectComponent)value, row));
        }
        else
        {
            label.setIcon(null);
            label.setText("<html><i>(none)</i></html>");
        }
        // An indent of 0 removes the border, because the label is reused and would otherwise keep
        // the border left by an indented row.
        if(indent == 0)
        {
            label.setBorder(null);
        }
        else
        {
            label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
        }
        
        return label;
    }

    protected int getIndent(Object value, int row)
    {
        return 0;
    }
    
    protected String getLabelText(ProjectComponent value, int row)
    {
        return value.getDisplayName(true);
    }
}
