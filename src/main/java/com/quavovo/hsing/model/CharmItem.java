/*
 * Builds a charm ranking entry from a JSON user object and supplies the label shown next to its
 * value. User fields come from UserInfo.parseFromJson, and the score comes from the first ranking
 * key found.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CharmItem extends CharmUserItem{

    public static CharmItem parseFromJson(JSONObject obj) {
        CharmItem charmItem = new CharmItem();
        try {
            charmItem.mUserInfo = UserInfo.parseFromJson(obj);
            // Key precedence is charmRankingValue, then charm, then score. If none is present,
            // mValue keeps its initial value. For example, JSON holding only score 80 gives 80.
            if(obj.has("charmRankingValue")) {
                charmItem.mValue = obj.getInt("charmRankingValue");
            }
            else if(obj.has("charm")) {
                charmItem.mValue = obj.getInt("charm");
            }
            else if(obj.has("score")) {
                charmItem.mValue = obj.getInt("score");
            }
        } catch (JSONException e) {
            // A JSONException, such as a charm value that is not a number, is only logged; the
            // partly filled item is still returned.
            e.printStackTrace();
        }
        return charmItem;
    }

    @Override
    public String getItemValueText() {
        return ResourceManager.getInstance().getString(R.string.charm_value);
    }

}
