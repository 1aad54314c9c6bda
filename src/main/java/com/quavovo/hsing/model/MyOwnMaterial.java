package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * A compound material a user owns and how many (material ids as in the avatar config; 10000 and
 * 10001 are the charm and experience beans).
 */
public class MyOwnMaterial {
    public int mMaterialId;
    public int mNum;

    public static MyOwnMaterial parseFromJson(JSONObject json) {
        MyOwnMaterial material = new MyOwnMaterial();
        material.mMaterialId = json.optInt("id");
        material.mNum = json.optInt("num");
        return material;
    }
}
