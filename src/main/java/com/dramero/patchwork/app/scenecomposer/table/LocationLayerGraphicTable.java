/*
 * Shows the states of a location layer's scene layer as section header rows, each followed by the
 * graphics attached to that state, so a graphic attached to several states appears under each one.
 * Removal and insertion act on the state whose header is nearest above the row: removal detaches
 * the graphic from that state only, and insertion attaches it unless it is already attached.
 * Header rows cannot be removed or dragged.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;

import java.util.EnumSet;
import java.util.List;

import javax.swing.Icon;

/*
 * Displays graphics for a SceneLocationLayer, grouped by SceneLayerState
 */
public class LocationLayerGraphicTable extends ProjectComponentTable<SceneLocationLayer> {
	public static final Icon DELETE_ICON=IconLoader.loadIcon("silk/cross.png");
	
	
	public LocationLayerGraphicTable() {
		super(EnumSet.of(ButtonColumn.Del), "State / Graphic", true);
	}

	@Override
	protected void getRows(SceneLocationLayer target, List<ProjectComponent> tableRows) {
		if (target==null) {
			return;
		}
		SceneLayer layer = target.getSceneLayer();
		if (layer==null) {
			return;
		}
		
		for (SceneLayerState state : layer.getStates(true)) {
			tableRows.add(state);
			// The same graphic may be added once per state it is attached to.
			for (LocationLayerGraphic graphic : target.getGraphicsForState(layer, state, false)) {
				tableRows.add(graphic);
			}			
		}
	}
	
	@Override
	protected boolean isSectionHeaderRow(int row, List<ProjectComponent> tableRows) {
		ProjectComponent component=tableRows.get(row);
		return component instanceof SceneLayerState;
	}
	
	@Override
	protected void removeRow(int row, List<ProjectComponent> tableRows) {
		SceneLayerState state = getStateForRow(row, tableRows);
		if (state == null) {
			return;
		}
		
		ProjectComponent component = tableRows.get(row);
		if (component instanceof LocationLayerGraphic) {
			((LocationLayerGraphic)component).removeAttachedState(state);
			// Only this occurrence is dropped; rows of the same graphic under other states stay.
			tableRows.remove(row);
		}
	}
	
	@Override
	protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows) {
		ProjectComponent projectComponent = tableRows.get(row);
		if (projectComponent instanceof SceneLayerState) {
			return false;
		}
		return true;
	}

	@Override
	protected void insertRow(int row, ProjectComponent component, List<ProjectComponent> tableRows) {
		SceneLayerState state = getStateForRow(row, tableRows);
		if (state == null) {
			return;
		}
		
		LocationLayerGraphic graphic=(LocationLayerGraphic)component;
		// A graphic already attached to this state is not inserted again.
		if (!graphic.getAttachedStates().contains(state)) {
			graphic.addAttachedState(state);
			tableRows.add(row, graphic);
		}
	}
	
	@Override
	protected boolean isRowDragable(int row, List<ProjectComponent> tableRows) {
		return isRowRemovable(row, tableRows);
	}
	
	private SceneLayerState getStateForRow(int row, List<ProjectComponent> tableRows) {
		// Scans upward from the row before; in [S1, G1, S2, G2], row 3 yields S2, and row 0 yields
		// null.
		for (int i=row-1; i>=0; i--) {
			if (tableRows.get(i) instanceof SceneLayerState) {
				return (SceneLayerState)tableRows.get(i);
			}
		}
		return null;
	}
}
