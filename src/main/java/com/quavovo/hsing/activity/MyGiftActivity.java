/*
 * Shows the gifts a user received on three pages, for works, kroom and kroom radio, each a
 * MyGiftFragment in a ViewPager under a matching tab strip. onCreate registers with the
 * GiftRankManager singleton, builds the tabs and pages, reads the target uid, then calls
 * isActivityAlive to show a loading dialog and request the gift ranks. onRankLoaded drops results
 * for other uids and gives each fragment its list in tab order. Tab clicks and page swipes each
 * update the other, so tab strip and pager stay in step.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.fragment.MyGiftFragment;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.GiftRankManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class MyGiftActivity extends BasicActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, GiftRankManager.GiftRankListener, SpaceTabLayout2.OnTabClickListener {

    private SpaceTabLayout2 tabLayout;
    private ArrayWheelAdapter tabAdapter;
    private ViewPager viewPager;
    private LoadingDialog loadingDialog;
    private MyGiftFragment workGiftFragment;
    private MyGiftFragment kroomGiftFragment;
    private MyGiftFragment radioGiftFragment;

    /**
     * Whose gifts are shown: the "request_gifts_uid" extra, or the current application uid when it
     * is absent.
     */
    private int giftUid;

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private void initView() {
        loadingDialog = new LoadingDialog(this);

        tabLayout = (SpaceTabLayout2) findViewById(R.id.tab_layout);
        tabAdapter = new ArrayWheelAdapter(new String[]
                {ResourceManager.getInstance().getString(R.string.work_gift),
                        ResourceManager.getInstance().getString(R.string.kroom_gift),
                        ResourceManager.getInstance().getString(R.string.kroom_radio_gift)}, R.dimen.line_172px);
        tabLayout.setStyle(0);
        tabLayout.setAdapter(tabAdapter);
        tabLayout.setOnTabClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.my_gift_vp);
        fragments = new ArrayList<>();
        workGiftFragment = new MyGiftFragment();
        kroomGiftFragment = new MyGiftFragment();
        radioGiftFragment = new MyGiftFragment();
        // The add order must match the tab labels: index 0 works, 1 kroom, 2 kroom radio.
        fragments.add(workGiftFragment);
        fragments.add(kroomGiftFragment);
        fragments.add(radioGiftFragment);


        ReversibleFragmentPagerAdapter pagerAdapter =
                new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // The limit equals the page count, so a page is kept alive when the user swipes away from
        // it.
        viewPager.setOffscreenPageLimit(fragments.size());
        selectTab(0);
    }

    private void selectTab(int position) {
        tabLayout.setCurrentItem(position);
        viewPager.setCurrentItem(position);
    }

    public void readGiftUid() {
        giftUid = getIntent().getIntExtra("request_gifts_uid", HSingApplication.getInstance().getUid());
    }

    /**
     * Requests the gifts again; MyGiftFragment calls it for a retry.
     */
    public void isActivityAlive() {
        // When offline, a toast is shown, and no loading dialog or request is made.
        if (NetworkMonitor.isNetworkConnected()) {
            loadingDialog.show();
            GiftRankManager.getInstance().requestUserGiftRank(giftUid);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onTabSelected(int index) {
        selectTab(index);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gift);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.receive_gifts, backListener);
        // Registered before the request is sent, so the callback cannot arrive before this
        // activity listens; onDestroy removes it.
        GiftRankManager.getInstance().addListener(this);
        initView();
        // The uid must be read before isActivityAlive requests the gifts.
        readGiftUid();
        isActivityAlive();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
        // Unregisters the listener that onCreate added to the singleton.
        GiftRankManager.getInstance().removeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe moves the tab highlight; a tab click goes through selectTab, which moves both.
        tabLayout.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRankLoaded(boolean result, int uid, ArrayList<FriendsSongMenuGiftItem> works,
                             ArrayList<FriendsSongMenuGiftItem> krooms, ArrayList<FriendsSongMenuGiftItem> kroomRadios) {
        // Ignore results requested for another user
        if (giftUid != uid) {
            return;
        }
        // The loading dialog closes on failure too; only a successful result updates the pages.
        loadingDialog.dismiss();
        if (result) {
            if (workGiftFragment != null) {
                // Each list goes to the fragment at its tab position.
                workGiftFragment.updateGifts(works);
            }
            if (kroomGiftFragment != null) {
                kroomGiftFragment.updateGifts(krooms);
            }
            if (radioGiftFragment != null) {
                radioGiftFragment.updateGifts(kroomRadios);
            }
        }
    }
}
