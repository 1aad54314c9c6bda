/*
 * Sets or clears a song's stick flag on the server and reorders a local song list to match.
 * setStickSong and deleteStickSong send GET requests through ApiClient, with this singleton as
 * callback, the request type and the song item as extra. onResult turns the reply into an EventBus
 * message (10105 for set, 10106 for delete) carrying that item. reorderStick keeps stuck items at
 * the front and places the rest by SongId.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickSongManager implements ApiClient.Callback {
    private final static int SET_STICK_SONG = 1;
    private final static int DEL_STICK_SONG = 2;
    /**
     * volatile lets the double-checked locking in getInstance hand out only a fully built
     * instance.
     */
    private static volatile StickSongManager InstanceObject = null;

    private StickSongManager() {}

    public static StickSongManager getInstance() {
        if (InstanceObject == null) {
            synchronized (StickSongManager.class) {
                if (InstanceObject == null) {
                    InstanceObject = new StickSongManager();
                }
            }
        }
        return InstanceObject;
    }

    public void deleteStickSong(SongFriendsCircleItem songItem) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "deleteStickSong");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songItem.mSong.SongId);

        ApiClient.request(ApiConfig.indexUrl, "deleteStickSong",
                ApiClient.HttpMethod.GET, params,
                this, DEL_STICK_SONG, songItem);
    }

    @Override
    public void onResult(int code, String data, int requestType, Object extra) {
        // Replies to any other request type are dropped without an event.
        EventBus.EventMessage msg = null;
        switch (requestType) {
            case SET_STICK_SONG:
                msg = new EventBus.EventMessage(10105);
                break;
            case DEL_STICK_SONG:
                msg = new EventBus.EventMessage(10106);
                break;
        }
        if (msg == null)
            return;
        if (code == 200) {
            try {
                JSONObject jObj = new JSONObject(data);
                // HTTP 200 counts as success only when the body has no error code. extra is the
                // response array length when present.
                if (ResponseParser.hasNoCode(jObj)) {
                    msg.success = true;
                    JSONArray response = ResponseParser.getResponseArray(jObj);
                    if (response != null) {
                        msg.extra = response.length();
                    }
                } else {
                    msg.resultCode = ResponseParser.getResponseCode(jObj);
                    msg.errorMessage = ResponseParser.getResponseError(jObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                msg.errorMessage = e.getMessage();
            }
        } else {
            // A non-200 code is reported as a network failure without reading the body; in every
            // case data carries the song item passed with the request.
            msg.netInvalid = true;
        }
        msg.data = extra;
        EventBus.getInstance().post(msg);
    }

    public void setStickSong(SongFriendsCircleItem songItem) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "setStickSong");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songItem.mSong.SongId);

        ApiClient.request(ApiConfig.indexUrl, "setStickSong",
                ApiClient.HttpMethod.GET, params,
                this, SET_STICK_SONG, songItem);
    }

    /**
     * A newly stuck item goes first, and at most two stay stuck: sticking a third unsticks the one
     * pushed to index 2. An unstuck item is reinserted before the first unstuck item with a
     * smaller SongId. E.g. unsticking B (id 40) from [A*, B*, C 50, D 30] gives [A*, C 50, B 40, D
     * 30].
     */
    public void reorderStick(SongFriendsCircleItem songItem, ArrayList<SongFriendsCircleItem> data, boolean isDelete) {
        if (songItem.isStick()) {
            data.remove(songItem);
            data.add(0, songItem);
            // a stuck item pushed to the third place loses its stick and is moved back
            SongFriendsCircleItem tmpItem = null;
            if (data.size() > 2)
                tmpItem = data.get(2);
            if (tmpItem == null || !tmpItem.isStick())
                return;
            songItem = tmpItem;
        }
        int stickIndex = 0;
        data.remove(songItem);
        songItem.mStick = 0;
        boolean findSong = false;
        for (; stickIndex < data.size(); stickIndex++) {
            SongFriendsCircleItem tmpItem = data.get(stickIndex);
            if (!tmpItem.isStick() && tmpItem.mSong.SongId < songItem.mSong.SongId) {
                findSong = true;
                break;
            }
        }
        // With no smaller SongId the item would go last; when isDelete is set it stays out of the
        // list instead.
        if (!findSong && isDelete)
            return;
        data.add(stickIndex, songItem);
    }
}
