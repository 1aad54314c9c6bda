/*
 * Builds a Medal from one JSON object, filling only the fields whose keys are present and leaving
 * the rest at their defaults.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.utils.ApiConfig;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Medal implements Serializable {
    public String mDesc;
    public int mId;
    public boolean mHasOwn;
    public String mName;
    public String mType;
    public String mUrl;
    public long mFrom;
    public long mTo;
    
    public static Medal parseToMedals(JSONObject obj) {
        Medal medal = new Medal();
        try {
            if(obj.has("id")) {
                medal.mId = obj.getInt("id");
                // The image URL is set only when an id is present; id 7 gives
                // ApiConfig.medalImageUrl followed by "7/large.png".
                medal.mUrl = ApiConfig.medalImageUrl + medal.mId + "/large.png";
            }
            if(obj.has("vfrom")) {
                // Both bounds are scaled by 1000 on the way in, so a vfrom of 1500 is stored as
                // 1500000.
                medal.mFrom = obj.getLong("vfrom") * 1000;
            }
            
            if(obj.has("vto")) {
                medal.mTo = obj.getLong("vto") * 1000;
            }
            if(obj.has("desc")) {
                medal.mDesc = obj.getString("desc");
            }
            if(obj.has("name")) {
                medal.mName = obj.getString("name");
            }
            if(obj.has("type")) {
                medal.mType = obj.getString("type");
            }
            if(obj.has("hasOwn")) {
                medal.mHasOwn = obj.getBoolean("hasOwn");
            }
        } catch (JSONException e) {
            // A value of the wrong type stops parsing at that key. Fields set before it keep their
            // values, later ones stay at their defaults, and the partly filled medal is still
            // returned.
            e.printStackTrace();
        }
        return medal;
    }
}
