package com.dramero.patchwork.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form of rows, each a label in the left column and a component in the right one. The rows sit
 * at the top; extra height goes below them and extra width to the right column.
 */
public class LabeledRowPanel extends JPanel {

	/**
	 * One row of the form: a label (text or any component, e.g. a radio button) and its component.
	 */
	public static class LabeledRow {

		private final JComponent label;
		private final JComponent component;
		private final boolean stretch;

		/** A row whose component keeps its preferred width. */
		public LabeledRow(final String label, final JComponent component) {
			this(label, component, false);
		}

		/**
		 * @param stretch true to widen the component to fill the right column (combo boxes, chooser
		 * buttons, field panels); false to keep its preferred width, left-aligned (small spinners,
		 * lone buttons)
		 */
		public LabeledRow(final String label, final JComponent component, final boolean stretch) {
			this(new JLabel(label), component, stretch);
		}

		public LabeledRow(final JComponent label, final JComponent component) {
			this(label, component, false);
		}

		private LabeledRow(final JComponent label, final JComponent component, final boolean stretch) {
			this.label = label;
			this.component = component;
			this.stretch = stretch;
		}

		/** Enables or disables both the label and the component. */
		public void setEnabled(final boolean enabled) {
			label.setEnabled(enabled);
			component.setEnabled(enabled);
		}
	}

	/** An empty form; subclasses add rows with {@link #setRows(List)}. */
	public LabeledRowPanel() {
		// Must be a GridBagLayout: setRows adds every component with GridBagConstraints.
		super(new GridBagLayout());
	}

	/** An empty form with a titled border. */
	public LabeledRowPanel(final String title) {
		this();
		setBorder(BorderFactory.createTitledBorder(title));
	}

	public LabeledRowPanel(final List<LabeledRow> rows) {
		this();
		setRows(rows);
	}

	public LabeledRowPanel(final String title, final List<LabeledRow> rows) {
		this(title);
		setRows(rows);
	}

	/** Replaces the content with these rows, top to bottom. */
	protected void setRows(final List<LabeledRow> rows) {
		// Drops earlier rows, so calling this again replaces the rows instead of appending to
		// them.
		removeAll();
		final Insets insets = new Insets(2, 4, 2, 4);
		int y = 0;
		for (final LabeledRow row : rows) {
			// Column 0 has weight 0, so labels keep their preferred width and all spare width goes
			// to column 1.
			add(row.label, new GridBagConstraints(0, y, 1, 1, 0, 0,
					GridBagConstraints.LINE_START, GridBagConstraints.NONE, insets, 0, 0));
			// x weight 1 gives this column the spare width; without stretch the component keeps
			// its preferred width at the line start.
			add(row.component, new GridBagConstraints(1, y, 1, 1, 1, 0,
					GridBagConstraints.LINE_START,
					row.stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, insets, 0, 0));
			y++;
		}
		// Takes up any extra height so the rows stay at the top.
		add(Box.createGlue(), new GridBagConstraints(0, y, 2, 1, 0, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Needed when rows change after the panel is shown: revalidate lays out the new
		// components, and repaint clears what was drawn before.
		revalidate();
		repaint();
	}
}
