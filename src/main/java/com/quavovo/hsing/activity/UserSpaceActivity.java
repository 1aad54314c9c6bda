/*
 * Shows one user's profile header and three pages (works, album, achievements). loadUser asks
 * UserInfoManager for the uid. A cached user is shown at once, and userCallback delivers fresh or
 * first data. showUser fills the header and, on its first call only, builds the pager, because the
 * pages read the public userInfo and isSelf fields. Follow, unfollow, black-list and own-profile
 * events from EventBus refresh the header and buttons. Tab strip and pager keep each other's
 * selection in step.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.AchieveFragment;
import com.quavovo.hsing.fragment.UserAlbumFragment;
import com.quavovo.hsing.fragment.UserWorksFragment;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.RTLSupportViewPager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A user's space (extra uid): profile header with follow and chat buttons, and the pages works,
 * album and achievements. The pages read userInfo and isSelf from this activity, so they are
 * added only once the user is known. extra_current_selected_tab picks the first page;
 * finish_activity (set when opened from a chat) makes the chat button go back to that chat.
 */
public class UserSpaceActivity extends BasicActivity implements View.OnClickListener,
        EventBus.EventSubscriber, SpaceTabLayout2.OnTabClickListener, ViewPager.OnPageChangeListener {

    /**
     * Read by the page fragments; null until the first showUser.
     */
    public UserInfo userInfo;
    /**
     * True when the uid extra equals the logged-in uid. This switches the follow button to edit
     * and hides chat and black list.
     */
    public boolean isSelf;

    /**
     * Zero when the intent has no uid extra.
     */
    private int uid;
    private ImageView avatarView;
    private TextView nickText;
    private TextView idText;
    private TextView signText;
    private TextView countText;
    private TextView followButton;
    private TextView blackButton;
    private SpaceTabLayout2 tabLayout;
    private RTLSupportViewPager viewPager;
    private NoDataView2 noDataView;

    /**
     * A failed refresh shows the load-fail view only when nothing is shown yet; an already-shown
     * user stays.
     */
    private final UserInfoManager.UserInfoCallback userCallback = new UserInfoManager.UserInfoCallback() {
        @Override
        public void onResult(boolean success, UserInfo info, Object data) {
            if (isFinishing()) {
                return;
            }
            if (success && info != null) {
                showUser(info);
            } else if (userInfo == null) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.showLoadFail();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_space);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.home_page, backListener);

        uid = getIntent().getIntExtra("uid", 0);
        isSelf = uid == HSingApplication.getInstance().getUid();

        avatarView = (ImageView) findViewById(R.id.user_space_avatar_iv);
        nickText = (TextView) findViewById(R.id.user_space_nick_tv);
        idText = (TextView) findViewById(R.id.user_space_id_tv);
        signText = (TextView) findViewById(R.id.user_space_sign_tv);
        countText = (TextView) findViewById(R.id.user_space_count_tv);
        followButton = (TextView) findViewById(R.id.user_space_follow_btn);
        followButton.setOnClickListener(this);
        TextView chatButton = (TextView) findViewById(R.id.user_space_chat_btn);
        chatButton.setText(ResourceManager.getInstance().getString(R.string.act_private_chat));
        chatButton.setOnClickListener(this);
        blackButton = (TextView) findViewById(R.id.user_space_black_btn);
        blackButton.setOnClickListener(this);
        // Own space has no follow, chat or black list: its button edits the profile.
        if (isSelf) {
            followButton.setText(ResourceManager.getInstance().getString(R.string.edit));
            chatButton.setVisibility(View.GONE);
            blackButton.setVisibility(View.GONE);
        }
        tabLayout = (SpaceTabLayout2) findViewById(R.id.user_space_tab);
        viewPager = (RTLSupportViewPager) findViewById(R.id.user_space_view_pager);
        noDataView = (NoDataView2) findViewById(R.id.user_space_no_data_view);
        noDataView.setOnClickListener(this);

        // 3103 and 3203 are follow results, 3301 and 3302 black-list changes, and 401 an
        // own-profile update. All are handled in onEvent.
        EventBus.getInstance().register(this, new int[]{3103, 3203, 3301, 3302, 401});
        loadUser();
    }

    private void loadUser() {
        // Offline only adds a toast; the lookup still runs, so a cached user can still show.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
        // A known user shows at once and is refreshed in the background; otherwise the callback
        // brings it.
        UserInfo info = UserInfoManager.getInstance().getUserInfo(uid, userCallback, null, false, true);
        if (info != null) {
            showUser(info);
        }
    }

    private void showUser(UserInfo info) {
        userInfo = info;
        // Every successful show hides the fail view, including after a retry from it.
        noDataView.setVisibility(View.GONE);
        ToolbarHelper.setTitleText(getToolbar(), info.nick);
        nickText.setText(info.nick);
        idText.setText("ID: " + info.uid);
        signText.setText(TextUtils.isEmpty(info.sign) ? ResourceManager.getInstance().getString(R.string.no_sign) : info.sign);
        // Gives for example "<follow> 12  <fans> 3". The US locale keeps the digits Western.
        countText.setText(String.format(Locale.US, "%s %d  %s %d",
                ResourceManager.getInstance().getString(R.string.act_follow), info.focusNum,
                ResourceManager.getInstance().getString(R.string.fans), info.fansNum));
        ImageLoader.getInstance().displayImage(info.getMiddleHeadImg(), avatarView, HSingApplication.optionsDefault);
        updateFollowButton();
        // Pages are built once; later calls only refresh the header.
        if (viewPager.getAdapter() == null) {
            initPages();
        }
    }

    private void initPages() {
        String[] titles = new String[]{
                ResourceManager.getInstance().getString(R.string.act_works),
                ResourceManager.getInstance().getString(R.string.act_album),
                ResourceManager.getInstance().getString(R.string.act_achieve)};
        ArrayList<Fragment> pages = new ArrayList<Fragment>();
        pages.add(new UserWorksFragment());
        pages.add(new UserAlbumFragment());
        pages.add(new AchieveFragment());
        tabLayout.setAdapter(new ArrayWheelAdapter(titles, R.dimen.line_172px));
        tabLayout.setOnTabClickListener(this);
        viewPager.setAdapter(new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), pages));
        // All three pages stay alive, so switching does not rebuild them.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.addOnPageChangeListener(this);
        int first = getIntent().getIntExtra("extra_current_selected_tab", 0);
        // An out-of-range tab extra falls back to the first page, for example 5 becomes 0.
        if (first < 0 || first >= pages.size()) {
            first = 0;
        }
        viewPager.setCurrentItem(first);
        tabLayout.setCurrentItem(first);
    }

    private void updateFollowButton() {
        // Black-list text is set even for one's own space, where the button is hidden.
        blackButton.setText(ResourceManager.getInstance().getString(
                FriendManager.getInstance().isBlacklisted(uid) ? R.string.remove_black : R.string.add_to_black));
        if (isSelf) {
            return;
        }
        boolean focused = FriendManager.getInstance().isFocused(uid);
        followButton.setText(ResourceManager.getInstance().getString(focused ? R.string.act_unfollow : R.string.act_follow));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_space_follow_btn:
                // On one's own space the follow button opens the profile editor instead.
                if (isSelf) {
                    ActivityNavigator.startActivitySafely(this, new Intent(this, UserInfoActivity.class));
                    break;
                }
                // 3103 and 3203 are the follow and unfollow results other screens listen to too.
                if (FriendManager.getInstance().isFocused(uid)) {
                    FriendManager.getInstance().unfocusUser(uid, 3203);
                } else {
                    FriendManager.getInstance().focusUser(uid, 3103);
                }
                break;
            case R.id.user_space_black_btn:
                if (FriendManager.getInstance().isBlacklisted(uid)) {
                    FriendManager.getInstance().requestRemoveBlackList(uid);
                } else {
                    FriendManager.getInstance().requestAddBlackList(uid);
                }
                break;
            case R.id.user_space_chat_btn:
                // Opened from a chat, closing returns to that chat instead of stacking a new one.
                if (getIntent().getBooleanExtra("finish_activity", false)) {
                    finish();
                } else if (userInfo != null) {
                    Intent intent = new Intent(this, PrivateChatActivity.class);
                    intent.putExtra("opposite_uid", uid);
                    intent.putExtra("opposite_nick", userInfo.nick);
                    ActivityNavigator.startActivitySafely(this, intent);
                }
                break;
            // Either view id retries the load after a failure.
            case R.id.no_data_root_layout:
            case R.id.user_space_no_data_view:
                loadUser();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        switch (event.code) {
            case 3103:
            case 3203:
                // extra holds the uid the result is about.
                if (event.extra instanceof Integer && (Integer) event.extra == uid) {
                    updateFollowButton();
                    // Re-shows the cached user so the follow and fan counts update after the
                    // change.
                    UserInfo info = UserInfoManager.getInstance().getCachedUserInfo(uid);
                    if (info != null) {
                        showUser(info);
                    }
                }
                break;
            case 401:
                // An own profile edit (UpdateBaseInfoTask) is shown at once.
                if (isSelf && event.success) {
                    showUser(UserInfoManager.getInstance().getCurrentUser());
                }
                break;
            case 3301:
            case 3302:
                // The black list changed (3301 comes before the uid is added).
                blackButton.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFollowButton();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabSelected(int position) {
        // onTabSelected and onPageSelected keep the tab strip and the pager in step both ways.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabLayout.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so no events reach a destroyed activity.
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
