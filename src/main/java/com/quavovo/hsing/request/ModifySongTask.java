/*
 * Changes one property of a song on the server and mirrors the change in the given item and in
 * SongCache. field selects the property: 1 sends value as the new description, and 2 sends privacy
 * 0 whatever value holds. The result event uses code 220 or 222 and carries field in arg. On a
 * confirmed change the item is updated, a second event with code 221 or 223 is posted, and the
 * item is saved. The result event is then posted with value in obj.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongCache;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifySongTask {

    private int field;
    private Object value;
    private Object item;
    private EventBus.EventMessage result;

    public ModifySongTask(int field, Object value, Object item) {
        this.field = field;
        this.value = value;
        this.item= item;
        switch (field) {
            case 1:
                result = new EventBus.EventMessage(220);
                break;
            case 2:
                result = new EventBus.EventMessage(222);
                break;
        }
        result.success = false;
        result.arg = field;
    }

    public void modifySong() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "ModifySong");
        // item must be a SongFriendsCircleItem; otherwise this cast throws ClassCastException
        // before any request is sent.
        params.put("sid", ((SongFriendsCircleItem)item).mSong.getSongId());
        switch (field) {
            case 1:
                params.put("desc", value.toString());
                break;
            case 2:
                params.put("privacy", 0);
                break;
        }
        ApiClient.request(ApiConfig.indexUrl, "ModifySong", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
            @Override
            public void onResult(final int statusCode, final String response, int requestCode, Object o) {
                // The response is handled in a task given to ThreadPoolManager.executeShort. The
                // result event is posted at its end for a success, a false response_data, a parse
                // error and a non-200 status alike.
                ThreadPoolManager.getInstance().executeShort(new Runnable() {
                    @Override
                    public void run() {
                        if (statusCode == 200) {
                            result.success = false;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                boolean status = jsonObject.getBoolean("response_data");
                                if (status) {
                                    result.success = true;
                                    result.obj = value;
                                    SongFriendsCircleItem songFriendsCircleItem = (SongFriendsCircleItem) item;
                                    // For field 1, value must be a String, because the success
                                    // path casts it even though only its toString was sent. Field
                                    // 2 sets mPrivacy to 0 to match the request.
                                    switch (field) {
                                        case 1:
                                            songFriendsCircleItem.mDesc = (String) value;
                                            EventBus.getInstance().post(new EventBus.EventMessage(221));
                                            break;
                                        case 2:
                                            songFriendsCircleItem.mPrivacy = 0;
                                            // The field-specific event is posted before
                                            // SongCache.saveSong and before the result event.
                                            EventBus.getInstance().post(new EventBus.EventMessage(223));
                                            break;
                                    }
                                    SongCache.getInstance().saveSong(songFriendsCircleItem);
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
