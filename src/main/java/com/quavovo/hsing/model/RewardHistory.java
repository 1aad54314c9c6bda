/*
 * Parses reward rankings for three periods, daily, weekly and monthly, each holding a title, a
 * date and a list of rewarded users. The outer parser hands each period object to
 * RewardHistoryItem.parseFromJson, which calls RewardHistoryUserItem.parseFromJson for each list
 * entry.
 */
package com.quavovo.hsing.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardHistory {
    public static class RewardHistoryItem {
        public String mTitle;
        public String mDate;
        public ArrayList<RewardHistoryUserItem> mItems;
        public static RewardHistoryItem parseFromJson(JSONObject json) {
            RewardHistoryItem item = new RewardHistoryItem();
            // A missing period arrives as null from optJSONObject and is replaced by an empty
            // object, so the result has empty title and date strings and an empty list instead of
            // null.
            if(json==null) json = new JSONObject();
            item.mTitle = json.optString("title");
            item.mDate = json.optString("date");
            item.mItems = new ArrayList<RewardHistoryUserItem>();
            JSONArray jsonArray = json.optJSONArray("list");
            if(jsonArray!=null) {
                for(int i=0;i<jsonArray.length();i++) {
                    // optJSONObject gives null for an entry that is not an object; such an entry
                    // is skipped.
                    JSONObject userObject = jsonArray.optJSONObject(i);
                    if(userObject==null) {
                        continue;
                    }
                    RewardHistoryUserItem rewardUserItem = RewardHistoryUserItem.parseFromJson(userObject);
                    item.mItems.add(rewardUserItem);
                }
            }
            return item;
        }
    }
    public RewardHistoryItem mDaily;
    public RewardHistoryItem mWeekly;
    public RewardHistoryItem mMonthly;
    /**
     * json must not be null, since optJSONObject is called on it; afterwards each of the three
     * period fields is always non-null.
     */
    public static RewardHistory parseFromJson(JSONObject json) {
        RewardHistory rewardHistory = new RewardHistory();
        rewardHistory.mDaily = RewardHistoryItem.parseFromJson(json.optJSONObject("daily"));
        rewardHistory.mWeekly = RewardHistoryItem.parseFromJson(json.optJSONObject("weekly"));
        rewardHistory.mMonthly = RewardHistoryItem.parseFromJson(json.optJSONObject("monthly"));
        return rewardHistory;
    }
}
