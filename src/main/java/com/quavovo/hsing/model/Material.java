package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * An avatar compound material: an entry of the avatar config "materials" list (parsed with Gson)
 * or a material a piece of clothes needs (id and num).
 */
public class Material implements Serializable {
    private int id;
    private String name;
    private int num;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
