package com.quavovo.hsing.model;

/**
 * A comment on a work: who wrote it, to whom it answers (null when to nobody), the text and when.
 */
public class FriendsSongCommentItem {
    public UserInfo mSender;
    public UserInfo mReceiver;
    public String mContent;
    /** time in ms */
    public long mCreateAt;
}
