package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * A red envelope thrown in a K room, parsed with Gson from the "gmlist" of push 659: its id, the
 * room it is in, the url to claim it with, and, once claimed, the money got or why it failed.
 */
public class KGiftMoney implements Serializable {
    private String gmid;
    private int rid;
    private String rname;
    private String url;
    private int money;
    private boolean get;
    private String failTips;

    public String getGmid() {
        return gmid;
    }

    public int getRid() {
        return rid;
    }

    public String getRname() {
        return rname;
    }

    public String getUrl() {
        return url;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public boolean isGet() {
        return get;
    }

    public void setGet(boolean get) {
        this.get = get;
    }

    public String getFailTips() {
        return failTips;
    }

    public void setFailTips(String failTips) {
        this.failTips = failTips;
    }
}
