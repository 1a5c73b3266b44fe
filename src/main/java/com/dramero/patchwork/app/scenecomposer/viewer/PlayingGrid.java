/*
 * Keeps a fixed rows-by-cols matrix of CardStacks, all created empty up front, and maps GridCoords
 * onto them. Reads outside the bounds return null or 0, while placeCard rejects such coordinates
 * with an exception. Card lookups scan row by row over every cell and report the first cell whose
 * stack contains the card.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.Card;

/**
 * Game-like 2D matrix of card locations 
 */
public class PlayingGrid {

	private final int rows;
	private final int cols;
	private final CardStack[][] cells;
	
	public PlayingGrid(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		cells = new CardStack[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				cells[row][col] = new CardStack();
			}
		}
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}
	
	public boolean isInBounds(GridCoords coords) {
		return coords.getRow() >= 0 && coords.getRow() < rows 
				&& coords.getCol() >= 0 && coords.getCol() < cols;
	}
	
	public Card getTopCard(GridCoords coords) {
		if (!isInBounds(coords)) {
			return null;
		}
		return getCardStack(coords).getTopCard();
	}

	public Card getUnderCard(GridCoords coords) {
		if (!isInBounds(coords)) {
			return null;
		}
		return getCardStack(coords).getUnderCard();
	}

	public int getCardCount(GridCoords coords) {
		if (!isInBounds(coords)) {
			return 0;
		}
		return getCardStack(coords).size();
	}
	
	public void placeCard(Card card, GridCoords coords) {
		if (!isInBounds(coords)) {
			throw new IllegalArgumentException("Coords out of bounds: " + coords);
		}
		getCardStack(coords).addCard(card);
	}
	
	/**
	 * Returns the cell the card was taken from, or null when no cell holds it, leaving the grid
	 * unchanged.
	 */
	public GridCoords removeCard(Card card) {
		GridCoords coords = getCoords(card);
		if (coords != null) {
			getCardStack(coords).removeCard(card);
		}
		return coords;
	}
	
	public GridCoords getCoords(Card card) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				CardStack cell = cells[row][col];
				if (cell.contains(card)) {
					return new GridCoords(row, col);
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans rows first, so the result is the lowest empty row and then the lowest column in it; a
	 * fresh grid gives (0, 0).
	 */
	public GridCoords getEmptyCell() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				CardStack cell = cells[row][col];
				if (cell.isEmpty()) {
					return new GridCoords(row, col);
				}
			}
		}
		return null;
	}
	
	/**
	 * Does no bounds check, so callers either test isInBounds first or use coordinates taken from
	 * a scan.
	 */
	private CardStack getCardStack(GridCoords coords) {
		return cells[coords.getRow()][coords.getCol()];
	}

}
