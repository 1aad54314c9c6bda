/*
 * Shows two reward-ranking pages in a ViewPager with a matching two-tab strip, both built in
 * initView from the "extra_type" and "extra_index" intent values. The tab labels depend on type: 1
 * selects the room charm and gift lists, and any other value selects the work lists. Each page is
 * a RankRewardHistoryFragment given the same type and its own index, 0 or 1. Tab clicks move the
 * pager and page changes move the tab, so the two stay in step.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.fragment.RankRewardHistoryFragment;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;

public class RankRewardHistoryActivity extends BasicActivity implements SpaceTabLayout2.OnTabClickListener,
        ViewPager.OnPageChangeListener {


    private SpaceTabLayout2 tabLayout;
    private ViewPager viewPager;
    private int type;
    private int index;
    private ArrayWheelAdapter tabAdapter;

    private void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        if (type == 1) {
            tabAdapter = new ArrayWheelAdapter(new String[]{HSingApplication.getResString(R.string.kroom_charm_rank),
                    HSingApplication.getResString(R.string.kroom_gift_list)}, R.dimen.line_172px);
            // In type 1 an index of 2 is mapped to 1, so it opens the second of the two pages.
            if (index == 2) {
                index = 1;
            }
        } else {
            tabAdapter = new ArrayWheelAdapter(new String[]{HSingApplication.getResString(R.string.work_charm_list),
                    HSingApplication.getResString(R.string.work_send_gift_list)}, R.dimen.line_172px);
        }
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);
        ArrayList<Fragment> fragments = new ArrayList<>();

        RankRewardHistoryFragment rankContainerFragment0 = new RankRewardHistoryFragment();
        Bundle bundle0 = new Bundle();
        bundle0.putInt("type", type);
        bundle0.putInt("index", 0);
        rankContainerFragment0.setArguments(bundle0);
        fragments.add(rankContainerFragment0);

        RankRewardHistoryFragment rankContainerFragment1 = new RankRewardHistoryFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", type);
        bundle1.putInt("index", 1);
        rankContainerFragment1.setArguments(bundle1);
        fragments.add(rankContainerFragment1);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit equal to the page count keeps both fragments alive while the user swipes between
        // them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(index);

        tabLayout.setCurrentItem(index);
    }

    @Override
    public void onTabSelected(int i) {
        viewPager.setCurrentItem(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_reward);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.last_reward_list, backListener);
        // Both extras are read before initView, which uses them. type defaults to 1 and index to
        // 0.
        type = getIntent().getIntExtra("extra_type", 1);
        index = getIntent().getIntExtra("extra_index", 0);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentItem(position);

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
}
