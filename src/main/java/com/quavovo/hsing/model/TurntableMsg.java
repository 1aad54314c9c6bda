package com.quavovo.hsing.model;

import com.google.gson.Gson;

/**
 * A line of the turntable news, parsed with Gson: who won (nick) how many (num) of which item.
 */
public class TurntableMsg {
    private int uid;
    private String nick;
    private int num;
    private Prize.Info info;

    public String getNick() {
        return nick;
    }

    public int getNum() {
        return num;
    }

    public Prize.Info getInfo() {
        return info;
    }

    public static TurntableMsg parseFromJson(String json) {
        return new Gson().fromJson(json, TurntableMsg.class);
    }
}
