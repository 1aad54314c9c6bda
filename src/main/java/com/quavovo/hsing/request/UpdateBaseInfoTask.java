/*
 * Updates one field of the current user's basic profile on the server and, once the server
 * confirms, applies the same change to the locally held UserInfo. The caller supplies the request
 * parameter name in key, along with its value. field picks which UserInfo member is updated: 1
 * nick, 2 sex, 3 zone, 4 sign, and 5 birthday together with constellation. The response is handled
 * in a task given to ThreadPoolManager.executeShort. On success that task saves the user info and
 * posts an event with code 402, and it then posts the result event with code 401.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBaseInfoTask {

    private int field;
    private String key;
    private Object value;
    private Object extra;
    private EventBus.EventMessage result;

    public UpdateBaseInfoTask(int field, String key, Object value, Object extra) {
        this.field = field;
        this.key = key;
        this.value = value;
        this.extra = extra;
        result = new EventBus.EventMessage(401);
        result.success = false;
        // extra and arg2 both carry the field number; arg2 is set only after a successful update.
        result.extra = field;
    }

    public void updateBaseInfo() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("action", "UpdateBaseInfo");
        // uid and token are turned into strings by concatenation with an empty string, so a null
        // token is sent as the text null.
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", "" + HSingApplication.getInstance().getToken());
        // The server receives value.toString(), while the local update below uses value or extra
        // directly.
        params.put(key, value.toString());
        ApiClient.request(ApiConfig.indexUrl, "UpdateBaseInfo", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
            @Override
            public void onResult(final int statusCode, final String response, int requestCode, Object o) {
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
                                    result.data = value;
                                    UserInfo info = UserInfoManager.getInstance().getCurrentUser();
                                    switch (field) {
                                        case 1:
                                            info.nick = value.toString();
                                            result.arg2 = 1;
                                            break;
                                        case 2:
                                            // For field 2, value must be an Integer, since the
                                            // cast unboxes it: another type throws
                                            // ClassCastException and a null value throws
                                            // NullPointerException.
                                            info.sex = (int) value;
                                            result.arg2 = 2;
                                            break;
                                        case 3:
                                            // The zone stored locally comes from extra, not from
                                            // value, so the parameter sent and the zone saved can
                                            // differ.
                                            info.zone = (String) extra;
                                            result.arg2 = 3;
                                            break;
                                        case 4:
                                            info.sign = value.toString();
                                            result.arg2 = 4;
                                            break;
                                        case 5:
                                            info.birthday = (String) value;
                                            // constellation is recomputed from the new birthday,
                                            // so the two stay consistent after a birthday change.
                                            info.constellation = info.getConstellationByBirthday(info.birthday);
                                            result.arg2 = 5;
                                            break;
                                    }
                                    // A field outside 1 to 5 matches no case: success stays true,
                                    // arg2 stays unset, and the user info is saved unchanged.
                                    UserInfoManager.getInstance().saveUserInfo(info);
                                    EventBus.getInstance().post(new EventBus.EventMessage(402));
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
