/*
 * Hosts a WebFragment in frame_layout and passes it all the intent extras as arguments. The
 * toolbar title comes from the "actionbar_title" extra at start and from event 6401, whose data
 * must be a String. Activity results are forwarded to the fragment.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.WebFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

public class BaseWebViewActivity extends BasicActivity implements EventBus.EventSubscriber {
    protected WebFragment webFragment;

    @Override
    public void handleBackClick() {
        finish();
    }

    protected void addWebFragment() {
        webFragment = new WebFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_layout, webFragment, "WebFragment");
        // Allows the commit even after state is saved, at the cost of losing the transaction if
        // the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onEvent(EventBus.EventMessage ev) {
        if (ev.code == 6401) {
            updateTitle((String) ev.data);
        }
    }

    protected void updateTitle(String title) {
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, title, backListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on webFragment already existing, which onCreate ensures by calling
        // addWebFragment.
        webFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_webview);
        hideToolbarLine();
        EventBus.getInstance().register(this, new int[]{6401});

        Intent intent = getIntent();
        String title = intent.getStringExtra("actionbar_title");
        if (!TextUtils.isEmpty(title)) {
            updateTitle(title);
        }
        addWebFragment();
        // The commit is asynchronous, so the arguments are set before the fragment attaches.
        webFragment.setArguments(intent.getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
