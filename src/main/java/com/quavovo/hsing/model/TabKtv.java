/*
 * Describes one KTV tab parsed from JSON, and maps tab ids 4 and 5 to view ids in mSegGroupId; any
 * other id leaves it at 0.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;

import org.json.JSONObject;

public class TabKtv {

    public static final int ID_KROOM = 4;
    public static final int ID_CLAN = 5;

    public int mId;
    public int mSegGroupId;
    public String mTitle;

    /**
     * optInt and optString give 0 and an empty string when id or name is missing.
     */
    public static TabKtv parseFromJson(JSONObject json) {
        TabKtv tabKtv = new TabKtv();
        tabKtv.mId = json.optInt("id");
        tabKtv.mTitle = json.optString("name");
        switch (tabKtv.mId) {
            case ID_KROOM:
                tabKtv.mSegGroupId = R.id.ktv_kroom;
                break;
            case ID_CLAN:
                tabKtv.mSegGroupId = R.id.ktv_clan;
                break;
            default:
                break;
        }
        return tabKtv;
    }
}
