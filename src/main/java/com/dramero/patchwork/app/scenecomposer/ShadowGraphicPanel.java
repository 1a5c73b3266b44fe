/*
 * Edits a ShadowGraphic: the graphic that casts the shadow, the graphic that receives it, the
 * shadow offset, and the alpha. Each edit writes into the target and fires a modification.
 * targetSet reloads the controls while the alpha listener is detached. Casting choices are limited
 * to the enclosing Card, receiving choices span the whole project, and both choosers open expanded
 * at the parent.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.ShadowGraphic;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Component property panel for a ShadowGraphic component.
 */
@SuppressWarnings("serial")
public class ShadowGraphicPanel extends LocationLayerGraphicPanel<ShadowGraphic> {
	private TreeChooserButton castingGraphicButton, receivingGraphicButton;
	private PointPanel manualPivotPanel;
	private JSpinner alphaSpinner;
	/**
	 * Kept in a field so targetSet can remove it and add it back around its own setValue call.
	 */
	private ChangeListener alphaListener;

	@Override
	protected JComponent getMainArea() {
		castingGraphicButton = new TreeChooserButton() {
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setCastingGraphic((LocationLayerGraphic) selection);
				fireTargetModified();
			}
		};
		castingGraphicButton.setEnabledType(LocationLayerGraphic.class);

		receivingGraphicButton = new TreeChooserButton() {
			protected void selectionChanged(ProjectComponent selection) {
				getTarget().setReceivingGraphic((LocationLayerGraphic) selection);
				fireTargetModified();
			}
		};
		receivingGraphicButton.setEnabledType(LocationLayerGraphic.class);

		manualPivotPanel = new PointPanel() {
			protected void valueChanged() {
				// Stores the point as the shadow offset.
				getTarget().setShadowOffset(manualPivotPanel.getValue());
				fireTargetModified();
			}

			@Override
			protected Range<Integer> getRange() {
				// Bounds this point panel to -1000..10000, much wider than the ±100 slide offsets.
				return new Range<Integer>(-1000, 10000);
			}
		};

		// Alpha runs from 0.0 to 1.0 in steps of 0.05. Four text columns fit a value such as
		// "0.05".
		alphaSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.05));
		((JSpinner.DefaultEditor) alphaSpinner.getEditor()).getTextField().setColumns(4);
		alphaListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The model was built from doubles, so the value is a Double and is narrowed to
				// float; for example, 0.35 is stored as 0.35f.
				getTarget().setShadowAlpha(((Double) alphaSpinner.getValue()).floatValue());
				fireTargetModified();
			}
		};

		JButton refreshButton = new JButton("Refresh", IconLoader.loadIcon("silk/arrow_refresh.png"));
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ShadowGraphic target = getTarget();
				if (target != null) {
					// Unlike the other controls, refresh does not call fireTargetModified.
					target.refresh();
				}
			}
		});

		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
		rows.add(new LabeledRowPanel.LabeledRow("Casting Graphic:", castingGraphicButton, true));
		rows.add(new LabeledRowPanel.LabeledRow("Receiving Graphic:", receivingGraphicButton, true));
		rows.add(new LabeledRowPanel.LabeledRow("Shadow Offset (x,y):", manualPivotPanel, true));
		rows.add(new LabeledRowPanel.LabeledRow("Alpha:", alphaSpinner, false));
		rows.add(new LabeledRowPanel.LabeledRow("", refreshButton, false));
		return new LabeledRowPanel(rows);
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		ShadowGraphic target = getTarget();

		// Removed so that the setValue call below does not reach stateChanged and write the loaded
		// alpha back as a user edit.
		alphaSpinner.removeChangeListener(alphaListener);
		if (target != null) {
			castingGraphicButton.setChoiceRoot(target.getAncestorByType(Card.class));
			castingGraphicButton.setExpandRoot(target.getParentComponent());
			castingGraphicButton.setSelected(target.getCastingGraphic());

			receivingGraphicButton.setChoiceRoot(target.getAncestorByType(PatchworkProject.class));
			receivingGraphicButton.setExpandRoot(target.getParentComponent());
			receivingGraphicButton.setSelected(target.getReceivingGraphic());

			manualPivotPanel.setValue(target.getShadowOffset());
			// The float alpha is widened to a Double to match the spinner's number model.
			alphaSpinner.setValue(new Double(target.getShadowAlpha()));
		}
		alphaSpinner.addChangeListener(alphaListener);
	}
}
