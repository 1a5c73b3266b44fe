/*
 * Keeps a stack of distinct cards on one deque with the top card at its head, so push, peek and
 * pop give last-in, first-out order.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.Card;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class CardStack
{
    CardStack()
    {
    }

    boolean isEmpty()
    {
        return cards.isEmpty();
    }

    int size()
    {
        return cards.size();
    }

    Card getTopCard()
    {
        return cards.peek();
    }

    /**
     * Returns the second card from the top, or null when fewer than two cards are stacked.
     */
    Card getUnderCard()
    {
        if(cards.size() < 2)
            return null;
        Iterator<Card> iter = cards.iterator();
        iter.next();
        return iter.next();
    }

    Card removeTopCard()
    {
        // pop throws NoSuchElementException on an empty stack, whereas getTopCard returns null.
        return cards.pop();
    }

    void removeCard(Card card)
    {
        cards.remove(card);
    }

    void addCard(Card card)
    {
        // The asserts run only when assertions are enabled, but ArrayDeque still rejects null with
        // a NullPointerException.
        assert card != null : "Card is null";
        assert !cards.contains(card) : "Card already in cell";
        cards.push(card);
    }

    boolean contains(Card card)
    {
        return cards.contains(card);
    }

    private final Deque<Card> cards = new ArrayDeque<Card>();
}
