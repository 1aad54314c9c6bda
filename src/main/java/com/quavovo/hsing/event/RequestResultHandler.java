/*
 * Handles the result of a sent IM request. The result arrives as JSON with a request id and a
 * reason code, where 0 means success. onResult passes the id to updateSendStatus, which asks the
 * dispatcher from ProtoInterface for the message uid tied to that request, removes that mapping
 * and records the new message state. A nonzero uid then leads to a group-update notice and an
 * analytics event.
 */
package com.quavovo.hsing.event;

import JNI.pack.ProtoInterface;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.IMMessageManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResultHandler {

    private RequestResultHandler(){}

    /**
     * Built eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    static private RequestResultHandler INSTANCE = new RequestResultHandler();

    static public RequestResultHandler getInstance(){
        return INSTANCE;
    }

    public void onResult(JSONObject jsonObj) {
        try {
            AppLogger.debug("RequestResult", jsonObj.toString());
            // getInt throws JSONException when a key is missing or not numeric. The catch below
            // prints it, and nothing else happens for that result.
            int requestId = jsonObj.getInt("request_id");
            int reason = jsonObj.getInt("reason");
            AppLogger.info("IMEventDd", "response " +
                    "sentid=" + requestId);
            boolean status = reason == 0;
            long sessionId = updateSendStatus(requestId, status);
            // Zero means no pending request matched, so neither the notice nor the analytics event
            // is sent.
            if (sessionId != 0) {
                IMEventDispatcher p2PEventDispatcher =
                        ProtoInterface.getInstance().getConfig();
                if (p2PEventDispatcher != null) {
                    p2PEventDispatcher.notifyGroupUpdate(status, sessionId, reason);
                }
                if (status) {
                    Analytics.reportImEvent(ResourceManager.getInstance().getString(R.string.send_success));
                } else {
                    // The reason code is appended to the failure text; for example, reason 5 gives
                    // the send_fail string followed by "5".
                    Analytics.reportImEvent(ResourceManager.getInstance().getString(R.string.send_fail) + reason);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the uid mapped to reqId, or 0 when there is no dispatcher or no mapping. The mapping
     * is removed before the state is written.
     */
    public long updateSendStatus(int reqId, boolean result) {
        IMEventDispatcher eventDispatcher =
                ProtoInterface.getInstance().getConfig();
        if (eventDispatcher != null) {
            long uid = eventDispatcher.getSessionTime(reqId);
            if (uid != 0) {
                eventDispatcher.removeSessionTime(reqId);
                // message state: 3 when sent, 6 when sending failed
                int state = 3;
                if(!result){
                    state = 6;
                }
                AppLogger.debug("RequestResultEventDispatcher",
                        "update " + uid + "," + state);
                IMMessageManager imMessageManager =
                        new IMMessageManager(HSingApplication.getInstance());
                // The long uid is narrowed to int here, so only its low 32 bits reach the message
                // manager.
                imMessageManager.getMessageCountByType(
                        Long.valueOf(uid).intValue(),
                        state);

                return uid;
            }
        }
        return  0;
    }

}
