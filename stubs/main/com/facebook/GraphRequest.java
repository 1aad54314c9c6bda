/*
 * Stand-in for the Facebook SDK core: Graph API requests. No Graph service is reachable from this
 * build, so every request completes, on the main thread, with an error and no JSON; it never
 * invents a profile.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    /** Error code the stand-in reports: the Graph service could not be reached. */
    public static final int ERROR_SERVICE_UNAVAILABLE = -1;

    public interface GraphJSONObjectCallback {
        void onCompleted(org.json.JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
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
        String message = accessToken == null
                ? "An access token is required to request /" + graphPath
                : "The Graph service is not reachable for /" + graphPath;
        FacebookRequestError error = new FacebookRequestError(ERROR_SERVICE_UNAVAILABLE, message);
        callback.onCompleted(null, new GraphResponse(null, error));
    }
}
