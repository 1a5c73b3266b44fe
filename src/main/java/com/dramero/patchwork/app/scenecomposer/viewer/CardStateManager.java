package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.app.scenecomposer.model.behavior.Predicate;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.behavior.StateTransition;
import com.dramero.patchwork.util.Collection.CollectionUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * CardStateManager
 * 
 * Handles the logic for updating the states of cards in a grid. 
 * Also handles linking and unlinking of cards.
 */
public class CardStateManager {

	/**
	 * Constructor.
	 *
	 * @param gridViewer grid viewer
	 */
	public CardStateManager(GridViewerPanel gridViewer) {
		this.gridViewer = gridViewer;
		
		cardViewers = new ArrayList<CardViewer>();
		booleanFormulaParser = new BooleanFormulaParser();
		
		gridViewer.addGridListener(new GridViewerListener() {
			public void selectionChanged(GridViewerPanel source, CardViewer selectedCardViewer) { }
			public void gridContentsChanged(GridViewerPanel source) {
				update();
				// State is not captured while a card is being dragged, so intermediate grid
				// contents are not recorded in history.
				if (isEnabled() && !source.isCardMoveInProgress()) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Capturing state on grid change.");
					}
					captureGameState();
				}
			}
			public void mouseOverChanged(GridViewerPanel source, CardViewer mouseOverCardViewer) {
				update();
			}
		});
	}
	
	/**
	 * Adds a card viewer.
	 * 
	 * @param cardViewer card viewer
	 */
	public void addCard(CardViewer cardViewer) {
		cardViewers.add(cardViewer);
		cardViewer.addCardListener(cardListener);
	}
	
	/**
	 * Removes a card viewer.
	 * 
	 * @param cardViewer card viewer
	 */
	public void removeCard(CardViewer cardViewer) {
		cardViewers.remove(cardViewer);
		cardViewer.removeCardListener(cardListener);
	}
	
	/**
	 * Gets whether this state manager logic is enabled.
	 * 
	 * @return Whether enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets whether this state manager logic is enabled.
	 * 
	 * @param enabled whether enabled
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			// Changes made while disabled were not processed, so enabling runs one full update to
			// catch up.
			if (enabled) {
				update();
			}
		}
	}
	
	/**
	 * Returns whether a link's predicates are satisfied for its parent card.
	 * 
	 * @param cardLink card link
	 *
	 * @return True if satisfied, false o/w
	 */
	public boolean predicatesAreSatisfied(CardLink cardLink) {
		if (!predicatesAreSatisfied(cardLink.getPredicates(), cardLink.getPredicateOperator(), cardLink.getPredicateFormula()))
			return false;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(cardLink + " is enabled!");
		}
		return true;
	}

	/**
	 * Returns whether a link is satisfied.
	 * 
	 * @param cardLink card link
	 *
	 * @return True if satisfied, false o/w
	 */
	public boolean isSatisfied(CardLink cardLink) {
		Card oNode = cardLink.getAncestorByType(Card.class);
		Card tNode = cardLink.getOtherCard();
		
		if (tNode == null)
			return false;
		
		CardViewer oCard = getViewerForCard(oNode);
		CardViewer tCard = getViewerForCard(tNode);
		
		// oCard and tCard are null when a card has no registered viewer. This line would then
		// throw, so both cards must have been added through addCard.
		if (!oCard.isActive(cardLink))
			return false;
		
		boolean dirLinked = false;
		switch (cardLink.getDirection()) {
			case UNDER:
				// An UNDER/OVER link holds when the cards are stacked. An originating link also
				// holds while the other card is neither in play nor captured.
				if (oCard.isUnderCapturedCard(tCard))
					dirLinked = true;
				else if (cardLink.isOriginating())
					dirLinked = !gridViewer.isInPlay(tNode) && !gridViewer.isCaptured(tNode);
				break;
				
			case OVER:
				if (oCard.isOverCapturedCard(tCard))
					dirLinked = true;
				else if (cardLink.isOriginating())
					dirLinked = !gridViewer.isInPlay(tNode) && !gridViewer.isCaptured(tNode);
				break;
				
			case NORTH:
			case SOUTH:
			case EAST:
			case WEST:
				// getDirection returns null for non-adjacent or off-grid cards, so the link then
				// fails.
				dirLinked = getDirection(oNode, tNode) == cardLink.getDirection();
				break;
		}
		if (!dirLinked)
			return false;
		
		if (!predicatesAreSatisfied(cardLink.getPredicates(), cardLink.getPredicateOperator(), cardLink.getPredicateFormula()))
			return false;
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(cardLink + " is enabled!");
		}
		return true;
	}
	
	//Update all card states
	private void update() {
		if (!enabled)
			return;
		
		for (CardViewer cv : cardViewers) {
			cv.removeCardListener(cardListener);
		}
		
		// Listeners are detached for the whole pass, so the setState and link changes made here
		// fire no stateChanged callbacks and cannot re-enter update() in the middle of it.
		completeAllStateTransitions();
		updateLinkDisplay();
		
		for (CardViewer cv : cardViewers) {
			cv.addCardListener(cardListener);
		}
	}

	//Update all cards' link displays
	private void updateLinkDisplay() {
		
		Map<CardViewer, Set<GridDirection>> newState = new HashMap<CardViewer, Set<GridDirection>>();
		for (CardViewer cv : cardViewers) {
			newState.put(cv, EnumSet.noneOf(GridDirection.class));
		}

		//Get new state
		for (CardViewer cv : cardViewers) {
			for (CardLink cl : cv.getActiveCardLinks()) {
				GridDirection dir = cl.getDirection();
				Card otherCard = cl.getOtherCard();
				
				if (isSatisfied(cl)) {
					newState.get(cv).add(dir);
					// The partner card shows the link from its own side, so it receives the
					// opposite direction. A link on only one card still lights up both.
					newState.get(getViewerForCard(otherCard)).add(dir.opposite());
				}
			}
		}
		
		//Update links based on new state
		for (CardViewer cv : cardViewers) {
			Set<GridDirection> curDirs = cv.getLinkedDirs();
			Set<GridDirection> dirs = newState.get(cv);
			// Only the difference from the current link set is applied, so unchanged directions
			// cause no add or remove calls.
			for (GridDirection dir : GridDirection.values()) {
				if (dirs.contains(dir) && !curDirs.contains(dir)) {
					cv.addLinkedDir(dir);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Linking card %s to %s", cv.getCard(), dir)); 
					}
				}
				if (curDirs.contains(dir) && !dirs.contains(dir)) {
					cv.removeLinkedDir(dir);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Unlinking card %s from %s", cv.getCard(), dir)); 
					}
				}
			}
		}
	}
	
	//Complete all state transitions for all cards
	private void completeAllStateTransitions() {
		// Destinations are gathered into a set first and applied only after every card has been
		// checked, so all cards in one round see the same prior states. Duplicate targets collapse
		// to one setState.
		Set<SceneLayerState> nextSls = new HashSet<>();
		for (CardViewer cv : cardViewers) {
			Card oNode = cv.getCard();
			// A card counts as unstacked only if it is on the grid with no card under it.
			// Transitions marked unstacked-only are skipped for any other card.
			boolean unstacked = gridViewer.isOnGrid(oNode) && gridViewer.getUnderCard(oNode) == null;
			
			Map<SceneLayer, SceneLayerState> stateMap = cv.getCurrentStates();
			for (Map.Entry<SceneLayer, SceneLayerState> e : stateMap.entrySet()) {
				SceneLayer layer = e.getKey();
				if (cv.isCurrentStateComplete(layer)) {
					SceneLayerState sls = e.getValue();
					
					for (StateTransition st : sls.getTransitions()) {
						if (isSatisfied(st, unstacked, false)) {
							CollectionUtils.addIfNotNull(nextSls, st.getDestinationState());
							// Only the first satisfied transition in list order is taken, so order
							// decides which of several satisfied transitions wins.
							break;
						}
					}
					
					// An inverse transition fires when its predicates are NOT satisfied, and it
					// returns the card to the state that owns the transition, not to its
					// destination.
					for (StateTransition st : sls.getInverseTransitions()) {
						if (isSatisfied(st, unstacked, true)) {
							nextSls.add(st.getAncestorByType(SceneLayerState.class));
							break;
						}
					}
				}
			}
		}
		
		if (!nextSls.isEmpty()) {
			for (SceneLayerState sls : nextSls) {
				CardViewer cv = getViewerForCard(sls.getAncestorByType(Card.class));
				SceneLayer layer = sls.getAncestorByType(SceneLayer.class);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting layer %s to state: %s", layer.getIDPath(1), sls));
				}
				cv.setState(layer, sls);
			}
			// Newly set states may enable further transitions, so the pass repeats until a round
			// yields nothing. States that keep flipping one another would recurse without bound.
			completeAllStateTransitions();
		}
		
		if (gridViewer.isInPrologue()) {
			checkForPrologueEnd();
		}
	}
	
	//Checks if a transition is satisfied and should be followed
	private boolean isSatisfied(StateTransition st, boolean unstacked, boolean inverse) {
		if (st.isUnstackedOnly())
			if (unstacked == false)
				return false;
		
		// The result is flipped when inverse is true: an inverse transition is followed exactly
		// when the normal predicates fail.
		boolean ok = (predicatesAreSatisfied(st) != inverse);
		
		return ok;
	}
	
	//Returns whether a transition's predicates are satisfied for its parent card.
	private boolean predicatesAreSatisfied(StateTransition st) {
		return predicatesAreSatisfied(st.getPredicates(), st.getPredicateOperator(), st.getPredicateFormula());
	}

	//Returns whether predicates are satisfied.
	private boolean predicatesAreSatisfied(List<Predicate> predicates, 
			Predicate.Operator predicateOp, String predicateFormula) {
		
		// An empty predicate list always counts as satisfied, whatever the operator.
		if (predicates.isEmpty())
			return true;
		
		boolean ret = false;
		switch (predicateOp) {
			case ALL:
				ret = true;
				for (Predicate p : predicates) {
					ret = isSatisfied(p);
					if (!ret) {
						break;
					}
				}
				break;
			case ANY:
				ret = false;
				for (Predicate p : predicates) {
					ret = isSatisfied(p);
					if (ret) {
						break;
					}
				}
				break;
			case FORMULA:
				// Every predicate is evaluated and keyed by its ID for the formula. Predicates
				// that share an ID overwrite one another, and only the last one's value is used.
				Map<String, Boolean> vars = new HashMap<>();
				for (Predicate p : predicates) {
					vars.put(p.getID(), isSatisfied(p));
				}
				ret = booleanFormulaParser.evaluate(predicateFormula, vars);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Returns whether a predicate is satisfied.
	 * 
	 * @param p predicate
	 * 
	 * @return True if satisfied, false o/w
	 */
	private boolean isSatisfied(Predicate p) {
		boolean ret = isSatisfiedNonNegated(p);
		
		if (p.isNegated())
			ret = !ret;
		
		return ret;
	}

	/**
	 * Returns whether a predicate is satisfied. Ignores the predicate's negation status.
	 * 
	 * @param p predicate
	 * 
	 * @return True if satisfied, false o/w
	 */
	private boolean isSatisfiedNonNegated(Predicate p) {
		
		ProjectComponent cn = p.getPredicateSubject();
		// A predicate with no subject is treated as satisfied before negation, so a negated one
		// with no subject is false.
		if (cn == null)
			return true;
		Card tNode = cn.getAncestorByType(Card.class);
		
		if (!checkCardStatus(tNode, p.getCardStatus(), p.getRequiredCoords(), p.isMouseOverOnly())) {
			return false;
		}
		
		CardViewer cv2 = getViewerForCard(tNode);
		
		boolean satisfied = true;
		//Check other card's current location
		if (cn instanceof SceneLocation)
			satisfied = cn.equals(cv2.getCurrentLocation());
		//Check other card's current target
		else if (cn instanceof LocationTransition)
			satisfied = cn.equals(cv2.getTarget());
		//Check other card's current state
		else if (cn instanceof SceneLayerState) {
			SceneLayer layer = cn.getAncestorByType(SceneLayer.class);
			satisfied = cn.equals(cv2.getCurrentState(layer));
		}
		//Check if other card is linked to here in a direction
		else if (cn instanceof CardLink) {
			CardLink otherCardLink = (CardLink) cn;
			// Evaluating the other card's link can evaluate that link's own predicates in turn.
			// Links whose predicates refer back to each other would recurse without end.
			satisfied = isSatisfied(otherCardLink);
		}
		
		return satisfied;
	}
	
	//Check for the prologue ending
	private void checkForPrologueEnd() {
		PatchworkProject game = gridViewer.getProject();
		
		if (game == null)
			return;
		
		Card startingCard = game.getStartingCard();
		SceneLayerState endPrologueState = game.getPrologueEndState();
		
		if (startingCard == null || endPrologueState == null)
			return;
		
		Map<SceneLayer, SceneLayerState> stateMap = gridViewer.getCardViewer(startingCard).getCurrentStates();
		// The prologue ends as soon as any layer of the starting card is in the configured end
		// state.
		if (stateMap.containsValue(endPrologueState)) {
			gridViewer.setInPrologue(false, true);
		}
	}
	
	//Checks an endpoint's card's status
	private boolean checkCardStatus(Card tNode, Predicate.CardStatus getCardStatus, GridCoords coords, boolean mouseOverOnly) {
		//Check mouse-over requirement
		if (mouseOverOnly) {
			if (!gridViewer.isMouseOver(tNode))
				return false;
		}
		
		switch (getCardStatus) {
		case NONE:
			return true;
		case IN_PLAY:
			return gridViewer.isInPlay(tNode);
		case ON_GRID:
			return gridViewer.getCoords(tNode) != null;
		case AT_COORDS:
			// coords is only read for AT_COORDS, and it must not be null then.
			return coords.equals(gridViewer.getCoords(tNode));
		}
		
		return false;
	}
	
	//Gets the CardViewer matching the given card
	private CardViewer getViewerForCard(Card c) {
		for (CardViewer cv : cardViewers) {
			if (cv.getCard().equals(c)) {
				return cv;
			}
		}
		return null;
	}
	
	//Gets the direction of a Card relative to another Card
	private GridDirection getDirection(Card c1, Card c2) {
		GridCoords c1_coords = gridViewer.getCoords(c1);
		GridCoords c2_coords = gridViewer.getCoords(c2);
		
		if (c1_coords == null || c2_coords == null)
			return null;
		
		//Test horizontally
		if (c1_coords.getRow() == c2_coords.getRow()) {
			// Columns grow eastward and rows grow southward. For example, c1 at (2,3) and c2 at
			// (2,4) gives EAST, meaning c2 lies east of c1.
			if (c1_coords.getCol() == c2_coords.getCol()-1)
				return GridDirection.EAST;
			if (c1_coords.getCol() == c2_coords.getCol()+1)
				return GridDirection.WEST;
		}
		
		if (c1_coords.getCol() == c2_coords.getCol()) {
			if (c1_coords.getRow() == c2_coords.getRow()-1)
				return GridDirection.SOUTH;
			if (c1_coords.getRow() == c2_coords.getRow()+1)
				return GridDirection.NORTH;
		}
		
		return null;
	}
	
	//Captures a state of the game
	private void captureGameState() {
		gridViewer.getGameStateHistory().captureCurrentState();
	}
	
	private CardViewerListener cardListener = new CardViewerListener() {
		public void stateChanged(CardViewer source) {
			update();
		}
		public void locationChanged(CardViewer source) {
			update();
			//Only capture on target location destination
			if (isEnabled()) {
				// History is captured only when a card arrives at a SceneLocation, not while it is
				// moving along a LocationTransition.
				if (source.getTarget() instanceof SceneLocation) {
					captureGameState();
				}
			}
		}
		public void infoChanged(CardViewer source) {}
		public void targetChanged(CardViewer source) {
			//Only updates on target location transition
			if (source.getTarget() instanceof LocationTransition) {
				update();
			}
		}
	};
	
	private final BooleanFormulaParser booleanFormulaParser;
	
	private final List<CardViewer> cardViewers;
	
	private final GridViewerPanel gridViewer;
	
	private boolean enabled = true;
	
	private static final Logger LOGGER = Logger.getLogger(CardStateManager.class);

}
