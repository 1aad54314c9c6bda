package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.views.ClothesGridView;

import java.util.ArrayList;

/**
 * Decides for a clothes list which pieces it shows, which are picked at first and what a tap on a
 * piece does. Subclasses give the rules of a screen (shop, closet, compose).
 */
public abstract class ClothesSelector {
    private int userId;

    public ClothesSelector(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Cuts the list, in place, down to the pieces shown.
     */
    public void setClothesList(ArrayList<Clothes> clothes) {
        keepCompoundable(clothes);
    }

    /**
     * The pieces picked when the list is first shown; null or empty for none.
     */
    public ArrayList<Clothes> getSelectedClothes(ArrayList<Clothes> clothes) {
        return firstItemOnly(clothes);
    }

    /**
     * Applies a tap on the piece at position; returns whether it ends up selected.
     */
    public boolean selectItem(ClothesGridView grid, int position) {
        return applySelection(grid, position);
    }

    public abstract void keepCompoundable(ArrayList<Clothes> clothes);

    public abstract ArrayList<Clothes> firstItemOnly(ArrayList<Clothes> clothes);

    public abstract boolean applySelection(ClothesGridView grid, int position);
}
