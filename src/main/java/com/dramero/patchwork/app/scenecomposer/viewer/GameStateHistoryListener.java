/*
 * Callback for any change to a GameStateHistory's stacks or current snapshot.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

public interface GameStateHistoryListener {
	void stateChanged(GameStateHistory source);
}
