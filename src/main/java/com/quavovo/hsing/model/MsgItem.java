/*
 * Holds one room message: sender and recipient user info, a subtype code, and a payload that is
 * text, a gift description or an arbitrary object, depending on which constructor builds it. Each
 * constructor fills only its own payload fields, so the others keep null or 0. For example, an
 * item built from an object has a null content. The getters and setters read and write the public
 * fields directly, so callers may mix field access and accessors. Serializing an item works only
 * if the user info objects and obj it holds are themselves serializable.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

public class MsgItem  implements Serializable{
    
    public static final int MSG_TYPE_CHAT = 0;
    public static final int MSG_TYPE_NOTIFY = 1;
    public static final int MSG_TYPE_NOTICE = 2;
    public static final int MSG_TYPE_QUEUE = 3;
    public static final int MSG_TYPE_LIVE_QUEUE = 4;
    public static final int MSG_TYPE_GIFT = 5;
    public static final int MSG_TYPE_OTHER = 6;
    public static final int MSG_TYPE_SYS_MSG = 7;
    public static final int MSG_TYPE_RADIO_MSG = 8;
    public static final int MSG_TYPE_USER_JOIN_MSG = 9;
    public static final int MSG_TYPE_RED_ENVELOPE_MSG = 10;

    /**
     * Lists the type constants in ascending order, so each position equals its value; for example
     * index 5 holds MSG_TYPE_GIFT.
     */
    public static int[] typeList = new int[]{
            MSG_TYPE_CHAT,
            MSG_TYPE_NOTIFY,
            MSG_TYPE_NOTICE,
            MSG_TYPE_QUEUE,
            MSG_TYPE_LIVE_QUEUE,
            MSG_TYPE_GIFT,
            MSG_TYPE_OTHER,
            MSG_TYPE_SYS_MSG,
            MSG_TYPE_RADIO_MSG,
            MSG_TYPE_USER_JOIN_MSG,
            MSG_TYPE_RED_ENVELOPE_MSG
    };
    
    public KRoomUserInfo toUser;
    public KRoomUserInfo fromUser;
    public int subType;
    public String content;
    public String giftSession,giftName;
    public int giftNum;
    public Object obj;
    
    /**
     * Text message. A String argument in the third position binds to this overload rather than the
     * Object one, because String is the more specific type, so obj stays null; cast to Object to
     * reach the other constructor.
     */
    public MsgItem(KRoomUserInfo fromUser, KRoomUserInfo toUser, String content,
            int subType) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.subType = subType;
        this.content = content;
    }
    
    /**
     * Gift message: the session argument is stored as giftSession, and obj stays null.
     */
    public MsgItem(KRoomUserInfo fromUser, KRoomUserInfo toUser,
            String content,int subType,String session,int giftNum,String giftName) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.subType = subType;
        this.content = content;    
        this.giftSession = session;
        this.giftNum = giftNum;
        this.giftName = giftName;
    }
    
    public MsgItem(KRoomUserInfo fromUser, KRoomUserInfo toUser, Object obj,
            int subType) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.subType = subType;
        this.obj = obj;
    }

    public String getContent() {
        return content;
    }

    public KRoomUserInfo getFromUser() {
        return fromUser;
    }

    public String getGiftName() {
        return giftName;
    }

    public int getGiftNum() {
        return giftNum;
    }

    public String getGiftSession() {
        return giftSession;
    }

    public int getSubType() {
        return subType;
    }

    public KRoomUserInfo getToUser() {
        return toUser;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFromUser(KRoomUserInfo fromUser) {
        this.fromUser = fromUser;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public void setGiftNum(int giftNum) {
        this.giftNum = giftNum;
    }

    public void setGiftSession(String giftSession) {
        this.giftSession = giftSession;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setToUser(KRoomUserInfo toUser) {
        this.toUser = toUser;
    }
    
    
    

}
