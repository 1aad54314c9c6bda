/*
 * Stand-in for the Facebook Share SDK: the Messenger share dialog. No Messenger service is
 * reachable from this build: canShow answers false and show() reports an error to the registered
 * callback.
 */
package com.facebook.share.widget;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class MessageDialog {

    private FacebookCallback<Sharer.Result> callback;

    public MessageDialog(Activity activity) {
    }

    public MessageDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return false;
    }

    public static void show(Fragment fragment, ShareContent content) {
        new MessageDialog(fragment).show(content);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        if (callback != null) {
            callback.onError(new FacebookException("Messenger sharing is not available"));
        }
    }
}
