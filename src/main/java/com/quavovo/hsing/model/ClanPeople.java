/*
 * Carries one clan member record (clan, user, role and singer level data) whose private fields are
 * filled by Gson from a JSON string and exposed through plain getters and setters. Gson matches
 * JSON keys to the field names exactly as written, so keys such as add_time and headImg must
 * appear in that form.
 */
package com.quavovo.hsing.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class ClanPeople implements Serializable{
    private int fid;
    private int uid;
    private int type;
    private int status;
    private long add_time;
    private String nick;
    private String headImg;
    private int singerTitleLv;
    private String singerTitle;
    private int singerLv;
    private int singerExp;

    /**
     * Parsing is handed entirely to Gson.a with ClanPeople.class as the target. No field is set or
     * checked here, so every value is whatever that call produces.
     */
    public static ClanPeople parseFromJson(String json) {

        Gson parser = new Gson();
        // A new Gson instance is made on each call. Malformed JSON makes fromJson throw, and
        // nothing here catches it. Keys with no matching field are ignored, and fields with no
        // matching key keep their Java defaults.
        return parser.fromJson(json, ClanPeople.class);
    }
    public long getAdd_time() {
        return add_time;
    }

    public int getFid() {
        return fid;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getNick() {
        return nick;
    }

    public int getSingerExp() {
        return singerExp;
    }

    public int getSingerLv() {
        return singerLv;
    }

    public String getSingerTitle() {
        return singerTitle;
    }

    public int getSingerTitleLv() {
        return singerTitleLv;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public void setAdd_time(long add_time) {
        this.add_time = add_time;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setSingerExp(int singerExp) {
        this.singerExp = singerExp;
    }

    public void setSingerLv(int singerLv) {
        this.singerLv = singerLv;
    }

    public void setSingerTitle(String singerTitle) {
        this.singerTitle = singerTitle;
    }

    public void setSingerTitleLv(int singerTitleLv) {
        this.singerTitleLv = singerTitleLv;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
