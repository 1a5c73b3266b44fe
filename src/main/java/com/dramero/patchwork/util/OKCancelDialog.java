package com.dramero.patchwork.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;

/**
 * A dialog holding a content component above OK and Cancel buttons. With a modal type,
 * {@link #showOKCancelDialog(Component)} blocks until the user closes it and tells how.
 */
public class OKCancelDialog extends DialogBase {

	/** How the dialog was closed. */
	public enum Result {
		OK("OK"),
		CANCEL("Cancel");

		private final String label;

		private Result(final String label) {
			this.label = label;
		}

		/** The button text. */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * CANCEL by default, so closing the window without a button counts as cancel.
	 */
	private Result result = Result.CANCEL;

	public OKCancelDialog(
		final Window owner,
		final String title,
		final Component content,
		final Dialog.ModalityType modalityType,
		final Dimension size
	) {
		super(owner, title, modalityType, size);
		setMainComponent(content);
	}

	/**
	 * Shows the dialog placed relative to the component (centred on screen if null) and, when modal,
	 * waits until it is hidden. Returns OK only for the OK button; Cancel and the window's close
	 * button give CANCEL.
	 */
	public Result showOKCancelDialog(final Component relativeTo) {
		// Reset before each showing, so a reused dialog does not return an earlier OK.
		result = Result.CANCEL;
		showDialog(relativeTo);
		return result;
	}

	@Override
	protected Iterable<?> getButtons() {
		// onButtonPress casts its key to Result, so every button here must be a Result; toString
		// gives its text.
		return Arrays.asList(Result.values());
	}

	@Override
	protected void onButtonPress(final Object key) {
		result = (Result) key;
		// Result is set before hiding; hiding a modal dialog releases the blocked show, which then
		// reads it.
		setVisible(false);
	}

	@Override
	protected void updateControlEnabling() {}
}
