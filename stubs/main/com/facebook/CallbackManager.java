/*
 * Stand-in for the Facebook SDK core: routes the activity results of the login and share screens to the
 * callbacks registered for their request codes. The host activity forwards onActivityResult here.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /** Returns true when a callback was registered for the request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
