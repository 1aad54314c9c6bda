/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): checks a phone number
 * before registration. It asks no server: the number is accepted (code 0) when it has 6 to 15
 * digits and a country code is given, and refused (code -1) otherwise.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePhoneNumberAsyncTask
        extends AsyncTask<ValidatePhoneNumberAsyncTask.Request, Void, ValidatePhoneNumberAsyncTask.Response> {

    public static class Request {
        public String phone;
        public String contryCode;
        public boolean isForgotPwd;
    }

    public static class Response {
        public int code;
        public String message;
        /** The answer as JSON text. */
        public String raw;
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    public ValidatePhoneNumberAsyncTask(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Response doInBackground(Request... requests) {
        Request request = requests != null && requests.length > 0 ? requests[0] : null;
        Response response = new Response();
        String digits = request == null || request.phone == null ? "" : request.phone.replaceAll("\\D", "");
        String country = request == null || request.contryCode == null ? "" : request.contryCode.replaceAll("\\D", "");
        if (digits.length() >= 6 && digits.length() <= 15 && country.length() > 0) {
            response.code = 0;
            response.message = "";
        } else {
            response.code = -1;
            response.message = country.length() == 0 ? "Please select a country" : "Invalid phone number";
        }
        JSONObject raw = new JSONObject();
        try {
            raw.put("error", response.code);
            raw.put("message", response.message);
        } catch (JSONException e) {
            // put with a string key and a plain value does not throw
        }
        response.raw = raw.toString();
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
