/*
 * Reports to the server that the current user listened to a song, through a process-wide singleton
 * that also serves as the HTTP callback. reportListen sends a GET with the song, singer and
 * session credentials under request code 1. onResult posts an event with code 6201 and flag true
 * only when that request comes back with a body that ResponseParser.hasNoCode accepts.
 */
package com.quavovo.hsing.ui.songfriends;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenReporter implements ApiClient.Callback {
    private static volatile ListenReporter instance;

    private ListenReporter() {

    }

    /**
     * Double-checked locking: the volatile field makes the instance written inside the lock
     * visible to threads that read it outside the lock.
     */
    public static ListenReporter getInstance() {
        if (instance == null) {
            synchronized (ListenReporter.class) {
                if (instance == null) {
                    instance = new ListenReporter();
                }
            }
        }
        return instance;
    }

    public void reportListen(int songId, int singerId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("singerId", singerId);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("songId", songId);

        ApiClient.request(ApiConfig.apiBaseUrl + "listen/index", "listen",
                ApiClient.HttpMethod.GET, params, this, 1, null);
    }

    @Override
    public void onResult(int resultCode, String response, int requestCode, Object data) {
        // Stays false when the body is not valid JSON, so a parse failure posts no event.
        boolean ok = false;
        try {
            JSONObject resObj = new JSONObject(response);
            ok = ResponseParser.hasNoCode(resObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (requestCode == 1) {
            if (ok) {
                EventBus.EventMessage message = new EventBus.EventMessage(6201);
                message.flag = true;
                EventBus.getInstance().post(message);
            }
        }
    }
}
