/*
 * Calls the server's daily sign-in actions. One call fetches today's status and builds the day
 * cells shown by the sign-in dialog; the other performs the sign-in and parses its reward. Both
 * send uid and token to the same index URL with different actions, and they reply only through
 * EventBus messages (10108 for status, 10107 for sign-in) posted from the response callback. The
 * singleton keeps no state of its own.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.SignInDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    public static volatile SignInManager instance;

    private SignInManager() {
    }

    public static SignInManager getInstance() {
        if (instance == null) {
            synchronized (SignInManager.class) {
                if (instance == null) {
                    instance = new SignInManager();
                }
            }
        }
        return instance;
    }

    /**
     * needBalance is passed straight to ApiClient.request. Nothing is posted for a non-200
     * response, a non-empty error, missing response data or a JSON failure.
     */
    public void requestSignInStatus(boolean needBalance) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "HasSignIn");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.indexUrl, "HasSignIn", ApiClient.HttpMethod.GET, params, new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String response, int type, Object extras) {
                if (responseCode == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String error = ResponseParser.getResponseError(jsonObject);
                        if (error.equals("")) {
                            JSONObject jsondata = ResponseParser.getResponseData(jsonObject);
                            EventBus.EventMessage eventMessage = new EventBus.EventMessage(10108);
                            if (jsondata != null) {
                                eventMessage.success = true;
                                eventMessage.extra = extras;
                                int hasSign = jsondata.getInt("hasSign");
                                // data is true only when hasSign is 0; any other value gives
                                // false.
                                if (hasSign == 0) {
                                    eventMessage.data = true;
                                } else {
                                    eventMessage.data = false;
                                }
                                int process = jsondata.optInt("process");
                                int left = jsondata.optInt("left");
                                // When hasSign is 0, left is reported one lower: 3 from the server
                                // becomes 2.
                                if (hasSign == 0) {
                                    left -= 1;
                                }
                                double ratio = jsondata.optDouble("ratio");
                                int isVip = jsondata.optInt("isVip");
                                int vipLevel = jsondata.optInt("vipLevel");
                                String car_award = jsondata.optString("car_award");
                                JSONArray plainAward = jsondata.optJSONArray("plain_award");
                                ArrayList<SignInDialog.SignInDay> signInDays = new ArrayList<>();
                                if (plainAward != null) {
                                    // signedDays is the position within a five-day cycle, so
                                    // process 7 gives 2 filled cells. When hasSign is 1 and
                                    // process is a non-zero multiple of five, such as 10, all five
                                    // cells are shown filled instead of none.
                                    int signedDays = process % 5;
                                    if (hasSign == 1 && process != 0 && signedDays == 0) {
                                        signedDays = 5;
                                    }
                                    // One entry more than the award list; the last one has no beans
                                    for (int i = 0; i < plainAward.length() + 1; i++) {
                                        int beans = 0;
                                        // The extra last cell has no award index, so it keeps 0
                                        // beans.
                                        if (i != plainAward.length()) {
                                            beans = plainAward.optInt(i);
                                        }
                                        SignInDialog.SignInDay signInDay = new SignInDialog.SignInDay();
                                        signInDay.beans = beans;
                                        signInDay.day = i + 1;
                                        // Cells before signedDays are marked signed: with
                                        // signedDays 2, days 1 and 2 are signed.
                                        signInDay.signed = (i < signedDays);
                                        // With hasSign 0, the cell just after the signed ones is
                                        // selected (day 3 when signedDays is 2); with any other
                                        // value, selected is not assigned here.
                                        if (hasSign == 0) {
                                            signInDay.selected = (i == signedDays);
                                        }
                                        signInDays.add(signInDay);
                                    }
                                }

                                // Summary values travel in payloadN as a Bundle and the day list
                                // in payloadI; the list is empty when plain_award is missing.
                                Bundle bundle = new Bundle();
                                bundle.putInt("left", left);
                                bundle.putInt("process", process);
                                bundle.putInt("isVip", isVip);
                                bundle.putDouble("ratio", ratio);
                                bundle.putInt("vipLevel", vipLevel);
                                bundle.putString("carImg", car_award);
                                eventMessage.payloadI = signInDays;
                                eventMessage.payloadN = bundle;
                                EventBus.getInstance().post(eventMessage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, needBalance);
    }

    /**
     * Posts 10107 for every 200 response that parses. success stays false unless the status has no
     * code or the code is 10007.
     */
    public void signIn() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "SignIn");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.indexUrl, "SignIn", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String response, int type, Object extras) {
                if (responseCode == 200) {
                    try {
                        EventBus.EventMessage eventMessage = new EventBus.EventMessage(10107);
                        JSONObject jsonObject = new JSONObject(response);
                        // A status without a code counts as success and its data becomes a
                        // SignInReward; missing data yields a reward with 0 beans and no box.
                        if (ResponseParser.hasNoCode(jsonObject)) {
                            eventMessage.success = true;
                            eventMessage.data = SignInReward.parse(ResponseParser.getResponseData(jsonObject));
                        } else if (ResponseParser.getResponseCode(jsonObject) == 10007) {
                            eventMessage.success = true;
                            ToastUtils.showText(HSingApplication.getInstance(), ResponseParser.getResponseError(jsonObject));
                        }
                        EventBus.getInstance().post(eventMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, null);
    }

    /**
     * Reward for a sign-in: a bean count and an optional box, which stays null when the response
     * has none.
     */
    public static class SignInReward {
        public int beans;
        public RewardBox box;

        public static SignInReward parse(JSONObject jsonObject) {
            SignInReward signInReward = new SignInReward();
            if (jsonObject == null) {
                return signInReward;
            }
            int process = jsonObject.optInt("process");
            signInReward.beans = jsonObject.optInt("beans");
            JSONObject jsonBox = jsonObject.optJSONObject("box");
            if (jsonBox != null) {
                RewardBox rewardBox = new RewardBox();
                String name = jsonBox.optString("name");
                rewardBox.type = jsonBox.optString("type");
                jsonBox.optInt("num");
                rewardBox.displayName = jsonBox.optString("dis_name");
                rewardBox.imageUrl = jsonBox.optString("img");
                signInReward.box = rewardBox;
            }
            return signInReward;
        }

        /**
         * Box fields copied with optString, so absent keys give empty text rather than null.
         */
        public static class RewardBox {
            public String type;
            public String displayName;
            public String imageUrl;
        }
    }
}
