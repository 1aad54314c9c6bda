package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a listen history ("listen_his"): who listened (uid, userinfo), to which work
 * (songid, songname) and when (listen_time, in seconds). Numbers are kept as the text the server
 * sent.
 */
public class ListenerItem {
    private String uid;
    private String songid;
    private String songname;
    private String listen_time;
    private UserInfo userinfo;

    public String getUid() {
        return uid;
    }

    public String getSongid() {
        return songid;
    }

    public String getSongname() {
        return songname;
    }

    public String getListen_time() {
        return listen_time;
    }

    /**
     * Null when the entry came without user info.
     */
    public UserInfo getUserinfo() {
        return userinfo;
    }

    public static ListenerItem parseListenerFromJson(JSONObject json) {
        ListenerItem item = new ListenerItem();
        item.uid = json.optString("uid");
        item.songid = json.optString("songid");
        item.songname = json.optString("songname");
        item.listen_time = json.optString("listen_time", "0");
        JSONObject user = json.optJSONObject("userinfo");
        if (user != null) {
            try {
                item.userinfo = UserInfo.parseFromJson(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
