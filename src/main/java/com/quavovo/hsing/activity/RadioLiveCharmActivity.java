/*
 * Hosts CharmFragment as the FM radio live charm ranking screen and adds a question menu item that
 * opens a help web page at ApiConfig.charmListUrl.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.CharmFragment;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * FM电台直播 魅力榜页面
 */

public class RadioLiveCharmActivity extends BasicActivity {

    private CharmFragment charmFragment;

    /**
     * Adds CharmFragment under tag mCharmFragment unless the fragment manager already holds one,
     * as after recreation, so it is never added twice. Its arguments carry charm_from 4, the
     * select_tab extra (0 when absent or without an intent) and extra_first_tap 0.
     */
    private void registerLogoutReceiver() {
        FragmentManager manager = getSupportFragmentManager();
        charmFragment = (CharmFragment) manager.findFragmentByTag("mCharmFragment");
        if (charmFragment != null) {
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        charmFragment = new CharmFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("charm_from", 4);
        Intent intent = getIntent();
        if (intent != null) {
            int selectTab = intent.getIntExtra("select_tab",0);
            bundle.putInt("select_tab", selectTab);
        }
        bundle.putInt("extra_first_tap",0);
        charmFragment.setArguments(bundle);
        ft.add(R.id.frame_layout, charmFragment,"mCharmFragment");
        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // cost of the change being lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charm);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.radio_live_charm_rank, backListener);
        registerLogoutReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question,menu);
        menu.findItem(R.id.menu_question).setTitle(ResourceManager.getInstance().getString(R.string.question));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The question item opens the help page; the call still falls through to super afterwards.
        if (id == R.id.menu_question) {
            Intent intent=new Intent(RadioLiveCharmActivity.this, BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", ApiConfig.charmListUrl);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
