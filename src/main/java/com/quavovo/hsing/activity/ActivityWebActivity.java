/*
 * Web screen for one event banner that uses SharePanelFragment as its web fragment. After the base
 * setup it stores the banner from the intent in that fragment's arguments and reports the click
 * with the banner id.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.SharePanelFragment;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ToolbarHelper;

public class ActivityWebActivity extends BaseWebViewActivity {
    @Override
    protected void addWebFragment() {
        webFragment = new SharePanelFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_layout, webFragment, "WebFragment");
        // commitAllowingStateLoss lets the add go through even after the state has been saved; the
        // cost is that the transaction may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void updateTitle(String url) {
        ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, url,
                getResources().getDrawable(R.drawable.selector_ab_back_btn_web),
                this.backListener, R.style.BlackTitleStyle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded explicitly so the fragment also sees results delivered to this activity.
        webFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setBackgroundColor(Color.WHITE);
        Intent intent = getIntent();
        if (intent != null) {
            Banner banner = (Banner) intent.getSerializableExtra("extra_object");
            // Relies on super.onCreate having created webFragment with an arguments bundle; the
            // banner is put into that same bundle under "banner".
            Bundle bundle = webFragment.getArguments();
            bundle.putSerializable("banner", banner);
            Analytics.reportActivityClick(banner.mId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
