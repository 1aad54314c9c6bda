/*
 * Narrows a clothes list to the items with status STATUS_SHOW and flags the ones the current user
 * owns, and marks grid picks as selected.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.listener.ClothesSelector;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.views.ClothesGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class OwnedClothesFilter extends ClothesSelector {

    public OwnedClothesFilter(int type) {
        super(type);
    }

    @Override
    public boolean applySelection(ClothesGridView gridview, int position) {
        // Passes true, so a tap here only ever selects; whatever the grid returns is handed back.
        return gridview.setItemSelected(position, true);
    }

    @Override
    public ArrayList<Clothes> firstItemOnly(ArrayList<Clothes> srcList) {
        return null;
    }

    @Override
    public void keepCompoundable(ArrayList<Clothes> srcList) {
        HashMap<Integer, MyOwnDress> allOwned = AvatarManager.getMyDressesOf(getUserId());
        ArrayList<Clothes> finalResult = new ArrayList<Clothes>();
        for(Clothes clothes : srcList) {
            if (clothes.status == Clothes.STATUS_SHOW) {
                finalResult.add(clothes);
                MyOwnDress own = allOwned.get(clothes.id);
                // Reset first so a flag from an earlier pass is cleared; an owned entry whose
                // mLeftTime is 0 counts as not owned.
                clothes.isOwn = false;
                if (own != null && own.mLeftTime != 0) {
                    clothes.isOwn = true;
                    clothes.leftTime = own.mLeftTime;
                }
            }
        }

        // Rewrites the caller's list in place, so the caller sees only the kept items, in their
        // original order.
        srcList.clear();
        srcList.addAll(finalResult);
    }
}
