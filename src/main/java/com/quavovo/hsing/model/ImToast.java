package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * The "toast" object of an IM message info, parsed with Gson: type 0 is a check-in reward (+num
 * with a title); otherwise a level change from level "from" to level "to", lv_type telling which
 * popup shows it.
 */
public class ImToast implements Serializable {
    private int type;
    private int lv_type;
    private int num;
    private String title;
    private int from;
    private int to;

    public int getType() {
        return type;
    }

    public int getLv_type() {
        return lv_type;
    }

    public int getNum() {
        return num;
    }

    public String getTitle() {
        return title;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
