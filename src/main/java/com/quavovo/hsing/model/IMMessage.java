/*
 * Chat message record whose fields describe the speaker, the peer, delivery status and payload,
 * plus a view-type code chosen for display. setItemViewType reads type, status and vipSubType and
 * writes mItemViewType. It must therefore run after those fields are filled, and again whenever
 * they change. isSent groups several status codes into one sent state, which picks the send or
 * receive variant for most types.
 */
package com.quavovo.hsing.model;

public class IMMessage {

    /**
     * The view-type constants run from 0 to 22 without gaps; any new one needs a distinct value.
     */
    public static final int ITEM_VIEW_TYPE_TEXT_SEND = 0;
    public static final int ITEM_VIEW_TYPE_TEXT_RECEIVE = 1;
    public static final int ITEM_VIEW_TYPE_SHARE_SEND = 2;
    public static final int ITEM_VIEW_TYPE_SHARE_RECEIVE = 3;
    public static final int ITEM_VIEW_TYPE_INVITE_SEND = 4;
    public static final int ITEM_VIEW_TYPE_INVITE_RECEIVE = 5;
    public static final int ITEM_VIEW_TYPE_TIMESTAMP = 6;
    public static final int ITEM_VIEW_TYPE_CHORUS_INVITE_RECEIVE = 7;
    public static final int ITEM_VIEW_TYPE_CHORUS_INVITE_PRIVACY_RECEIVE = 8;
    public static final int ITEM_VIEW_TYPE_SHARE_PRIVACY_SEND = 9;
    public static final int ITEM_VIEW_TYPE_SHARE_PRIVACY_RECEIVE = 10;
    public static final int ITEM_VIEW_TYPE_SHARE_CHORUS_PRIVACY_SEND = 11;
    public static final int ITEM_VIEW_TYPE_SHARE_CHORUS_PRIVACY_RECEIVE = 12;
    public static final int ITEM_VIEW_TYPE_SHARE_CLAN_SEND = 13;
    public static final int ITEM_VIEW_TYPE_SHARE_CLAN_RECEIVE = 14;
    public static final int ITEM_VIEW_TYPE_INVITE_KTV_SEND = 15;
    public static final int ITEM_VIEW_TYPE_INVITE_KTV_RECEIVE = 16;
    public static final int ITEM_VIEW_TYPE_CHORUS_INVITE_SEND = 17;
    public static final int ITEM_VIEW_TYPE_FB = 18;
    public static final int ITEM_VIEW_TYPE_AVATAR_SEND = 19;
    public static final int ITEM_VIEW_TYPE_AVATAR_RECEIVE = 20;
    public static final int ITEM_VIEW_TYPE_VIP_RENEW = 21;
    public static final int ITEM_VIEW_TYPE_VIP_ACTIVATE = 22;

    public long _id;
    public int groupId; // Saving group id, 0 indicates not a group chat
    public int oppositeId;
    public int speakerId; // The message speaker
    public int SubType;
    public String number;
    /**
     * Message kind code read by setItemViewType; codes it does not list fall back to plain text
     * views.
     */
    public int type;
    public int vipSubType;
    public int status;
    public String body;
    public long fileTag;
    public long duration;
    public long size;
    public long timestamp;
    public int read;
    public int errorCode;
    // whether the message is deemed obsolete
    public boolean deprecated;

    public int SentMsgId;

    public String oppositeName;
    public String speakerName;

    public String info;
    public boolean isOnLine;

    /**
     * Holds 0, which equals ITEM_VIEW_TYPE_TEXT_SEND, until setItemViewType is called.
     */
    public int mItemViewType;

    public ImToast toast;

    // Usually the message is displayed as its original body
    public String displayBody() {
        return body;
    }

    public boolean isGroupChat() {
        return (groupId != 0);
    }
    /**
     * If the message has been sent
     */
    public boolean isSent() {
        // Statuses 3, 5, 6 and 7 count as sent; every other value, including the default 0, counts
        // as not sent.
        return status == 7 || status == 5 ||
                status == 6 || status == 3;
    }


    /**
     * Example: type 40 with status 5 gives ITEM_VIEW_TYPE_SHARE_SEND, and with status 1 gives
     * ITEM_VIEW_TYPE_SHARE_RECEIVE.
     */
    public void setItemViewType() {
        switch (type) {
        case 35:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_TEXT_SEND;
            } else {
                // For an unsent type 35, vipSubType 0 picks plain text and 1 or 2 picks one of the
                // VIP views. Any other value assigns nothing, so mItemViewType keeps whatever it
                // held before.
                if (vipSubType == 0) {
                    mItemViewType = ITEM_VIEW_TYPE_TEXT_RECEIVE;
                } else if (vipSubType == 1) {
                    mItemViewType = ITEM_VIEW_TYPE_VIP_RENEW;
                } else if (vipSubType == 2) {
                    mItemViewType = ITEM_VIEW_TYPE_VIP_ACTIVATE;
                }
            }
            break;
        case 40:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_RECEIVE;
            }
            break;
        // Types 50, 53 and 62 ignore isSent and map to a single view type each.
        case 50:
            mItemViewType = ITEM_VIEW_TYPE_CHORUS_INVITE_RECEIVE;
            break;
        case 51:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_PRIVACY_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_PRIVACY_RECEIVE;
            }
            break;
        case 52:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_CHORUS_PRIVACY_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_CHORUS_PRIVACY_RECEIVE;
            }
            break;
        case 53:
            mItemViewType = ITEM_VIEW_TYPE_CHORUS_INVITE_PRIVACY_RECEIVE;
            break;
        // Types 55, 65 and 66 share the KTV invite views; 56 to 61 share the chorus invite views.
        case 55:
        case 65:
        case 66:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_INVITE_KTV_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_INVITE_KTV_RECEIVE;
            }
            break;
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_CHORUS_INVITE_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_CHORUS_INVITE_RECEIVE;
            }
            break;
        case 62:
            mItemViewType = ITEM_VIEW_TYPE_FB;
            break;
        case 63:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_AVATAR_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_AVATAR_RECEIVE;
            }
            break;
        case 64:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_CLAN_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_SHARE_CLAN_RECEIVE;
            }
            break;
        // Unlisted types, including the default 0, show as plain text in the direction given by
        // isSent.
        default:
            if (isSent()) {
                mItemViewType = ITEM_VIEW_TYPE_TEXT_SEND;
            } else {
                mItemViewType = ITEM_VIEW_TYPE_TEXT_RECEIVE;
            }
        }
    }

    @Override
    public String toString() {
        // Leaves out SubType, vipSubType, info, toast and several other fields, so it does not
        // list every field.
        return "IMMessage [_id=" + _id +
                ", groupId=" + groupId +
                ", oppositeId=" + oppositeId +
                ", speakerId=" + speakerId +
                ", number=" + number +
                ", type=" + type +
                ", status=" + status +
                ",  body=" + body +
                ", fileTag=" + fileTag +
                ", duration=" + duration +
                ", size=" + size +
                ", timestamp=" + timestamp +
                ", read=" + read +
                ", errorCode=" + errorCode +
                ", deprecated=" + deprecated +
                ", speakerName=" + speakerName + "]";
    }
}
