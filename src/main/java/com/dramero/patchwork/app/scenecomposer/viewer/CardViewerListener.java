package com.dramero.patchwork.app.scenecomposer.viewer;

/*
 * CardViewerListener
 * 
 * A listener for CardViewer events.
 */
public interface CardViewerListener {

	/**
	 * The target changed.
	 *
	 * @param source card viewer source
	 */
	void targetChanged(CardViewer source);

	/**
	 * The card's info changed.
	 *
	 * @param source card viewer source
	 */
	void infoChanged(CardViewer source);

	/**
	 * The current location changed.
	 *
	 * @param source card viewer source
	 */
	void locationChanged(CardViewer source);

	/**
	 * The current state changed.
	 *
	 * @param source card viewer source
	 */
	void stateChanged(CardViewer source);
}
