/*
 * Represents one queued mic turn, built by Gson from JSON. Id, owner uid, time and song sit at the
 * top level, and song and stream details sit in a nested Propers object. The top-level song
 * accessors delegate to Propers, so many getters and setters read or write that one shared object.
 * Equality and hashing both depend only on id, and readiness comes from the delete and finish
 * flags in Propers.
 */
package com.quavovo.hsing.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavovo.hsing.HSingApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class KMicItem {

    private int id;
    private int uid;
    private int time;
    private int song;

    public static final int TYPE_MUSIC = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_LIVE = 2;

    public KRoomUserInfo userInfo;

    /**
     * Starts as an empty Propers, so the delegating getters work when the JSON has no "propers"
     * key; setPropers also ignores null.
     */
    private Propers propers = new Propers();

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // Two items are equal when their ids match, whatever their other fields hold.
        KMicItem c = (KMicItem) o;
        return this.getId() == c.getId();
    }

    public int getId() {
        return id;
    }

    public String getLyricUrl() {
        return getPropers().getLyricUrl();
    }

    public Propers getPropers() {
        return propers;
    }

    public int getSong() {
        return song;
    }

    public String getSongName() {
        return getPropers().getSongName();
    }

    public int getStart() {
        return getPropers().getStart();
    }

    public int getTime() {
        return time;
    }

    public int getTimeLong() {
        return getPropers().getTimeLong();
    }

    public int getUid() {
        return uid;
    }

    @Override
    public int hashCode() {
        // Depends only on id, as equals does; for example, id 3 gives 9 - 3 = 6.
        return getId() * getId() - getId();
    }

    public boolean isLiveShow() {
        return getPropers().getVideo() == TYPE_LIVE;
    }

    public boolean isMyMic() {
        return getUid() == HSingApplication.getInstance().getUid();
    }

    /**
     * Returns false when propers is null or when delete or finish parses to 1. Any other value,
     * including a null or empty string read as 0, counts as ready.
     */
    public boolean isReady() {
        Propers p = getPropers();
        if (p == null) {
            return false;
        }
        return p.getDelete() != 1 && p.getFinish() != 1;
    }

    public boolean isVideo() {
        return getPropers().getVideo() == TYPE_VIDEO;
    }

    public static KMicItem praseFromJson(String json) {
        // replaceAll takes a regex, and the regex engine turns the escaped sequence into the
        // single character to remove. A null json throws NullPointerException here.
        json = json.replaceAll("\\u200E", "");// LEFT-TO-RIGHT MARK (U+200E)
        json = json.replaceAll("\\u202E", "");// RIGHT-TO-LEFT OVERRIDE (U+202E)
        // Gson fills the private fields by reflection, so JSON keys must match field names such as
        // "uid" and "propers".
        return new Gson().fromJson(json, KMicItem.class);
    }

    public static ArrayList<KMicItem> praseListFromJson(String json) {
        json = json.replaceAll("\\u200E", "");// LEFT-TO-RIGHT MARK (U+200E)
        json = json.replaceAll("\\u202E", "");// RIGHT-TO-LEFT OVERRIDE (U+202E)
        // The TypeToken passes the generic List type to Gson, which builds an ArrayList for it to
        // match the declared return type.
        return new Gson().fromJson(json, new TypeToken<List<KMicItem>>() {}.getType());
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLyricUrl(String lyricUrl) {
        getPropers().setLyricUrl(lyricUrl);
    }

    public void setPropers(Propers p) {
        if (p != null) {
            this.propers = p;
        }
    }

    public void setSong(int song) {
        this.song = song;
    }

    public void setSongName(String songName) {
        getPropers().setSongName(songName);
    }

    public void setStart(int start) {
        getPropers().setStart(start);
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Serializable, unlike the outer class. It stores delete, finish and ticket as strings and
     * parses them to int on each read.
     */
    public static class Propers implements Serializable {
        private int chorus;
        private String delete;
        private String finish;
        private String lyricUrl;
        private String rtmpPull;
        private String rtmpPush;
        private String songName;
        private int start;
        private int timeLong;
        private int video;

        private String ticket;
        private String videoUrl;
        private String videoLiveUrl;

        public int getChorus() {
            return chorus;
        }

        public int getDelete() {
            // Null or empty reads as 0; a non-numeric string makes Integer.valueOf throw
            // NumberFormatException.
            if (TextUtils.isEmpty(delete)) {
                return 0;
            } else {
                return Integer.valueOf(delete);
            }
        }

        public int getFinish() {
            // Same rule as getDelete: null or empty gives 0, and otherwise the string must parse
            // as an int.
            if (TextUtils.isEmpty(finish)) {
                return 0;
            } else {
                return Integer.valueOf(finish);
            }
        }

        public String getLyricUrl() {
            return lyricUrl;
        }

        public String getRtmpPull() {
            return rtmpPull;
        }

        public String getRtmpPush() {
            return rtmpPush;
        }

        public String getSongName() {
            return songName;
        }

        public int getStart() {
            return start;
        }

        public int getTicket() {
            // Same rule as getDelete: null or empty gives 0, and otherwise the string must parse
            // as an int.
            if (TextUtils.isEmpty(ticket)) {
                return 0;
            }
            return Integer.valueOf(ticket);
        }

        public int getTimeLong() {
            return timeLong;
        }

        public int getVideo() {
            return video;
        }

        public String getVideoLiveUrl() {
            return videoLiveUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setChorus(int chorus) {
            this.chorus = chorus;
        }

        public void setDelete(String delete) {
            this.delete = delete;
        }

        public void setFinish(String finish) {
            this.finish = finish;
        }

        public void setLyricUrl(String lyricUrl) {
            this.lyricUrl = lyricUrl;
        }

        public void setRtmpPull(String rtmpPull) {
            this.rtmpPull = rtmpPull;
        }

        public void setRtmpPush(String rtmpPush) {
            this.rtmpPush = rtmpPush;
        }

        public void setSongName(String songName) {
            this.songName = songName;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setTicket(String ticket) {
            this.ticket = ticket;
        }

        public void setTimeLong(int timeLong) {
            this.timeLong = timeLong;
        }

        public void setVideo(int video) {
            this.video = video;
        }

        public void setVideoLiveUrl(String videoLiveUrl) {
            this.videoLiveUrl = videoLiveUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }
    }

}
