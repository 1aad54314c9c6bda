package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * The spy game room the user is in, parsed with Gson from GRoomJNI.getRoomInfo(). type 1 is a
 * room its owner runs.
 */
public class GRoomInfo implements Serializable {
    private int roomId;
    private String name;
    private int owner;
    private String pic_url;
    private int type;

    public int getRoomId() {
        return roomId;
    }

    public int getOwner() {
        return owner;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getType() {
        return type;
    }
}
