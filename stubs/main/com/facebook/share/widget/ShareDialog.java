/*
 * Stand-in for the Facebook Share SDK: the Facebook share dialog. show() opens the stand-in share
 * screen (com.facebook.FacebookActivity with EXTRA_SHARE) for a result; the user posts (the
 * callback's onSuccess) or cancels (onCancel). The host activity forwards
 * onActivityResult to the CallbackManager the callback was registered with.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            callback.onSuccess(new Sharer.Result());
                        } else {
                            callback.onCancel();
                        }
                        return true;
                    }
                });
    }

    public void show(ShareContent content) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_SHARE, true), CallbackManagerImpl.SHARE_REQUEST_CODE);
    }
}
