/*
 * Reports a completed share to the index API, for an item identified by sid or for a room, passing
 * the share channel as type and a SHA-1 key over uid, id and token.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.zip.CryptoUtils;

import java.util.HashMap;

public class ShareMessage {
    private int sid;
    private int roomType;
    private int roomId;

    public ShareMessage(int sid) {
        this.sid = sid;
    }

    public ShareMessage(int roomType, int roomId) {
        this.roomType = roomType;
        this.roomId = roomId;
    }

    /**
     * Called by ShareManager when a share went through; type is its channel number.
     */
    public void onShareSuccess(int type) {
        sendShare(type);
    }

    public void sendShare(int type) {
        HashMap<String, Object> data = new HashMap<>();
        String action;
        // A nonzero sid picks the ShareMessage action; an instance built with the room constructor
        // has sid 0 and takes the room branch.
        if (sid != 0) {
            data.put("sid", sid);
            // The hashed input is "hsing", uid, id and token joined; uid 42, sid 7 and token "t"
            // give the string "hsing427t".
            data.put("key", CryptoUtils.hash("hsing" + HSingApplication.getInstance().getUid() + sid + HSingApplication.getInstance().getToken(), "SHA-1"));
            action = "ShareMessage";
        } else {
            data.put("room_type", roomType);
            data.put("roomid", roomId);
            data.put("key", CryptoUtils.hash("hsing" + HSingApplication.getInstance().getUid() + roomId + HSingApplication.getInstance().getToken(), "SHA-1"));
            action = "shareRoomMessage";
        }
        data.put("action", action);
        data.put("uid", HSingApplication.getInstance().getUid());
        data.put("token", HSingApplication.getInstance().getToken());
        data.put("type", type);
        // No callback is passed, so the outcome of the request is not observed here.
        ApiClient.request(ApiConfig.indexUrl,  action, ApiClient.HttpMethod.POST, data, null, 0, null);
    }
}
