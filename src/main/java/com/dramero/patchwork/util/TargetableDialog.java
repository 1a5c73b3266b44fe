/*
 * A DialogBase dialog whose main component is a given TargetablePanel, kept so callers can reach
 * the panel and its target.
 */
package com.dramero.patchwork.util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

public class TargetableDialog<T> extends DialogBase {
	
	private final TargetablePanel<T> targetablePanel;
	
	public TargetableDialog(
		final Window owner,
		final String title,
		final Dialog.ModalityType modalityType,
		final Dimension initialSize,
		final TargetablePanel<T> targetablePanel
	) {
		super(owner, title, modalityType, initialSize);
		setMainComponent(targetablePanel);
		this.targetablePanel = targetablePanel;
	}
	
	public TargetablePanel<T> getTargetablePanel() {
		return targetablePanel;
	}

	/**
	 * No buttons, enabling logic or button handling are defined; all three hooks are empty.
	 */
	@Override
	protected Iterable<?> getButtons() {
		return null;
	}

	@Override
	protected void updateControlEnabling() {}

	@Override
	protected void onButtonPress(Object buttonKey) {}

}
