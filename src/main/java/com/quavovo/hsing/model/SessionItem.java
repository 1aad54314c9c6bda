package com.quavovo.hsing.model;

/**
 * One row of the session list (table "session"). Types below 94 are chats with mUid; 94 clan, 95
 * announcement, 96, 97 and 101 to 103 notices, and 99 the folder of "say hi" sessions have one
 * row each.
 */
public class SessionItem {
    public int mId;
    public int mType;
    public String mName;
    public int mUid;
    public long mTime;
    public String mBody;
    /** uid of who spoke the last message */
    public int mSpeakUid;
    public int mUnReadCount;
}
