package com.quavovo.hsing.activity;

import android.os.Bundle;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.CharmTopFragment;
import com.quavovo.hsing.utils.ToolbarHelper;

/**
 * K room charm ranks opened from the rank banners (extras extra_type "charm", "gift" or
 * "popular" and extra_select_tab, the period): CharmTopFragment as source 1, whose three pages
 * are the charm, gift and popularity lists.
 */
public class CharmActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charm);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.kroom_charm_rank, backListener);

        String type = getIntent().getStringExtra("extra_type");
        int period = getIntent().getIntExtra("extra_select_tab", 0);
        // CharmTopFragment reads page and period from one number: 0-3 the charm page with that
        // period, 4-6 the gift page, 7 and up the popularity page with period select - 7.
        int select;
        if ("gift".equals(type)) {
            select = 4 + Math.min(Math.max(period, 0), 2);
        } else if ("popular".equals(type)) {
            select = 7 + period;
        } else {
            select = Math.min(Math.max(period, 0), 3);
        }
        CharmTopFragment charmFragment = new CharmTopFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("charm_from", 1);
        bundle.putInt("select_tab", select);
        charmFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, charmFragment, "CharmTopFragment").commitAllowingStateLoss();
    }
}
