/*
 * Callbacks from a TargetablePanel when its target is edited or replaced.
 */
package com.dramero.patchwork.util;

public interface TargetablePanelListener {

	public void targetModified(final TargetablePanel<?> panel);
	public void targetChanged(final TargetablePanel<?> panel);

}
