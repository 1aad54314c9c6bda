/*
 * Mutable, serializable record for one entry in a user's song list, with constants for list row
 * kinds and for upload states, plus recording settings, upload progress and playback flags. Every
 * field except SongID is public; SongID goes through its getter and setter.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

public class MySong implements Serializable {

    public static final int HEAD = 100;
    public static final int SECTION = 101;
    public static final int ITEM = 102;
    public static final int UNUPLOAD = 0;
    public static final int UPLOADED = 1;
    public static final int UPLOADING = 2;
    public boolean isPlaying;
    public boolean isClick;
    public int type;
    public boolean isTitle;
    public String playTime;
    public String section;
    public int isUpLoad = UNUPLOAD;
    public int UploadId;
    public int uploadProgress;
    public String desc;
    public int headset;
    public int volume;
    public int mode;
    public String Singer;
    private int SongID;
    /**
     * Starts empty rather than null, so the name can be read before one is set.
     */
    public String SongName = "";
    public long songTime;
    public int recordType;
    public int privacy;
    public int progress;
    public int chorusId;
    public long timeSpan;
    public long mvOffset;
    public String LyricUrl;
    public int viewType;

    public int getSongID() {
        return SongID;
    }

    public void setSongID(int songID) {
        SongID = songID;
    }
}
