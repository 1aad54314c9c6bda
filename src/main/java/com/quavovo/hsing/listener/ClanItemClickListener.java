package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.ClanBillboardItem;

/**
 * Click on a member of a clan list.
 */
public interface ClanItemClickListener {
    /**
     * @param viewId id of the list block clicked
     * @param item   the member
     */
    void onItemClick(int viewId, ClanBillboardItem item);
}
