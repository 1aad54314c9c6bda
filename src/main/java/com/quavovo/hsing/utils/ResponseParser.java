/*
 * Reads the standard response envelope, a response_status object holding code and error plus a
 * response_data payload, and returns fallback values instead of throwing when parts are missing or
 * of the wrong type.
 */
package com.quavovo.hsing.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Returns -1 when response_status is absent or unreadable, 0 when it has no code, and
     * otherwise the code; a non-integer code also gives -1.
     */
    public static int getResponseCode(JSONObject object) {
        try {
            if (object.has("response_status")) {
                JSONObject responseStatus = object.getJSONObject("response_status");
                if (responseStatus.has("code"))
                    return responseStatus.getInt("code");
                else
                    return 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Null when response_data is absent or is not an object.
     */
    public static JSONObject getResponseData(JSONObject object) {
        try {
            if (object.has("response_data"))
                return object.getJSONObject("response_data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null when response_data is absent or is not an array.
     */
    public static JSONArray getResponseArray(JSONObject object) {
        try {
            if (object.has("response_data"))
                return object.getJSONArray("response_data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Absent, unreadable and false all give false; this method catches any Exception, not only
     * JSONException.
     */
    public static boolean getResponseBoolean(JSONObject object) {
        try {
            if (object.has("response_data"))
                return object.getBoolean("response_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when the status object or its error field is missing or unreadable.
     */
    public static String getResponseError(JSONObject object) {
        try {
            if (object.has("response_status")) {
                JSONObject responseStatus = object.getJSONObject("response_status");
                if (responseStatus.has("error"))
                    return responseStatus.getString("error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when response_status exists but has no code; a missing status gives false.
     */
    public static boolean hasNoCode(JSONObject object) {
        try {
            if (object.has("response_status")) {
                JSONObject responseStatus = object.getJSONObject("response_status");
                if (!responseStatus.has("code"))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
