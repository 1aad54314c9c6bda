/*
 * Adapts a per-user ClothesSelector for filtering: its selection hook unselects the grid item, its
 * compoundable step prunes the caller's list in place, and its compound step keeps at most one
 * element.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.listener.ClothesSelector;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.views.ClothesGridView;

import java.util.ArrayList;

public class ClothesFilter extends ClothesSelector {
    public ClothesFilter(int mUserId) {
        super(mUserId);
    }

    @Override
    public boolean applySelection(ClothesGridView grid, int id) {
        // Passes false to the grid and returns the grid's own result unchanged.
        return grid.setItemSelected(id, false);
    }

    @Override
    public void keepCompoundable(ArrayList<Clothes> list) {
        ArrayList<Clothes> filterList = new ArrayList<>();
        for(Clothes clothes : list) {
            if(clothes.canCompound == Clothes.COMPOUND_AVAILABLE) {
                filterList.add(clothes);
            }
        }
        // Clearing and refilling the same list object keeps the caller's reference valid; only
        // items whose canCompound equals COMPOUND_AVAILABLE stay, in their original order.
        list.clear();
        list.addAll(filterList);
    }

    @Override
    public ArrayList<Clothes> firstItemOnly(ArrayList<Clothes> compound) {
        ArrayList<Clothes> one = new ArrayList<>();
        // An empty input gives an empty result instead of failing on get(0).
        if (!compound.isEmpty()) {
            one.add(compound.get(0));
        }
        return one;
    }
}
