/*
 * Shows a tabbed pager of OrderSongFragment pages, using the same layout and ids as the hot-song
 * screen, with the search bar's container hidden. The first page is built with extra_from_type 4.
 * A second page with type 5 is added only when ApiConfig.appName is "hsing"; for any other app
 * name the tab strip is hidden. The search bar keeps a click handler that opens a
 * SearchSongFragment behind a one-second repeat-tap lock. The fragment registers with KRoomManager
 * in onActivityCreated and unregisters in onDestroy.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class SongSearchFragment extends KRoomCallbackFragment implements KRoomManager.RoomListener, View.OnClickListener {

    private View searchLayout;
    private TabLayout tabLayout;
    private ArrayList<String> titles;
    private ArrayList<Fragment> fragments;
    private OrderSongFragment firstFragment;
    private OrderSongFragment secondFragment;

    /**
     * Cleared on each accepted search tap and restored by resetClickTask after 1000 ms.
     */
    private boolean canClick = true;
    private SearchSongFragment searchDialog;
    private Runnable resetClickTask;

    private void initViews() {
        TextView tvTitle = (TextView) getView().findViewById(R.id.tv_kroom_search_songlist);
        tvTitle.setText(ResourceManager.getInstance().getString(R.string.kroom_search_songlist));
        searchLayout = getView().findViewById(R.id.songlist_search_layout);
        ((LinearLayout) searchLayout.getParent()).setVisibility(View.GONE);
        searchLayout.setOnClickListener(this);

        tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        View line = getView().findViewById(R.id.line);
        // Assigned into the inherited mViewPager field of KRoomCallbackFragment.
        mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.view_pager);

        titles = new ArrayList<>();

        // Unselected tabs are gray and the selected tab is orange.
        tabLayout.setTabTextColors(getResources().getColor(R.color.gray), getResources().getColor(R.color.orange));
        // Both titles are always added, whether or not the second page is created below.
        titles.add(ResourceManager.getInstance().getString(R.string.accompanied));
        titles.add(ResourceManager.getInstance().getString(R.string.background_music));

        fragments = new ArrayList<>();
        firstFragment = new OrderSongFragment();
        Bundle args = new Bundle();
        args.putInt("extra_from_type", 4);
        firstFragment.setArguments(args);
        fragments.add(firstFragment);

        // Only the "hsing" app name gets the second page; for any other name the pager holds just
        // the first page and the tab strip is hidden.
        if (ApiConfig.appName.equals("hsing")) {
            //第二个
            secondFragment = new OrderSongFragment();
            Bundle args2 = new Bundle();
            args2.putInt("extra_from_type", 5);
            secondFragment.setArguments(args2);
            fragments.add(secondFragment);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        ReversibleFragmentPagerAdapter adapter = new ReversibleFragmentPagerAdapter(getChildFragmentManager(), fragments, titles);
        mViewPager.setAdapter(adapter);
        // The limit equals the page count, so both pages stay alive when switching tabs.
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

        // initSearchDialog has to run before any click, because onClick uses searchDialog and
        // resetClickTask.
        initViews();
        initSearchDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same fragment_hot_song layout as the hot-song screen, which is why the search
        // and tab ids match.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_hot_song, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaves KRoomManager's listeners to match the addListener call in initSearchDialog.
        KRoomManager.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.songlist_search_layout) {
            // A tap within one second of the last accepted one is ignored.
            if (!canClick) {
                return;
            }

            canClick = false;
            // Unlike the hot-song screen, no search type is set, so the dialog keeps its current
            // type.
            searchDialog.show(getChildFragmentManager(), "mFragment");
            // After 1000 ms the posted task sets canClick back to true.
            getView().postDelayed(resetClickTask, 1000);
        }
    }
}
