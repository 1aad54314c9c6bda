/*
 * Hosts two room lists under a tab strip kept in step with an RTL-aware pager: hot rooms
 * ("extra_type_room" 0) and new rooms (1). It also shows a live-now menu icon. onResume asks
 * LiveAnchorFocus to focus, and its listener invalidates the options menu so onPrepareOptionsMenu
 * can choose the icon from LiveAnchorFocus.focusing. An EventBus message with code -10 and a true
 * extra, received while visible, queues handler message 1. That message clears
 * LiveAnchorFocus.enabled and shows a popup containing LiveAnchorFocus.liveCount. Queued messages
 * are dropped when the fragment stops being visible.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.LiveAnchorFocus;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.SpaceTabLayout2;

import java.util.ArrayList;
import java.util.Locale;

/**
 * @ClassName LiveFragment
 * @Description: 语音热门房间和新房间
 **/
public class LiveFragment extends LazyFragment implements EventBus.EventSubscriber,
        ViewPager.OnPageChangeListener, SpaceTabLayout2.OnTabClickListener {
    // Tab名称
    private String[] tabTitles = ResourceManager.getInstance().getStringArray(R.array.ktv_tab);
    private ArrayList<Fragment> pageFragments;
    private LiveSubFragment hotRoomFragment;// 热门房间列表
    private LiveSubFragment newRoomFragment;// 新房间列表
    private SpaceTabLayout2 tabLayout;
    private ArrayWheelAdapter mTabAdapter;// 标签适配器
    private Handler handler;
    // 正在直播提示
    private LiveAnchorFocus.OnFocusChangedListener inShowListener = new LiveAnchorFocus.OnFocusChangedListener() {
        @Override
        public void onFocusChanged() {
            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * Titles come from the ktv_tab array. Their order must match pageFragments (hot, then new),
     * since a tab index is used as the page index.
     */
    private void initTabLayout() {
        tabLayout = (SpaceTabLayout2) getView().findViewById(R.id.stl_live_tab);
        mTabAdapter = new ArrayWheelAdapter(tabTitles, R.dimen.line_172px);
        tabLayout.setAdapter(mTabAdapter);
        tabLayout.setOnTabClickListener(this);
        tabLayout.setCurrentItem(0);
    }

    private void initContent() {
        initTabLayout();
        initViewPager();
    }

    private void initViewPager() {
        pageFragments = new ArrayList<Fragment>();
        hotRoomFragment = new LiveSubFragment();
        newRoomFragment = new LiveSubFragment();
        Bundle arg1 = new Bundle();
        arg1.putInt("extra_type_room", 0);
        hotRoomFragment.setArguments(arg1);
        Bundle arg2 = new Bundle();
        arg2.putInt("extra_type_room", 1);
        newRoomFragment.setArguments(arg2);
        pageFragments.add(hotRoomFragment);
        pageFragments.add(newRoomFragment);
        mViewPager = (RTLSupportViewPager) getView().findViewById(R.id.view_pager);
        mViewPager.setAdapter(new ReversibleFragmentPagerAdapter(getChildFragmentManager(), pageFragments));
        // A limit equal to the page count keeps both room lists alive when switching tabs.
        mViewPager.setOffscreenPageLimit(pageFragments.size());
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // Dropping queued messages on hide stops the popup from appearing after the user has moved
        // away from this page.
        if (!visible && handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Clearing the queue first keeps at most one popup message pending. A delay of 0 shows the
        // popup on a later loop pass rather than inside the event call.
        if (msg.code == -10
                && (Boolean) msg.extra && getUserVisibleHint()) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(1, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getInstance().register(LiveFragment.this,
                new int[]{-10});
        // Message 1 shows the popup only while the activity is alive and not finishing. It is
        // anchored at the top end and offset by 103 by 70 dp, and LiveAnchorFocus.enabled is
        // cleared before it is shown.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1 && getActivity() != null
                        && !getActivity().isFinishing() && !isDetached()) {
                    LiveAnchorFocus.enabled = false;
                    PopupDialogManager.getInstance().showDialog(
                            getActivity(), Gravity.END | Gravity.TOP,
                            ScreenUtils.dipToPx(103.0F), ScreenUtils.dipToPx(70.0F),
                            5,
                            String.format(Locale.US,
                                    ResourceManager.getInstance().getString(R.string.inshow_d),
                                    LiveAnchorFocus.liveCount));
                }
            }
        };
        initContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options-menu callbacks, including onPrepareOptionsMenu, are not called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration for code -10 in onActivityCreated.
        EventBus.getInstance().unregister(LiveFragment.this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        tabLayout.setCurrentItem(arg0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu view is always made visible. LiveAnchorFocus.focusing selects the
        // icn_in_show_ur background, and otherwise icn_in_show is used.
        View view = getCustomMenuItem(R.id.menu_in_show);
        view.setVisibility(View.VISIBLE);
        if (!LiveAnchorFocus.focusing) {
            view.setBackgroundResource(R.drawable.icn_in_show);
        } else {
            view.setBackgroundResource(R.drawable.icn_in_show_ur);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a fragment visible to the user starts the focus check.
        if (getUserVisibleHint()) {
            LiveAnchorFocus.getInstance().focusAnchor(inShowListener);
        }
    }

    @Override
    public void onTabSelected(int pos) {
        mViewPager.setCurrentItem(pos);
    }
}
