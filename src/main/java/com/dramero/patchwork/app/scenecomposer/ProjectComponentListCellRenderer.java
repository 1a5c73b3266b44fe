package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List counterpart of the table's ProjectComponentTableCellRenderer: a ProjectComponent shows as
 * its icon plus display name; any other value, including null, shows an italic "(none)".
 */
public class ProjectComponentListCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The super call sets the colours, font and border for selection and focus; only the icon
		// and text are replaced.
		JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if(value instanceof ProjectComponent)
		{
			label.setIcon(((ProjectComponent)value).getIcon());
			label.setText(((ProjectComponent)value).getDisplayName(true));
		}
		else
		{
			// The renderer is reused for every cell, so the icon must be cleared, or the previous
			// cell's icon would show here.
			label.setIcon(null);
			// The html wrapper makes the label draw the text in italics.
			label.setText("<html><i>(none)</i></html>");
		}
		return label;
	}
}
