package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * One entry of the main tab layout sent in the configure reply ("layout" array).
 */
public class TabMain {

    public int mId;
    public String mTitle;

    public static TabMain parseFromJson(JSONObject json) {
        TabMain tabMain = new TabMain();
        tabMain.mId = json.optInt("id");
        tabMain.mTitle = json.optString("name");
        return tabMain;
    }
}
