/*
 * Builds a gift item kept in the user's pack from JSON, on top of the parent's shared gift fields.
 */
package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PackGiftItem extends FriendsSongMenuGiftItem {
    
    
    public int mDay;
    public int mNum;
    public int mCharm;
    public int mBid;
    
    public static PackGiftItem parseFromJson(JSONObject obj) throws JSONException {
        PackGiftItem item = new PackGiftItem();
        // Parent fields are filled first, so the id and price set below override them; missing
        // keys give 0.
        FriendsSongMenuGiftItem.initItem(item, obj);
        
        item.mId = obj.optInt("gid");
        item.mPrice = 0;
        item.mBid = obj.optInt("bid");
        item.mDay = obj.optInt("days");
        item.mNum = obj.optInt("num");
        item.mCharm = obj.optInt("charm");
        
        return item;
    }

}
