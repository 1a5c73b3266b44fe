/*
 * Receives a callback as each card's generation starts and completes.
 */
package com.dramero.patchwork.generate;

public interface GeneratorProgressObserver {
	void cardGenerationStarted(String cardID, int cardIndex, int totalCards);
	void cardGenerationComplete(String cardID, int cardIndex, int totalCards);
}
