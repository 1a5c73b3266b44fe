/*
 * Holds cards in fixed-length shelves, one per direction given at construction, where each slot
 * holds either a card or null when it is empty. Cards are placed, read and removed by ShelfCoords,
 * a direction plus an index, and getCoords finds a card's slot by scanning every shelf.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class CardShelves
{
    /**
     * Each shelf is pre-filled with shelfSize nulls so that set and get work on any index from 0
     * to shelfSize - 1.
     */
    public CardShelves(Set<GridDirection> dirs, int shelfSize)
    {
        this.shelfSize = shelfSize;
        shelfMap = new EnumMap<GridDirection, ArrayList<Card>>(GridDirection.class);
        for(GridDirection dir: dirs)
        {
            ArrayList<Card> shelfList = new ArrayList<Card>(shelfSize);
            for(int i = 0; i < shelfSize; i++)
                shelfList.add(null);
            shelfMap.put(dir, shelfList);
        }
    }

    public void placeCard(Card card, ShelfCoords coords)
    {
        GridDirection dir = coords.getDir();
        // A direction not given to the constructor is rejected. An index outside 0..shelfSize-1
        // fails in the list with IndexOutOfBoundsException.
        if(!shelfMap.containsKey(dir))
            throw new IllegalArgumentException("Invalid shelf direction: " + dir);
        ArrayList<Card> cards = shelfMap.get(coords.getDir());
        // Overwrites any card already in the slot and does not return it.
        cards.set(coords.getIndex(), card);
    }

    public Card removeCard(ShelfCoords coords)
    {
        GridDirection dir = coords.getDir();
        if(!shelfMap.containsKey(dir))
            throw new IllegalArgumentException("Invalid shelf direction: " + dir);
        ArrayList<Card> cards = shelfMap.get(coords.getDir());
        Card removed = cards.get(coords.getIndex());
        cards.set(coords.getIndex(), null);
        return removed;
    }

    public Card getCard(ShelfCoords coords)
    {
        GridDirection dir = coords.getDir();
        if(!shelfMap.containsKey(dir))
            throw new IllegalArgumentException("Invalid shelf direction: " + dir);
        ArrayList<Card> cards = shelfMap.get(coords.getDir());
        Card removed = cards.get(coords.getIndex());
        return removed;
    }

    public ShelfCoords getCoords(Card card)
    {
        // EnumMap iterates in enum declaration order, so the first match by direction order and
        // then by index wins. The card must not be null, because equals is called on it.
        for(GridDirection dir: shelfMap.keySet())
        {
            ArrayList<Card> shelfList = shelfMap.get(dir);
            for(int i = 0; i < shelfSize; i++)
            {
                if(card.equals(shelfList.get(i)))
                    return new ShelfCoords(dir, i);
            }
        }
        return null;
    }

    /**
     * Returns null when every slot is full or the shelf size is zero.
     */
    public ShelfCoords getEmptyCell()
    {
        for(GridDirection dir: shelfMap.keySet())
        {
            ArrayList<Card> shelfList = shelfMap.get(dir);
            for(int i = 0; i < shelfSize; i++)
            {
                if(shelfList.get(i) == null)
                    return new ShelfCoords(dir, i);
            }
        }
        return null;
    }

    public int getShelfSize()
    {
        return shelfSize;
    }

    private final int shelfSize;

    private Map<GridDirection, ArrayList<Card>> shelfMap;
}
