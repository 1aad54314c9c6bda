package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

/**
 * Sends user feedback to index.php. The reply's "response_data" is true when it was taken.
 */
public class FeedbackApi {

    /**
     * Kinds of feedback; code is the "type" value sent.
     */
    public enum FeedbackType {
        PRODUCT_SUGGEST(1),
        USED_DOUBT(2),
        PROGRAM_ERROR(3),
        ACCOMPANY_ERROR(4),
        PAY_EXCEPTION(5),
        ACCOMPANY(6);

        public final int code;

        FeedbackType(int code) {
            this.code = code;
        }
    }

    /**
     * Action "Feedback" with the type code and the text (plain text, or JSON for a song request).
     */
    public static void submit(FeedbackType type, String content, ApiClient.Callback callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "Feedback");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("type", type.code);
        params.put("content", content);
        params.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
        ApiClient.request(ApiConfig.indexUrl, "Feedback", ApiClient.HttpMethod.POST, params, callback, 0, null);
    }

    /**
     * Action "SongFeedback": a problem (1 to 5, the entries of the question menu) with the song
     * being recorded. No reply is expected.
     */
    public static void submitFeedback(int problem, int songId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SongFeedback");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("sid", songId);
        params.put("type", problem);
        ApiClient.request(ApiConfig.indexUrl, "SongFeedback", ApiClient.HttpMethod.POST, params, null, 0, null);
    }
}
