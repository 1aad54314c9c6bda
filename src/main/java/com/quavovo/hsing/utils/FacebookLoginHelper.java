/*
 * Wraps the Facebook SDK login flow. It requests read permissions, and once a token is available
 * it fetches the user's Graph profile and hands id, name and token to one ProfileListener. The
 * constructor registers the login callback on the caller's CallbackManager, so the host must
 * forward activity results to that manager for login to complete. Login errors and profile errors
 * are only reported to analytics; the listener hears only about successful profile loads.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookLoginHelper {
    /**
     * Read permissions used by both login overloads; filled once in the constructor.
     */
    private ArrayList<String> permissions = new ArrayList();
    private ProfileListener listener;
    /**
     * Profile from the most recent Graph response; overwritten on each completion.
     */
    private JSONObject profileJson;
    private LoginManager loginManager;
    /**
     * Comma-joined list sent as the Graph "fields" parameter; the listener only receives id and
     * name from the result.
     */
    private static final String PROFILE_FIELDS = TextUtils.join(",", new String[]{"id", "name", "email", "timezone", "picture", "first_name", "gender", "age_range"});

    public FacebookLoginHelper(CallbackManager callbackManager) {
        permissions.add("public_profile");
        permissions.add("user_friends");
        permissions.add("email");
        // getLoginManager stores LoginManager's shared instance in the field, so the audience,
        // behaviour and callback set below apply to that shared instance.
        loginManager = getLoginManager();
        loginManager.setDefaultAudience(DefaultAudience.FRIENDS);
        loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                requestProfile(result.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancelled login still tries the currently stored token, so a user logged in
                // earlier can still reach the listener; with no stored token, requestProfile does
                // nothing.
                requestProfile(AccessToken.getCurrentAccessToken());
            }

            @Override
            public void onError(FacebookException e) {
                if (e != null) {
                    Analytics.reportTypedEvent("login_fail", "FB EX:" + e.getMessage() + "(0)");
                }
            }
        });
    }

    private void requestProfile(final AccessToken accessToken) {
        // A null token means no request is made and no callback fires.
        if (accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                            profileJson = jsonObject;
                            if (profileJson != null) {
                                String fbId = profileJson.optString("id");
                                String fbName = profileJson.optString("name");
                                String fbToken = accessToken.getToken();
                                if (listener != null) {
                                    listener.onProfileLoaded(fbId, fbName, fbToken);
                                }
                            } else {
                                // A null jsonObject means the Graph call failed; its error, if
                                // present, is logged together with its code.
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    int errorCode = error.getErrorCode();
                                    Analytics.reportTypedEvent("login_fail", "FB EX:" + error.getErrorMessage() + "(" + errorCode + ")");
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", PROFILE_FIELDS);
            request.setParameters(parameters);
            // Sent asynchronously; onCompleted runs later, when the SDK delivers the response.
            GraphRequest.executeBatchAsync(request);
        }
    }

    public void login(Activity activity) {
        loginManager.logInWithReadPermissions(activity, permissions);
    }

    public void login(Fragment fragment) {
        loginManager.logInWithReadPermissions(fragment, permissions);
    }

    public void setListener(ProfileListener listener) {
        // A null listener is ignored, so an existing listener cannot be cleared through this
        // method.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface ProfileListener {
        void onProfileLoaded(String fbId, String fbName, String fbToken);
    }

    /**
     * Lazily fetches and caches the shared LoginManager.
     */
    LoginManager getLoginManager() {
        if (loginManager == null) {
            loginManager = LoginManager.getInstance();
        }
        return loginManager;
    }
}
