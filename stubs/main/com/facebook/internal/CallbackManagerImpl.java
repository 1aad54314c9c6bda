/*
 * Stand-in for the Facebook SDK core: the CallbackManager that CallbackManager.Factory creates.
 */
package com.facebook.internal;

import android.content.Intent;
import android.util.SparseArray;

import com.facebook.CallbackManager;

public class CallbackManagerImpl implements CallbackManager {

    /** Request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xface;
    /** Request code of the share screen. */
    public static final int SHARE_REQUEST_CODE = 0xfacf;

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        return callback.onActivityResult(resultCode, data);
    }
}
