/*
 * Shows a search bar over a tabbed pager of AccompanyFragment pages whose layout depends on
 * extra_from_type from the arguments, which defaults to 0. Type 0 gives a single hot-recommend
 * page. Any other type gives an accompaniment page built with type 2, plus a background-music page
 * with type 3 when ApiConfig.appName is "hsing"; for any other app name the tab strip is hidden.
 * Tapping the search bar opens a SearchSongFragment whose search type follows the current page,
 * and a one-second lock drops repeated taps. The fragment joins KRoomManager's listeners in
 * onActivityCreated and leaves in onDestroy.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.google.android.material.tabs.TabLayout;
import com.quavovo.hsing.activity.SearchSongFragment;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;

public class HotSongFragment extends KRoomCallbackFragment implements KRoomManager.RoomListener, View.OnClickListener {

    private View searchLayout;
    private TabLayout tabLayout;
    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;
    private AccompanyFragment hotFragment;
    private AccompanyFragment secondFragment;

    /**
     * Set only from the arguments in onActivityCreated, before initViews reads it.
     */
    private int fromType;
    /**
     * Cleared on each accepted search tap and set back by resetClickTask after 1000 ms.
     */
    private boolean canClick = true;
    private Runnable resetClickTask;

    private SearchSongFragment searchDialog;

    private void initViews() {
        TextView tvKroomSearchSonglist = (TextView) getView().findViewById(R.id.tv_kroom_search_songlist);
        tvKroomSearchSonglist.setText(ResourceManager.getInstance().getString(R.string.kroom_search_songlist));
        searchLayout = getView().findViewById(R.id.songlist_search_layout);
        searchLayout.setOnClickListener(this);
        tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        View line = getView().findViewById(R.id.line);
        // mViewPager is not declared here; it is assigned into the inherited field of
        // KRoomCallbackFragment.
        mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.view_pager);

        fragments = new ArrayList<>();

        hotFragment = new AccompanyFragment();
        fragments.add(hotFragment);
        titles = new ArrayList<>();

        if (fromType == 0) {
            // Selected and unselected colours are both gray, so the single hot-recommend tab shows
            // no highlight.
            tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.gray));
            titles.add(ResourceManager.getInstance().getString(R.string.hot_recommend));
        } else {
            tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.orange));
            titles.add(ResourceManager.getInstance().getString(R.string.accompanied));
            titles.add(ResourceManager.getInstance().getString(R.string.background_music));

            Bundle args = new Bundle();
            args.putInt("extra_from_type", 2);
            // The first page is configured as type 2 only in this branch; with fromType 0 the hot
            // page gets no arguments at all.
            hotFragment.setArguments(args);

            // The second page exists only for the "hsing" app name, and this decides whether page
            // index 1 can ever be current in onClick.
            if (ApiConfig.appName.equals("hsing")) {
                //第二个
                Bundle args2 = new Bundle();
                args2.putInt("extra_from_type", 3);
                secondFragment = new AccompanyFragment();
                secondFragment.setArguments(args2);
                fragments.add(secondFragment);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        ReversibleFragmentPagerAdapter reversibleFragmentPagerAdapter = new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments, titles);
        mViewPager.setAdapter(reversibleFragmentPagerAdapter);
        // The limit equals the page count, so with two pages both stay alive when the user
        // switches tabs.
        mViewPager.setOffscreenPageLimit(fragments.size());
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void initSearchDialog() {
        KRoomManager.getInstance().addListener(this);

        searchDialog = new SearchSongFragment();

        resetClickTask = new Runnable() {
            @Override
            public void run() {
                canClick = true;
            }
        };
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // When there are no arguments, fromType keeps its default of 0 and the single-page layout
        // is used.
        if (args != null) {
            fromType = args.getInt("extra_from_type", 0);
        }

        // initViews must run after fromType is read, and initSearchDialog must run before any
        // click, because onClick uses searchDialog and resetClickTask.
        initViews();
        initSearchDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hot_song, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        KRoomManager.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.songlist_search_layout) {
            // A tap within one second of the last accepted one is ignored, so the dialog is not
            // shown twice.
            if (!canClick) {
                return;
            }

            canClick = false;

            // With fromType 0, no search type is set here, so the dialog keeps whatever type it
            // already had.
            if (fromType != 0) {
                // Page 0 maps to search type 2 and page 1 to type 3, the same values passed as
                // extra_from_type to those pages.
                if (mViewPager.getCurrentItem() == 0) {
                    searchDialog.setSearchType(2);
                } else if (mViewPager.getCurrentItem() == 1) {
                    searchDialog.setSearchType(3);
                }
            }
            searchDialog.show(getChildFragmentManager(), "mFragment");
            // The same Runnable is reposted each time; after 1000 ms it sets canClick back to
            // true.
            getView().postDelayed(resetClickTask, 1000);
        }
    }
}
