/*
 * Tracks which followed anchors are live at the moment. focusAnchor sends a POST for the current
 * user and passes this singleton as the ApiClient callback. onResult reads the "live" array from
 * the reply and replaces liveUids with the uids it holds. When an uid shows up that was not in the
 * previous list, it raises the focusing flag and calls the stored listener once. It then posts an
 * EventBus message with code -10, and the public static fields are the state that other code
 * reads.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所关注的主播中是否有正在直播中的
 * 单例模式，用ArrayList保存正在直播的关注主播uid
 */
public class LiveAnchorFocus implements ApiClient.Callback {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile LiveAnchorFocus mInstance = null;
    private OnFocusChangedListener mOnFocusChangedListener;

    /**
     * Built in the constructor, so it stays null until getInstance has run once. It holds the uids
     * from the last reply whose "live" array was not empty.
     */
    public static ArrayList<Integer> liveUids;
    public static boolean enabled = true;
    /**
     * Set to true by any reply that has a "live" key, even an empty array, and never set back to
     * false in this class.
     */
    public static boolean hasLive = false;
    /**
     * Keeps its previous value when a reply fails, has no "live" key or cannot be parsed, and that
     * old count is what gets posted.
     */
    public static int liveCount = 0;
    public static boolean focusing = false;

    private LiveAnchorFocus(){
        liveUids = new ArrayList<>();
    }

    public static LiveAnchorFocus getInstance(){
        if(mInstance == null){
            synchronized (LiveAnchorFocus.class){
                if(mInstance == null){
                    mInstance = new LiveAnchorFocus();
                }
            }
        }
        return mInstance;
    }

    public void focusAnchor(OnFocusChangedListener listener) {
        // Replaces any earlier listener. The reply notifies whichever listener is stored when
        // onResult runs, so calling clearListener before then means nobody is notified.
        mOnFocusChangedListener = listener;
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "KTV.focusAnchor2");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "KTV.focusAnchor2", ApiClient.HttpMethod.POST, params, this, 0, null);
    }

    public void clearListener(){
        mOnFocusChangedListener = null;
    }

    @Override
    public void onResult(int status, String message, int requestCode, Object object) {
        // The message is posted on every call, including non-200 statuses and JSON errors. Its
        // extra is true only when the reply listed at least one live uid and enabled is set.
        EventBus.EventMessage msg = new EventBus.EventMessage(-10);
        boolean live = false;
        if(status == 200){
            try{
                JSONObject json = new JSONObject(message);
                if(ResponseParser.hasNoCode(json)) {
                    JSONObject jsonData = ResponseParser.getResponseData(json);
                    if (jsonData.has("live")) {
                        JSONArray liveArray = jsonData.getJSONArray("live");
                        liveCount = liveArray.length();
                        hasLive = true;
                        if (liveCount > 0) {
                            ArrayList<Integer> uids = new ArrayList<>();
                            if (enabled && hasLive) {
                                live = true;
                            }
                            for (int k = 0; k < liveCount; k++) {
                                JSONObject jsonLive = liveArray.getJSONObject(k);
                                int uid = jsonLive.getInt("uid");
                                uids.add(uid);
                                // Example: previous list [5], reply [5, 7], focusing false. Uid 5
                                // is already known; uid 7 is new, so setFocusing(true) calls the
                                // listener, and later iterations skip this because focusing is now
                                // true.
                                if(!focusing && !liveUids.contains(uid)){
                                    setFocusing(mOnFocusChangedListener, true);
                                }
                            }
                            // An empty "live" array skips this whole block, so liveUids keeps the
                            // older uids.
                            liveUids.clear();
                            liveUids.addAll(uids);
                            uids.clear();
                        }

                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        msg.payload = liveCount;
        msg.extra = live;
        EventBus.getInstance().post(msg);
    }

    public interface OnFocusChangedListener {
        void onFocusChanged();
    }

    /**
     * Static so that other code can lower the flag. The listener fires only when the value
     * actually changes, and with a null listener the flag still changes silently.
     */
    public static void setFocusing(OnFocusChangedListener listener, boolean focusing) {
        if (LiveAnchorFocus.focusing == focusing) {
            return;
        }

        LiveAnchorFocus.focusing = focusing;
        if (listener != null) {
            listener.onFocusChanged();
        }
    }
}
