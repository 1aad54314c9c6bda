/*
 * Deletes one of the user's songs on the server and reports the outcome as an event that carries
 * the song id. The constructor picks the event code from type: 201 for types 0 and 1, and 211 for
 * type 2. deleteSong then sends the request. The response is handled in a task given to
 * ThreadPoolManager.executeShort; when the server confirms, that task lowers the stored song count
 * and removes the song from the local works store before posting the event.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteSongTask {

    private EventBus.EventMessage result;
    private int songId;
    private int type;

    public DeleteSongTask(int songId, int type) {
        this.songId = songId;
        this.type = type;
        // type only selects the event code; it is not sent to the server.
        if (0 == type || 1 == type) {
            result = new EventBus.EventMessage(201);
        } else if (2 == type) {
            result = new EventBus.EventMessage(211);
        }
        // obj carries the song id so listeners can tell which song the result belongs to.
        result.obj = songId;
    }

    public void deleteSong() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "DeleteSong");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        ApiClient.request(
                ApiConfig.indexUrl,
                "DeleteSong",
                ApiClient.HttpMethod.POST,
                params,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(final int statusCode, final String response, int requestCode, Object o) {
                        // Handling moves into a short pool task that does the JSON parsing, the
                        // preference write and the store delete. The event is posted at its end
                        // for a success, a false response_data, a parse error and a non-200 status
                        // alike.
                        ThreadPoolManager.getInstance().executeShort(new Runnable() {
                            @Override
                            public void run() {
                                if (statusCode == 200) {
                                    // success is cleared before parsing, so a response_data of
                                    // false or a parse error is reported as failure.
                                    result.success = false;
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean status = jsonObject.getBoolean("response_data");
                                        if (status) {
                                            result.success = true;
                                            int musicCount = AppPreferences.getInstance().getMusicAmount();
                                            musicCount--;
                                            // The count is clamped at zero: a stored 0 becomes -1
                                            // after the decrement and is written back as 0, while
                                            // a stored 5 is written as 4.
                                            if (musicCount < 0) {
                                                AppPreferences.getInstance().setMusicAmount(0);
                                            } else {
                                                AppPreferences.getInstance().setMusicAmount(musicCount);
                                            }
                                            // 在作品库中删除歌曲记录
                                            SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).deleteWork(songId);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        result.parseError = true;
                                    }
                                } else {
                                    result.netInvalid = true;
                                }
                                EventBus.getInstance().post(result);
                            }
                        });
                    }
                }, 0, null);
    }
}
