package com.quavovo.hsing.model;

/**
 * A row of the find-friends lists: a section title (type 1, section), a registered user (type 2)
 * or someone to invite (type 3).
 */
public class ContactsUser {
    public int type;
    public String section;
    /** contact or Facebook name */
    public String name;
    public String mobile;
    /** 0 when not registered */
    public int uid;
    public UserInfo userInfo;
    public boolean isFocus;
}
