/*
 * Edits a SlideGraphic's animation: tile size, start and end offsets, duration, and the list of
 * graphics it uses. Each control checks for a target before writing to it and firing a
 * modification. targetSet loads the target's values into the controls, or resets them to null or
 * 0.0 when there is no target, and then refreshes the graphics list.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.common.DoubleSpinner;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.SlideGraphic;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.LabeledRowPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Property editor panel for a SlideGraphic.
 */
@SuppressWarnings("serial")
public class SlideGraphicPanel extends LocationLayerGraphicPanel<SlideGraphic> {
	private GridCoordsPanel tileSizeSpinners;
	private PointPanel startOffsetPanel, endOffsetPanel;
	private DoubleSpinner durationSpinner;
	private ProjectComponentList<LocationLayerGraphic> graphicsList;

	@Override
	protected JComponent getMainArea() {
		// Tile size is kept between 1 and 100 through getRangeMin and getRangeMax.
		tileSizeSpinners = new GridCoordsPanel() {
			@Override
			protected void valueChanged() {
				SlideGraphic target = getTarget();
				if (target != null) {
					target.setTileSize(tileSizeSpinners.getValue());
					fireTargetModified();
				}
			}

			@Override
			protected int getRangeMin() {
				return 1;
			}

			@Override
			protected int getRangeMax() {
				return 100;
			}
		};

		// Both offset panels bound their values to -100..100.
		startOffsetPanel = new PointPanel() {
			@Override
			protected void valueChanged() {
				SlideGraphic target = getTarget();
				if (target != null) {
					target.setStartOffset(startOffsetPanel.getValue());
					fireTargetModified();
				}
			}

			@Override
			protected Range<Integer> getRange() {
				return new Range<Integer>(-100, 100);
			}
		};

		endOffsetPanel = new PointPanel() {
			@Override
			protected void valueChanged() {
				SlideGraphic target = getTarget();
				if (target != null) {
					target.setEndOffset(endOffsetPanel.getValue());
					fireTargetModified();
				}
			}

			@Override
			protected Range<Integer> getRange() {
				return new Range<Integer>(-100, 100);
			}
		};

		durationSpinner = new DoubleSpinner(1.0, 0.0, 100.0, 0.1) {
			@Override
			protected void valueChanged(double value) {
				SlideGraphic target = getTarget();
				if (target != null) {
					// The spinner's double value is narrowed to float seconds.
					target.setDurationSeconds((float) value);
					fireTargetModified();
				}
			}
		};

		// The list reads its items from the target through getContents, which returns null when
		// there is no target.
		graphicsList = new ProjectComponentList<LocationLayerGraphic>("Graphics", LocationLayerGraphic.class, 1, true) {
			@Override
			protected List<LocationLayerGraphic> getContents() {
				SlideGraphic target = getTarget();
				return target == null ? null : target.getGraphics();
			}

			@Override
			protected void selectionChanged(List<LocationLayerGraphic> selected) {
			}

			@Override
			protected void onAdd(LocationLayerGraphic toAdd) {
				SlideGraphic target = getTarget();
				if (target != null) {
					target.addGraphic(toAdd);
					fireTargetModified();
				}
			}

			@Override
			protected void onDelete(List<LocationLayerGraphic> toDelete) {
				SlideGraphic target = getTarget();
				if (target != null) {
					// All graphics are removed first and one modification is fired afterwards, so
					// deleting three graphics fires once.
					for (LocationLayerGraphic graphic : toDelete) {
						target.removeGraphic(graphic);
					}
					fireTargetModified();
				}
			}
		};

		List<LabeledRowPanel.LabeledRow> rows = new ArrayList<LabeledRowPanel.LabeledRow>();
		rows.add(new LabeledRowPanel.LabeledRow("Tile Size (rows, cols):", tileSizeSpinners));
		rows.add(new LabeledRowPanel.LabeledRow("Start Offset (cols, rows):", startOffsetPanel));
		rows.add(new LabeledRowPanel.LabeledRow("End Offset (cols, rows):", endOffsetPanel));
		rows.add(new LabeledRowPanel.LabeledRow("Duration (seconds):", durationSpinner));

		JPanel result = new JPanel(new BorderLayout());
		result.add(new LabeledRowPanel("Animation", rows), BorderLayout.NORTH);
		result.add(graphicsList, BorderLayout.CENTER);
		result.add(getCommonSettingsPanel(), BorderLayout.SOUTH);
		return result;
	}

	@Override
	protected void targetSet() {
		super.targetSet();
		SlideGraphic target = this.getTarget();

		if (target != null) {
			// Choices are rooted at the first component of the target's path and open expanded at
			// the target's parent.
			graphicsList.setChoiceRoot(target.getPath().get(0));
			graphicsList.setExpandRoot(target.getParentComponent());
			startOffsetPanel.setValue(target.getStartOffset());
			endOffsetPanel.setValue(target.getEndOffset());
			durationSpinner.setDoubleValue(target.getDurationSeconds());
			tileSizeSpinners.setValue(target.getTileSize());
		} else {
			graphicsList.setChoiceRoot(null);
			graphicsList.setExpandRoot(null);
			startOffsetPanel.setValue(null);
			endOffsetPanel.setValue(null);
			durationSpinner.setDoubleValue(0.0);
			tileSizeSpinners.setValue(null);
		}

		// Runs after the roots are set, so the list re-reads getContents for the current target,
		// or for none.
		graphicsList.update();
	}
}
