package com.quavovo.hsing.model;

/**
 * A car a user owns, parsed with Gson from the achievement reply: its id, name and picture.
 */
public class UserCatItem {
    private int id;
    private String name;
    private String picture;

    public String getPicture() {
        return picture;
    }
}
