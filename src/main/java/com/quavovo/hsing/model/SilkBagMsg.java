package com.quavovo.hsing.model;

import com.google.gson.Gson;

/**
 * A line of the silk bag news, parsed with Gson: who (uid, nick, avatar), when (time, seconds) and
 * the text.
 */
public class SilkBagMsg {
    private int uid;
    private String nick;
    private String avatar;
    private long time;
    private String msg;

    public int getUid() {
        return uid;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public String getMsg() {
        return msg;
    }

    public static SilkBagMsg parseFromJson(String json) {
        return new Gson().fromJson(json, SilkBagMsg.class);
    }
}
