/*
 * Dialog that shows a caller-supplied component; it supplies no button keys, and its enabling and
 * button-press hooks do nothing.
 */
package com.dramero.patchwork.app.common;

import com.dramero.patchwork.util.DialogBase;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;

@SuppressWarnings("serial")
public class SimpleDialog extends DialogBase {

	public SimpleDialog(Window owner, String title, Dialog.ModalityType modalityType,
			Dimension dialogSize, Component mainArea) {
		super(owner, title, modalityType, dialogSize);
		setMainComponent(mainArea);
	}

	
	
	@Override
	protected Iterable<?> getButtons() {
		return Collections.emptySet();
	}

	@Override
	protected void updateControlEnabling() {
	}

	@Override
	protected void onButtonPress(Object key) {
	}
}
