/*
 * Shows one of a clan's billboards. The tab type picks the toolbar title, and then the tab type
 * and the clan from the intent are handed on unchanged to ClanBillboardTotalFragment as its
 * arguments.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.ClanBillboardTotalFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * A clan's full billboard (extras extra_clan and extra_tab_type: 0 fans, 1 contribution,
 * 2 popularity), shown by ClanBillboardTotalFragment with its week and month pages.
 */
public class ClanBillboardActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        int tabType = getIntent().getIntExtra("extra_tab_type", 0);
        int title;
        // Any value other than 1 or 2, including a missing extra (which defaults to 0), gets the
        // fans title.
        if (tabType == 1) {
            title = R.string.clan_billboard_contribution_rank;
        } else if (tabType == 2) {
            title = R.string.clan_billboard_popularity_rank;
        } else {
            title = R.string.clan_billboard_fans_rank;
        }
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, title, backListener);

        ClanBillboardTotalFragment fragment = new ClanBillboardTotalFragment();
        Bundle args = new Bundle();
        args.putInt("extra_tab_type", tabType);
        // The clan is passed through as given, so a missing extra reaches the fragment as null.
        args.putSerializable("extra_clan", getIntent().getSerializableExtra("extra_clan"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, fragment, "ClanBillboardTotalFragment").commitAllowingStateLoss();
    }
}
