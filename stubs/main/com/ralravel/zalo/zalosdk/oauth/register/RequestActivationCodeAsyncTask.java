/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): asks for the
 * activation of a phone number. It asks no server and sends no SMS: a number with digits and a
 * country code is activated at once (code 0) with a token generated on the device; otherwise the
 * answer is code -1.
 */
package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class RequestActivationCodeAsyncTask
        extends AsyncTask<RequestActivationCodeAsyncTask.Request, Void, RequestActivationCodeAsyncTask.Response> {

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
        public String token;
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    public RequestActivationCodeAsyncTask(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Response doInBackground(Request... requests) {
        Request request = requests != null && requests.length > 0 ? requests[0] : null;
        Response response = new Response();
        String digits = request == null || request.phone == null ? "" : request.phone.replaceAll("\\D", "");
        String country = request == null || request.contryCode == null ? "" : request.contryCode.replaceAll("\\D", "");
        if (digits.length() > 0 && country.length() > 0) {
            byte[] nonce = new byte[16];
            new SecureRandom().nextBytes(nonce);
            StringBuilder token = new StringBuilder();
            for (byte b : nonce) {
                token.append(String.format("%02x", b));
            }
            response.code = 0;
            response.message = "";
            response.token = token.toString();
        } else {
            response.code = -1;
            response.message = "Invalid phone number";
        }
        JSONObject raw = new JSONObject();
        try {
            raw.put("error", response.code);
            raw.put("message", response.message);
            if (response.token != null) {
                raw.put("token", response.token);
            }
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
