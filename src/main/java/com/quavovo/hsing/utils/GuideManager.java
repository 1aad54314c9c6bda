/*
 * Fetches guide figures from the server and broadcasts them as a GuideInfo on event 10109.
 * requestGuideInfo sends a POST with action guide.getinfo, tagged with message id 1 and with this
 * object as callback. onResult then parses the reply and, only on success, turns on three guide
 * preference flags before posting the event. Nothing is posted when requests are disabled or the
 * reply fails any check.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.http.ApiClient;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideManager implements ApiClient.Callback {

    public class GuideInfo {

        public String userCountText = "";
        public int guideRoomCount = 0;
        public int guideSongCount = 0;
    }

    /**
     * Starts false, so requestGuideInfo sends nothing until setEnabled(true) is called.
     */
    private boolean mEnabled;
    private static volatile GuideManager sInstance;

    public static GuideManager getInstance() {
        if (sInstance == null) {
            synchronized (GuideManager.class) {
                if (sInstance == null) {
                    sInstance = new GuideManager();
                }
            }
        }
        return sInstance;
    }

    private GuideManager() {
    }

    /**
     * Runs only after a reply passes every check, just before the event is posted.
     */
    private void setGuideDefaults(){
        AppPreferences.getInstance().putBoolean("key_guide_hot_music", true);
        AppPreferences.getInstance().putBoolean("key_guide_song_like", true);
        AppPreferences.getInstance().putBoolean("key_guide_song_flower", true);
    }

    public void setEnabled(boolean visible){
        mEnabled = visible;
    }

    /**
     * Returns false without a request when disabled, and true once the request is handed to
     * ApiClient; the result arrives later through onResult.
     */
    public boolean requestGuideInfo() {
        if (!this.mEnabled) {
            return false;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "guide.getinfo");
        ApiClient.request(ApiConfig.indexUrl, "guide.getinfo", ApiClient.HttpMethod.POST, params, this, 1,
                null);
        return true;
    }

    @Override
    public void onResult(int responseCode, String responseString, int messageid, Object extra) {
        // Only the reply tagged 1 by requestGuideInfo is handled; other message ids and non-200
        // codes are ignored.
        if (messageid != 1) {
            return;
        }
        if (responseCode == 200) {
            try {
                JSONObject responseJson = new JSONObject(responseString);
                ResponseParser.getResponseCode(responseJson);
                // Parsing goes on only when hasNoCode reports true, and then only if the data
                // object has ret equal to 1; a missing ret reads as 0 and stops here.
                if (!ResponseParser.hasNoCode(responseJson)) {
                    return;
                }
                JSONObject jsonObject = ResponseParser.getResponseData(responseJson);

                int ret = jsonObject.optInt("ret");
                if (ret != 1) {
                    return;
                }
                setGuideDefaults();
                GuideInfo info = new GuideInfo();

                long uidNums = jsonObject.optLong("uidNums");
                // For wekara and singnow the count is grouped by thousands, so 1234567 becomes
                // "1,234,567"; other apps get "1234567", and if formatting throws, the plain form
                // is used.
                if (!ApiConfig.appName.equals("wekara") && !ApiConfig.appName.equals("singnow")) {
                    info.userCountText = String.valueOf(uidNums);
                } else {
                    try {
                        DecimalFormat myFormatter = new DecimalFormat(",###,###");
                        String output = myFormatter.format(uidNums);
                        info.userCountText = output;
                    } catch (Exception e) {
                        e.printStackTrace();
                        info.userCountText = String.valueOf(uidNums);
                    }
                }
                // Missing guideRoom or guideSong fields read as 0 through optInt.
                info.guideRoomCount = jsonObject.optInt("guideRoom");
                info.guideSongCount = jsonObject.optInt("guideSong");

                EventBus.EventMessage message = new EventBus.EventMessage(10109);
                message.payloadH = info;
                EventBus.getInstance().post(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
