package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.ClanBillboardItem;

/**
 * Click on a member of a clan list.
 */
public interface ClanItemClickListener {
    void onItemClick(int viewId, ClanBillboardItem item);
}
