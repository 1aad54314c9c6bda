package com.quavovo.hsing.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One photo of a user's album (a row of the "user_album" table). Passed between screens as a
 * Serializable extra.
 */
public class Photo implements Serializable {
    public int id;
    public int uid;
    /** url of the picture */
    public String path;
    public long delete_at;
    public long create_at;
    /** time the local row was last written */
    public long modify;
    /** selection state in the album grid, never stored */
    public boolean isSelect;

    public static Photo parseJson(JSONObject json) {
        Photo photo = new Photo();
        if (json == null) {
            return photo;
        }
        photo.id = json.optInt("id");
        photo.uid = json.optInt("uid");
        photo.path = json.optString("url");
        photo.delete_at = json.optLong("delete_at");
        photo.create_at = json.optLong("create_at");
        photo.modify = json.optLong("modify");
        return photo;
    }
}
