/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): the web login screen.
 * The app uses only its confirm dialog listener; nothing starts the screen.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;

public class WebLoginActivity extends Activity {

    public interface OnDialogClickListener {
        void onClickOk();

        void onCancel();
    }
}
