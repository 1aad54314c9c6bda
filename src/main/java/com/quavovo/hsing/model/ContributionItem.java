/*
 * Builds a contribution ranking entry from a JSON user object, taking the value from the
 * contirbuteRankingValue key, and supplies its label text.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributionItem extends CharmUserItem{

    public static ContributionItem parseFromJson(JSONObject obj) {
        ContributionItem contributionItem = new ContributionItem();
        try {
            contributionItem.mUserInfo = UserInfo.parseFromJson(obj);
            // Without that key mValue keeps its initial value. A JSONException is only logged, and
            // the partly filled item is still returned.
            if(obj.has("contirbuteRankingValue")) {
                contributionItem.mValue = obj.getInt("contirbuteRankingValue");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contributionItem;
    }

    @Override
    public String getItemValueText() {
        return ResourceManager.getInstance().getString(R.string.contribution_value);
    }
}
