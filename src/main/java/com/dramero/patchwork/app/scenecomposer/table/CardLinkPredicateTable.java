/*
 * Lists the predicates of a CardLink as rows with delete and edit buttons. Every row may be
 * removed or edited, and a delete detaches the predicate from its parent component instead of
 * changing the row list itself.
 */
package com.dramero.patchwork.app.scenecomposer.table;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;

import java.util.EnumSet;
import java.util.List;

/*
 * A table of all predicates associated to a CardLink
 */
public class CardLinkPredicateTable extends ProjectComponentTable<CardLink> {
	public CardLinkPredicateTable() {
		super(EnumSet.of(ButtonColumn.Del, ButtonColumn.Edit), "Predicate", false);
	}

	@Override
	protected void getRows(CardLink target, List<ProjectComponent> tableRows) {
		// A null target gives an empty table.
		if (target==null) {
			return;
		}
		for (Predicate predicate : target.getPredicates()) {
			tableRows.add(predicate);
		}
		
	}

	@Override
	protected boolean isRowRemovable(int row, List<ProjectComponent> tableRows) {
		return true;
	}

	@Override
	protected boolean isRowEditable(int row, List<ProjectComponent> tableRows) {
		return true;
	}

	@Override
	protected void removeRow(int row, List<ProjectComponent> tableRows) {
		ProjectComponent predicate = tableRows.get(row);
		// The model is changed through the parent, not through tableRows.
		predicate.getParentComponent().removeChildComponent(predicate);
	}

}
