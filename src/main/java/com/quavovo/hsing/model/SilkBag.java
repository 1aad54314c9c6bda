/*
 * Serializable reward record with an id, a count and a get value, filled from a JSON string by
 * Gson.
 */
package com.quavovo.hsing.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class SilkBag implements Serializable {
    public static final int BEAN = 10000;
    public static final int EXPERIEN = 10001;
    
    private int id;//GIFT ID 1)10000表示魅力值豆，2）10001表示经验值豆。其他，为礼物id
    private int num;//礼物数量
    private int get = 0;

    public int getGet() {
        return get;
    }

    public void setGet(int get) {
        this.get = get;
    }

    public int getId() {
        return id;
    }

    public int getNum() {
        return num;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setNum(int num) {
        this.num = num;
    }
    
    /**
     * Gson matches JSON keys to the field names id, num and get, and a key absent from the JSON
     * leaves its field at the default, so get stays 0.
     */
    public static SilkBag parseFromJson(String json) {
        
        // Parsing goes through Gson, and its result is returned without checks.
        Gson parser=new Gson();
        return parser.fromJson(json, SilkBag.class);
    }

}
