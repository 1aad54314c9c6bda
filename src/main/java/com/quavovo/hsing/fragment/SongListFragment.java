/*
 * Shows song lists as a full-screen dialog: a pager of song pages with matching tabs placed in the
 * toolbar. When fromType is 0 there are three pages (ordered, hot, order accompaniment); otherwise
 * there are two (hot, with from type 1, and song search). onTabChecked and onPageSelected map tab
 * ids to page positions and back, so tab taps and swipes stay in step. The host has to pass a
 * bundle through setArgs before the dialog is shown, because onActivityCreated reads it to build
 * the tabs, pages and pager, in that order. Countdown text from the room is passed on to the
 * ordered-song page.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.model.TitleLayoutModel;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.SegmentedTitleLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SongListFragment extends DialogFragment implements SegmentedTitleLayout.OnTabCheckedListener,
        ViewPager.OnPageChangeListener, OrderedSongFragment.OrderSongListener {

    /**
     * Set by setArgs; onActivityCreated reads its values from here rather than from getArguments.
     */
    private Bundle arguments;
    private int micControl;
    private int fromType;
    private int liveType;
    private int pkMode;
    /**
     * Defaults to 10 when the bundle has no "extra_my_role" entry.
     */
    private int myRole;

    private ViewPager viewPager;
    private SegmentedTitleLayout tabLayout;
    private ArrayList<Fragment> fragments;

    /**
     * Created in both modes but only added to the pager when fromType is 0; showCountdown still
     * updates it in the other mode.
     */
    private OrderedSongFragment songListController;
    private HotSongFragment roomListFragment;

    private void initFragments() {
        fragments = new ArrayList<Fragment>();
        songListController = new OrderedSongFragment();
        songListController.setListener(this);
        // Passes the room state on to the ordered-song page under the same keys this dialog reads.
        Bundle bundle = new Bundle();
        bundle.putInt("extra_mic_control", micControl);
        bundle.putInt("extra_live_type", liveType);
        bundle.putInt("extra_my_role", myRole);
        bundle.putInt("EXTRA_PK_MODE", pkMode);
        songListController.setArguments(bundle);
        roomListFragment = new HotSongFragment();
        if (fromType == 0) {
            fragments.add(songListController);
            fragments.add(roomListFragment);
            OrderSongFragment roomList = new OrderSongFragment();
            fragments.add(roomList);
        } else {
            // Only in this mode is the hot page told it comes from type 1.
            Bundle bundle1 = new Bundle();
            bundle1.putInt("extra_from_type", 1);
            roomListFragment.setArguments(bundle1);
            fragments.add(roomListFragment);
            SongSearchFragment roomList = new SongSearchFragment();
            fragments.add(roomList);
        }
    }

    private void initTabs() {
        tabLayout = (SegmentedTitleLayout) LayoutInflater.from(getContext()).inflate(R.layout.segmented_title_layout,
                null, false);
        ArrayList<TitleLayoutModel> tabs = new ArrayList<TitleLayoutModel>();

        if (fromType == 0) {
            tabs.add(new TitleLayoutModel(ResourceManager.getInstance().getString(R.string.kroom_ordered),
                    R.id.kroom_ordered));
            tabs.add(new TitleLayoutModel(ResourceManager.getInstance().getString(R.string.hot_recommand),
                    R.id.kroom_recommand));
            tabs.add(new TitleLayoutModel(ResourceManager.getInstance().getString(R.string.order_accompany),
                    R.id.kroom_accompany));
        } else {
            tabs.add(new TitleLayoutModel(ResourceManager.getInstance().getString(R.string.hot_recommand),
                    R.id.kroom_recommand));
            tabs.add(new TitleLayoutModel(ResourceManager.getInstance().getString(R.string.downloaded2),
                    R.id.kroom_accompany));
        }

        tabLayout.setTabs(tabs, 0, 0);
        tabLayout.setCheckedChangedCallback(this);
        // The sliding line starts hidden; showLineForTab below marks the first tab of the chosen
        // mode.
        tabLayout.setVisibilitySlipLine(View.INVISIBLE);
        if (fromType == 0) {
            tabLayout.showLineForTab(R.id.kroom_ordered);
        } else {
            tabLayout.showLineForTab(R.id.kroom_recommand);
        }
    }

    private void initToolbarAndContent() {
        // Tabs are built before the toolbar takes tabLayout, and fragments before the pager
        // adapter reads the list.
        initTabs();
        initFragments();
        initViewPager();

        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.real_tool_bar);
        ToolbarHelper.setCustomTitleView(toolbar, (BasicActivity) getActivity(), tabLayout, getResources()
                .getDrawable(R.drawable.selector_ab_back_btn), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a back tap after the dialog has been removed from calling dismiss again.
                if (!isAdded()) return;
                dismiss();
            }
        });
    }

    private void initViewPager() {
        viewPager = (ViewPager) getView().findViewById(R.id.view_pager);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments));
        // The limit equals the page count, for example 3 when fromType is 0, so every page stays
        // alive while you swipe.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
    }

    /**
     * arguments is read without a null check in onActivityCreated, so this has to be called before
     * the dialog is shown.
     */
    public void setArgs(Bundle args) {
        arguments = args;
    }

    @Override
    public void onTabChecked(int id) {
        // Page order differs by mode: hot is page 1 with three tabs but page 0 with two. Ids not
        // listed leave the page unchanged.
        if (fromType == 0) {
            switch (id) {
                case R.id.kroom_ordered:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.kroom_recommand:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.kroom_accompany:
                    viewPager.setCurrentItem(2);
                    break;
            }
        } else {
            switch (id) {
                case R.id.kroom_recommand:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.kroom_accompany:
                    viewPager.setCurrentItem(1);
                    break;
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();

        if (tabLayout != null) {
            // Drops the tab callback so that tab changes no longer reach this dismissed dialog.
            tabLayout.setCheckedChangedCallback(null);
        }
    }

    public void showCountdown(int currentTime, int nextRoundTime) {
        // The difference is compared with HOUR_IN_MILLIS (3,600,000) and divided by 1000, so it is
        // handled as milliseconds. For example, 5,400,000 takes the hour path with 5400, and
        // 90,000 takes the minute path with 90.
        int seconds = nextRoundTime - currentTime;

        if (seconds > DateUtils.HOUR_IN_MILLIS) {
            // The first three parts are joined with colons as h:m:s; the minute path below joins
            // two as m:s.
            String[] splitHours = TimeFormatter.splitHours(seconds / 1000);
            if (songListController != null) {
                songListController.setCountdownText(splitHours[0] + ":" + splitHours[1] + ":" + splitHours[2]);
            }
        } else {
            String[] splitMinutes = TimeFormatter.splitMinutes(seconds / 1000);
            if (songListController != null) {
                songListController.setCountdownText(splitMinutes[0] + ":" + splitMinutes[1]);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // After a system restore the arguments are gone, so the dialog is closed instead of
            // being shown without its pager and toolbar.
            AppLogger.info("KRoomSongListFragment", "system recycler");
            // Dismissing without state checks avoids an exception while the restore is still in
            // progress.
            dismissAllowingStateLoss();
        } else {
            getArguments();
            // Values come from the bundle handed in through setArgs
            fromType = arguments.getInt("extra_from_type", 0);
            micControl = arguments.getInt("extra_mic_control", 0);
            liveType = arguments.getInt("extra_live_type", 0);
            // A missing role falls back to 10, while the other values fall back to 0.
            myRole = arguments.getInt("extra_my_role", 10);
            pkMode = arguments.getInt("EXTRA_PK_MODE", 0);
            initToolbarAndContent();
            // Runs after the content is built and changes this dialog's own window.
            ToolbarHelper.enableTranslucentStatusBar(getDialog().getWindow());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Uses a no-title black theme with the normal style, so the dialog fills the screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_kroom_song_list, container, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (fromType == 0) {
            switch (position) {
                case 0:
                    tabLayout.showLineForTab(R.id.kroom_ordered);
                    break;
                case 1:
                    tabLayout.showLineForTab(R.id.kroom_recommand);
                    break;
                case 2:
                    tabLayout.showLineForTab(R.id.kroom_accompany);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    tabLayout.showLineForTab(R.id.kroom_recommand);
                    break;
                case 1:
                    tabLayout.showLineForTab(R.id.kroom_accompany);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Resets the dismissed/shown flags of a dialog fragment via reflection before adding this one
        try {
            // The two fields are looked up by name on DialogFragment; if either lookup fails, the
            // stack trace is printed and the add still goes ahead.
            Class<?> dialogfragmentclass = DialogFragment.class;
            Object instance = this;

            Field mDismissed = dialogfragmentclass.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(instance, false);
            Field mShownByMe = dialogfragmentclass.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(instance, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Committing with state loss allowed lets the dialog be added even after the host has
        // saved its state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onOrderSingClicked() {
        // Moves to the hot tab, line first and then the page, which is page 1 when fromType is 0.
        tabLayout.showLineForTab(R.id.kroom_recommand);
        onTabChecked(R.id.kroom_recommand);
    }
}
