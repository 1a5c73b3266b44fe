/*
 * Ties the inherited animation controls to whichever card viewer is selected in a grid viewer.
 * Each selection change swaps the observed card, and the controls then show that card's current
 * animation, rewound to the start, unless the card is in transition. Each change in the
 * animation's fraction marks all of the card's layers for update.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.Animation;

public class CardAnimationControls extends AnimationControls {

	private final CardViewerListener cardViewerListener;
	
	public CardAnimationControls(GridViewerPanel gridViewer) {
		
		gridViewer.addGridListener(new GridViewerListener() {
			@Override public void mouseOverChanged(GridViewerPanel source, CardViewer overCardViewer) { }
			@Override public void gridContentsChanged(GridViewerPanel source) { }
			@Override public void selectionChanged(GridViewerPanel source, CardViewer cardViewer) {
				// Reads the selection from the grid rather than using the callback argument.
				setCardViewer(source.getSelectedCardViewer());
			}
		});
		
		cardViewerListener = new CardViewerListener() {
			@Override public void targetChanged(CardViewer source) { }
			@Override public void infoChanged(CardViewer source) { }
			@Override public void locationChanged(CardViewer source) { }
			@Override public void stateChanged(CardViewer source) { }
		};

		// No card is selected yet, so this only clears the controls.
		update();
	}
	
	@Override
	protected void elapsedFractionChanged(Animation source, float elapsedFraction) {
		if (cardViewer != null) cardViewer.allLayersNeedUpdate();
	}
	
	private CardViewer cardViewer;
	private void setCardViewer(CardViewer cardViewer) {
		if (this.cardViewer != null) this.cardViewer.removeCardListener(cardViewerListener);
		this.cardViewer = cardViewer;
		if (this.cardViewer != null) this.cardViewer.addCardListener(cardViewerListener);
		update();
	}

	private void update() {
		// Clearing first detaches the previous animation, so a card in transition leaves the
		// controls empty and disabled.
		setAnimation(null, true);
		if (cardViewer != null && !cardViewer.isInTransition()) {
			setAnimation(cardViewer.getCurrentAnimation(), true);
		}
	}
}
