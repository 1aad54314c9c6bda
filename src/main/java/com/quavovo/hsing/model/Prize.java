package com.quavovo.hsing.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A prize of the avatar turntable, parsed with Gson: its slot on the wheel (index), its type (1
 * beans, 2 energy, 3 to 5 items shown by picture), how many, and the item it stands for.
 */
public class Prize implements Serializable {
    private int index;
    private int type;
    private int num;
    private Info info;

    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public int getNum() {
        return num;
    }

    public Info getInfo() {
        return info;
    }

    public static Prize parseFromJson(String json) {
        return new Gson().fromJson(json, Prize.class);
    }

    /**
     * The item a prize or a turntable win stands for.
     */
    public static class Info implements Serializable {
        private int id;
        private String name;
        private String img;

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }
    }
}
