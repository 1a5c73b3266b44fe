/*
 * Gives undo and redo over game snapshots taken from a grid viewer. The current snapshot sits
 * between a past stack and a future stack: capturing pushes it onto the past and clears the
 * future, and stepping moves it to the opposite stack, pops the other and loads the result into
 * the grid. Each stack is capped at maxSize by dropping its oldest entry, and listeners are told
 * after every change.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.util.CompareUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class GameStateHistory {
	private final int maxSize;
	private final GridViewerPanel gridViewer;
	private final List<GameStateHistoryListener> listeners;

	private final Deque<GameSaveData> pastStates;
	private final Deque<GameSaveData> futureStates;
	private GameSaveData currentState;
	
	public GameStateHistory(GridViewerPanel gridViewer, int maxSize) {
		this.gridViewer = gridViewer;
		this.maxSize = maxSize;
		
		listeners = new ArrayList<>();

		pastStates = new ArrayDeque<>();
		futureStates = new ArrayDeque<>();
	}

	public void captureCurrentState() {
		GameSaveData state = gridViewer.getGameSaveData();
		
		// A snapshot equal to the current one is ignored, so repeated captures neither grow the
		// history nor discard redo states.
		if(CompareUtilities.equals(state, currentState))
			return;
		
		futureStates.clear();
		
		if(currentState != null) {
			pastStates.push(currentState);

			// push adds at the head, so removeLast drops the oldest; with maxSize 2 and past [B,
			// A], capturing C gives [C, B].
			if(pastStates.size() > maxSize)
				pastStates.removeLast();
		}
		
		currentState = state;
		
		fireStateChanged();
	}
	
	public boolean canStepBack() {
		return !pastStates.isEmpty();
	}
	
	public void stepBack() {
		if(!canStepBack())
			return;

		if(currentState != null) {
			futureStates.push(currentState);
			
			if(futureStates.size() > maxSize)
				futureStates.removeLast();
		}

		currentState = pastStates.pop();
		
		// The grid is reloaded before listeners hear about the change, so they see the restored
		// game.
		applyCurrentState();
		
		fireStateChanged();
	}
	
	public boolean canStepForward() {
		return !futureStates.isEmpty();
	}
	
	public void stepForward() {
		if(!canStepForward())
			return;

		if(currentState != null) {
			pastStates.push(currentState);

			if(pastStates.size() > maxSize)
				pastStates.removeLast();
		}

		currentState = futureStates.pop();
		
		applyCurrentState();
		
		fireStateChanged();
	}

	/**
	 * Forgets all snapshots without changing what the grid currently shows.
	 */
	public void clear() {
		pastStates.clear();
		futureStates.clear();

		currentState = null;
		
		fireStateChanged();
	}
	
	public void addListener(GameStateHistoryListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(GameStateHistoryListener listener) {
		listeners.remove(listener);
	}
	
	private void fireStateChanged() {
		for(GameStateHistoryListener listener : listeners)
			listener.stateChanged(this);
	}
	
	private void applyCurrentState() {
		if(currentState != null)
			gridViewer.loadGame(currentState);
	}
}
