/*
 * Opens the wallet through ActivityNavigator as soon as it is created, then finishes immediately.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.quavovo.hsing.utils.ActivityNavigator;

public class StartWalletActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.openWallet(this);
        finish();
    }
}
