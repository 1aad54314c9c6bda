/*
 * Stand-in for the Facebook SDK core: Graph API requests, answered on the device (no network), on
 * the main thread. "me" answers id and name of the person a token was issued to by the stand-in
 * login screen (com.facebook.internal.LocalIdentity); any other token gets error 190, and any other
 * path an error: no Graph service is reachable from this build.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.internal.LocalIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    /** Error code the stand-in reports: the Graph service could not be reached. */
    public static final int ERROR_SERVICE_UNAVAILABLE = -1;
    /** Graph's error code for an access token that is not valid. */
    public static final int ERROR_INVALID_TOKEN = 190;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    /** The stand-in answers id and name whatever fields are asked for. */
    public void setParameters(Bundle parameters) {
    }

    public static void executeBatchAsync(GraphRequest... requests) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : requests) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    request.complete();
                }
            });
        }
    }

    private void complete() {
        if (callback == null) {
            return;
        }
        if (accessToken != null && "me".equals(graphPath)) {
            String name = LocalIdentity.issuedName(accessToken.getToken());
            if (name == null) {
                FacebookRequestError error = new FacebookRequestError(ERROR_INVALID_TOKEN, "Invalid OAuth access token.");
                callback.onCompleted(null, new GraphResponse(error));
                return;
            }
            try {
                JSONObject me = new JSONObject();
                me.put("id", LocalIdentity.idFor(name));
                me.put("name", name);
                callback.onCompleted(me, new GraphResponse(null));
                return;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        String message = accessToken == null
                ? "An access token is required to request /" + graphPath
                : "The Graph service is not reachable for /" + graphPath;
        FacebookRequestError error = new FacebookRequestError(ERROR_SERVICE_UNAVAILABLE, message);
        callback.onCompleted(null, new GraphResponse(error));
    }
}
