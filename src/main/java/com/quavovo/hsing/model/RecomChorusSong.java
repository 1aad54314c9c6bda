package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An accompaniment recommended for chorus, with how many times it has been sung in chorus.
 */
public class RecomChorusSong extends Song {
    private int chorusTimes;

    public int getChorusTimes() {
        return chorusTimes;
    }

    public static RecomChorusSong parseChorusSong(JSONObject json) throws JSONException {
        RecomChorusSong song = (RecomChorusSong) Song.parseToSong(json, RecomChorusSong.class);
        if (song != null) {
            song.chorusTimes = json.optInt("chorusCount");
        }
        return song;
    }
}
