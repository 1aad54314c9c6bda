/*
 * Keeps the current user's message-notification switches as a bit mask and syncs it with the
 * server. fetchMsgButtonFlags loads the mask from the server, and setMsgButtonFlag asks the server
 * to set or clear bits, changing the local mask only after the server confirms. Both replies
 * arrive in onResult, which posts an EventBus.EventMessage carrying the request id so the UI can
 * react. The mask is cached in memory per uid and stored in one preference key, which also seeds
 * the cache when no entry exists for the uid.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 消息推送设置。
 */
public class MsgNotifyManager implements ApiClient.Callback {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile MsgNotifyManager instance;
    
    /**
     * In-memory masks keyed by uid, filled from the server reply or lazily from preferences by
     * getFlags.
     */
    private HashMap<Integer, NotifyFlags> flagsByUser = new HashMap<Integer, NotifyFlags>();

    private MsgNotifyManager() {
    }
    
    public static MsgNotifyManager getInstance() {
        if (instance == null) {
            synchronized (MsgNotifyManager.class) {
                if (instance == null) {
                    instance = new MsgNotifyManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * setOper 0 clears the given bits and any other value sets them, matching updateFlags; the
     * change is applied locally only after the server replies with success.
     */
    public void setMsgButtonFlag(int setOper, int flag) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "msg.setMsgButton");
        params.put("oper", setOper);
        params.put("flag", flag);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // The same oper and flag travel with the request and come back as the data argument of
        // onResult, so the reply can be applied without other saved state.
        Bundle callbackData = new Bundle();
        callbackData.putInt("oper", setOper);
        callbackData.putInt("flag", flag);
        // Request id 4102 routes the reply to the set branch in onResult.
        ApiClient.request(ApiConfig.indexUrl, "msg.setMsgButton", ApiClient.HttpMethod.POST, params, this,
                4102, callbackData);
    }
    
    public void fetchMsgButtonFlags() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "msg.getMsgButton");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        // Request id 4101 routes the reply to the fetch branch; no callback data is needed there.
        ApiClient.request(ApiConfig.indexUrl, "msg.getMsgButton", ApiClient.HttpMethod.POST, params, this,
                4101, null);
    }
    
    /**
     * True only when every bit in flag is clear; for example, with mask 4 (binary 100),
     * isFlagClear(2) is true and isFlagClear(6) is false.
     */
    public boolean isFlagClear(int flag) {
        NotifyFlags flags = getFlags();
        return (flags.flags & flag) == 0;
    }
    
    /**
     * Example: mask 6 (binary 110) with operation 0 and flag 2 becomes 4; with operation 1 and
     * flag 1 it becomes 7.
     */
    private void updateFlags(int operation, int flag) {
        NotifyFlags flags = getFlags();
        if (operation == 0) {
            flags.flags &= ~flag;
        } else {
            flags.flags |= flag;
        }
        AppPreferences.getInstance().putInt("key_msg_notify_flag", flags.flags);
    }
    
    @Override
    public void onResult(int result, String content, int reqId, Object data) {
        EventBus.EventMessage msg = new EventBus.EventMessage(reqId);
        // Any HTTP status other than 200 is reported as a network failure without parsing the
        // body.
        if (result == 200) {
            try {
                JSONObject json = new JSONObject(content);
                if (ResponseParser.hasNoCode(json)) {
                    msg.success = true;
                    switch (reqId) {
                    case 4101:
                        JSONObject res = ResponseParser.getResponseData(json);
                        if (res != null) {
                            // optInt yields 0 when "flag" is missing, which leaves every switch
                            // clear.
                            int flags = res.optInt("flag");
                            NotifyFlags notifyFlags = new NotifyFlags();
                            notifyFlags.flags = flags;
                            flagsByUser.put(HSingApplication.getInstance().getUid(), notifyFlags);
                            AppPreferences.getInstance().putInt("key_msg_notify_flag", notifyFlags.flags);
                        }
                        break;
                    case 4102:
                        res = json;
                        int setResult = res.optInt("response_data");
                        // For a set request, success also requires response_data to be 1,
                        // overriding the true assigned above.
                        msg.success = setResult == 1;
                        if (setResult == 1) {
                            // data is the Bundle built in setMsgButtonFlag, so its oper and flag
                            // match the values sent to the server.
                            Bundle callbackData = (Bundle)data;
                            updateFlags(callbackData.getInt("oper"), callbackData.getInt("flag"));
                        }
                        break;
                    default:
                        break;
                    }
                } else {
                    msg.resultCode = ResponseParser.getResponseCode(json);
                    msg.errorMessage = ResponseParser.getResponseError(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Malformed JSON or any other exception while handling the reply is reported as a
                // parse error.
                msg.parseError = true;
            }
        } else {
            msg.netInvalid = true;
        }
        // Exactly one message is posted per reply, whatever the outcome, so listeners always learn
        // that the request ended.
        EventBus.getInstance().post(msg);
    }
    
    private NotifyFlags getFlags() {
        NotifyFlags flags = flagsByUser.get(HSingApplication.getInstance().getUid());
        if (flags == null) {
            flags = new NotifyFlags();
            // With no saved preference the mask starts at 0, meaning every switch is clear.
            flags.flags = AppPreferences.getInstance().getInt("key_msg_notify_flag", 0);
            flagsByUser.put(HSingApplication.getInstance().getUid(), flags);
        }
        return flags;
    }

    private static class NotifyFlags {
        private int flags;
    }
}
