/*
 * Shows one clan's space page: an avatar header over a blurred copy of the avatar, clan stats and
 * description, a three-tab pager, a toolbar menu and an apply bar. onCreate reads the clan id from
 * the intent, subscribes to bus events, builds the views and requests the clan info. The reply
 * comes back through onEvent, which stores clan and clanUserInfo and then runs initFragments,
 * refreshClanInfo and updateMenuAndTabs in that order. Most menu, dialog and button choices branch
 * on clanUserInfo.userStatus and type, so they only take effect once that reply has arrived. Later
 * events handle apply and quit results, field edits and avatar changes, and onDestroy unregisters
 * from the bus and dismisses whatever dialogs were created.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.google.android.material.appbar.AppBarLayout;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ArrayWheelAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.ClanBillboardFragment2;
import com.quavovo.hsing.fragment.ClanNewsTabFragment;
import com.quavovo.hsing.fragment.ClanPageFragment;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ClanShareHelper;
import com.quavovo.hsing.utils.ExpandState;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ReversibleFragmentPagerAdapter;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.DropDownMenu;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.SignInDialog;
import com.quavovo.hsing.views.SpaceTabLayout2;
import com.quavovo.hsing.views.StrokeTextView;
import com.quavovo.hsing.views.ToastUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is itself the listener for tab clicks, page changes, pre-draw, popup items, app bar
 * offsets, bus events and view clicks, so every callback below reads and writes the same shared
 * fields.
 */
public class ClanSpaceActivity extends BasicActivity implements SpaceTabLayout2.OnTabClickListener, ViewTreeObserver.OnPreDrawListener,
        ViewPager.OnPageChangeListener, DropDownMenu.OnMenuItemSelectedListener,
        AppBarLayout.OnOffsetChangedListener, EventBus.EventSubscriber, View.OnClickListener {
    /**
     * Read from the intent with a default of 0. Info replies are accepted only when clan.fid
     * equals it, apply results only when msg.extra equals it, and it is also the id sent in apply
     * requests.
     */
    private int clanId;
    /**
     * Stays null until a matching info event arrives. Several methods dereference it without a
     * check, so they may only run after that event.
     */
    private Clan clan;
    /**
     * userStatus 2 takes the member branch, 1 the pending-apply branch, and anything else the
     * non-member branch. type drives the popup items and the banned-dialog buttons.
     */
    private Clan.ClanUserInfo clanUserInfo;

    /**
     * Kept so updateMenuAndTabs can rebuild the items when the info reply arrives after
     * onCreateOptionsMenu has already run.
     */
    private Menu menu;
    /**
     * Starts as null, so the first offset callback always enters one of the two branches in
     * onOffsetChanged and applies its toolbar styling.
     */
    @Nullable
    private ExpandState appBarState;
    /**
     * The same list instance is handed to pagerAdapter, so initFragments fills this list and then
     * notifies the adapter.
     */
    @NonNull
    private ArrayList<Fragment> fragments;
    private ReversibleFragmentPagerAdapter pagerAdapter;

    /**
     * Set to hashCode() in requestClanInfo and compared with msg.arg on info events, so info
     * replies carrying any other token are ignored.
     */
    private int requestToken;
    private LoadingDialogView loadingView;

    private AppBarLayout appBarLayout;
    private SpaceTabLayout2 tabLayout;
    private ViewPager viewPager;
    private RoundImageView1 portraitView;
    private ImageView portraitBlurView;
    private TextView clanNameView;
    private StrokeTextView clanLevelView;
    private TextView clanNumView;
    private TextView clanWorkView;
    private TextView clanIdView;
    private TextView clanDescView;

    private RelativeLayout kroomLayout;
    private TextView kroomNameView;
    private TextView kroomNumView;

    private RelativeLayout applyLayout;
    private Button applyButton;
    /**
     * Each dialog is built on its first use and then reused; onDestroy dismisses and drops all of
     * them.
     */
    private ConfirmDialog tipDialog;
    private ConfirmDialog enterOtherClanDialog;
    private ConfirmDialog bannedDialog;
    private ConfirmDialog quitDialog;
    /**
     * Held only so onActivityResult can forward results to the news tab.
     */
    @Nullable
    private ClanNewsTabFragment clanNewsFragment;
    /**
     * Built on the first menu_detail tap. Its items reflect clanUserInfo.type at that moment and
     * are not rebuilt afterwards.
     */
    @Nullable
    private DropDownMenu popupMenu;

    private ShareChannelDialog shareDialog;
    private ClanShareHelper shareHelper;

    /**
     * A value of -1 means no tab was requested, and updateMenuAndTabs then picks one based on
     * membership.
     */
    private int defaultTabIndex;//默认定位的tab index

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clan_space);

        // Empty title with a back icon; the toolbar starts transparent so the header shows through
        // while the app bar is expanded.
        ToolbarHelper.setTitleWithNavIconDefault(getToolbar(), this, "", getResources().getDrawable(R.drawable.selector_back_btn_white), backListener);
        getToolbar().setBackgroundColor(Color.TRANSPARENT);
        // Registering before requestClanInfo means the reply cannot arrive before this screen is
        // subscribed; onEvent handles each of these codes.
        EventBus.getInstance().register(this, new int[] {6803, 6813, 6807, 104, 6812});
        clanId = getIntent().getIntExtra("extra_clan_id", 0);
        defaultTabIndex = getIntent().getIntExtra("extra_default_tab_index", -1);

        // initView must run first because requestClanInfo shows loadingView, which initView
        // assigns.
        initView();
        requestClanInfo();
    }

    /**
     * Each call adds the listener again, and onPreDraw removes it on its first run, so the blur
     * runs once per avatar change.
     */
    private void watchBlurBackground() {
        //加载头像是异步的，头像设置完成后刷新模糊头像作为背景，刷新后移除监听器
        portraitBlurView.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * The third MenuItem2 argument is the position that onItemSelected switches on. For example,
     * type 1 gets edit, invite and quit; type 2 gets edit and invite; any other type gets invite
     * and quit.
     */
    private void initPopupMenu() {
        ArrayList<DropDownMenu.MenuItem2> items = new ArrayList<>();

        int type = clanUserInfo.type;
        if (type == 2 //队长
                || type == 1) {//副队长
            items.add(new DropDownMenu.MenuItem2(0, R.string.edit_clan, 4));
        }

        items.add(new DropDownMenu.MenuItem2(0, R.string.invite_new_member, 2));
        if (clanUserInfo.type != 2) {//队长没有退出
            items.add(new DropDownMenu.MenuItem2(0, R.string.quit_clan, 3));
        }
        popupMenu = DropDownMenu.create(items, this);
    }

    /**
     * Needs clan to be non-null; showShareDialog calls this lazily, so it runs only after the info
     * has arrived.
     */
    private void initShare() {
        shareDialog = new ShareChannelDialog(this, null, ResourceManager.getInstance().getString(R.string.clan_share_title));
        shareHelper = new ClanShareHelper(this, clan, shareDialog);
    }

    private void initTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        // The title order (home, works, billboard) must match the fragment order in initFragments,
        // because tab index and page index are used interchangeably.
        tabLayout.setAdapter(new ArrayWheelAdapter(new String[]{
                ResourceManager.getInstance().getString(R.string.home_page),
                ResourceManager.getInstance().getString(R.string.works),
                ResourceManager.getInstance().getString(R.string.billboard)}, R.dimen.line_172px));
        tabLayout.setOnTabClickListener(this);
    }

    private void initPager() {
        fragments = new ArrayList<>();
        // The adapter is created with the still-empty list, and pages appear once initFragments
        // fills it.
        pagerAdapter = new ReversibleFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
    }

    private void refreshClanInfo() {
        // Loading is asynchronous. onLoadingStarted puts the default avatar in place, completion
        // swaps in the loaded bitmap, and a failure or cancel leaves the default showing.
        ImageLoader.getInstance().loadImage(clan.avatar, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                setPortrait(null);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                setPortrait(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        clanNameView.setText(clan.familyName);
        // Locale.US keeps the %d digits in ASCII whatever the device locale is.
        clanLevelView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.level_d), clan.levelInfo.level));
        clanNumView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.member_d), clan.memberNum));
        clanWorkView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.works_d), clan.songNum));
        clanIdView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.id_d), clan.fid));
        if (TextUtils.isEmpty(clan.description)) {
            clanDescView.setText(ResourceManager.getInstance().getString(R.string.clan_no_desc));
        } else {//去掉介绍中多余的连续换行
            // Collapses runs of blank lines separately for each line-ending style. For example,
            // "a\r\n\r\n\r\nb" becomes "a\r\nb" and "a\n\n\nb" becomes "a\nb".
            String desc = clan.description.replaceAll("(\r\n){2,}", "\r\n")
                    .replaceAll("\r{2,}", "\r")
                    .replaceAll("\n{2,}", "\n");
            clanDescView.setText(desc);
        }

        // The live-room row is clickable (see onClick), which reads ktvInfo, so it is shown only
        // when hasKroom reports a room.
        if (clan.hasKroom()) {
            kroomLayout.setVisibility(View.VISIBLE);
            kroomNameView.setText(clan.ktvInfo.rname);
            kroomNumView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_online_num_d), clan.ktvInfo.kroomUsers));
        }
        else {
            kroomLayout.setVisibility(View.GONE);
        }
        // A nonzero status together with a message opens the banned dialog, whose buttons depend
        // on clanUserInfo.type; that is why the info handler sets clanUserInfo before calling this
        // method.
        if (clan.status != 0 && !TextUtils.isEmpty(clan.bannedMsg)) {
            showBannedDialog(clan.bannedMsg);
        }
    }

    /**
     * The overlay shown here is hidden at the start of onEvent, whatever event code arrives.
     * Because the token is the activity's hashCode, repeated requests, such as the refetch after
     * quitting, all carry the same token.
     */
    private void requestClanInfo() {
        loadingView.show();
        UserInfoManager.getInstance().getCurrentUser();
        requestToken = hashCode();
        FamilyApi.getInstance().loadFamilyInfo(clanId, 1, requestToken);
    }

    private void updateMenuAndTabs() {
        // For example, defaultTabIndex -1 with userStatus 2 gives tab 1 (works), -1 with any other
        // status gives 0, and any other defaultTabIndex is used as it is.
        int tabIndex = defaultTabIndex == -1 ? clanUserInfo.userStatus == 2 ? 1 : 0 : defaultTabIndex;
        tabLayout.setCurrentItem(tabIndex);
        viewPager.setCurrentItem(tabIndex);
        // When menu is still null, onCreateOptionsMenu inflates the same items later because
        // clanUserInfo is set by then.
        if (clanUserInfo.userStatus == 2) {
            if (menu != null) {
                menu.removeGroup(0);
                getMenuInflater().inflate(R.menu.menu_in_clan, menu);
                menu.findItem(R.id.menu_sign).setTitle(ResourceManager.getInstance().getString(R.string.clan_sign));
                menu.findItem(R.id.menu_detail).setTitle(ResourceManager.getInstance().getString(R.string.check_detail));
            }
            applyLayout.setVisibility(View.GONE);

            //签到
            if (clan.status == 0 && !clanUserInfo.isSigned() && !TimeFormatter.isToday(AppPreferences.getInstance().getLong("key_show_clan_sign_dialog_" + clan.fid, 0L))) {
                SignInDialog dialog;
                AppPreferences.getInstance().setLong("key_show_clan_sign_dialog_" + clan.fid, System.currentTimeMillis());
                dialog = new SignInDialog(this);
                dialog.setSignData(clan, clanUserInfo);
                dialog.show();
            }
        }
        else if (clanUserInfo.userStatus == 1) {
            if (menu != null) {
                menu.removeGroup(0);
                getMenuInflater().inflate(R.menu.menu_share, menu);
                menu.findItem(R.id.menu_share).setTitle(ResourceManager.getInstance().getString(R.string.share));
            }
            //申请表
            applyLayout.setVisibility(View.VISIBLE);
            applyButton.setEnabled(false);
            applyButton.setText(ResourceManager.getInstance().getString(R.string.wait_for_apply));
        }
        else {
            if (menu != null) {
                menu.removeGroup(0);
                getMenuInflater().inflate(R.menu.menu_share, menu);
                menu.findItem(R.id.menu_share).setTitle(ResourceManager.getInstance().getString(R.string.share));
            }
            //申请表
            applyLayout.setVisibility(View.VISIBLE);
            // Otherwise the button keeps the apply text and the enabled state it already has; a
            // full clan disables it.
            if (clan.isMemberFull()) {
                applyButton.setEnabled(false);
                applyButton.setText(ResourceManager.getInstance().getString(R.string.clan_member_full));
            }
        }
    }

    /**
     * Reached from a 6813 result with data 102. Confirming re-applies with true, and that result
     * comes back as another 6813 event.
     */
    private void showEnterAnotherClanDialog() {
        if (enterOtherClanDialog == null) {
            enterOtherClanDialog = new ConfirmDialog(this);
            enterOtherClanDialog.setGravity(Gravity.CENTER);
            enterOtherClanDialog.setMessage(ResourceManager.getInstance().getString(R.string.enter_another_clan));
            enterOtherClanDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                }
            });
            enterOtherClanDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                    loadingView.show();
                    FamilyApi.getInstance().applyInFamily(clanId, true);
                }
            });
        }
        enterOtherClanDialog.show();
    }

    private void showShareDialog() {
        if (shareDialog == null) {
            initShare();
        }
        // Anchored to applyLayout only to supply a window token; gravity places the sheet at the
        // bottom centre.
        shareDialog.showAtLocation(applyLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void initFragments() {
        // The isEmpty guard means a second info reply, such as the refetch after quitting, keeps
        // the existing fragments with the arguments they were first given.
        if (fragments.isEmpty()) {
            Bundle extra = new Bundle();
            // One Bundle is shared as the arguments of all three fragments.
            extra.putSerializable("extra_clan", clan);
            extra.putSerializable("extra_clan_user_info", clanUserInfo);
            Fragment fragment = new ClanPageFragment();
            fragment.setArguments(extra);
            fragments.add(fragment);

            clanNewsFragment = new ClanNewsTabFragment();
            clanNewsFragment.setArguments(extra);
            fragments.add(clanNewsFragment);

            fragment = new ClanBillboardFragment2();
            fragment.setArguments(extra);
            fragments.add(fragment);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void showBannedDialog(String msg) {
        if (bannedDialog == null) {
            bannedDialog = new ConfirmDialog(this);
            // It cannot be dismissed by touch or back, so the user must choose a button. The
            // positive button closes the whole screen, and for types 2 and -1 it is hidden.
            bannedDialog.setCanceledOnTouchOutside(false);
            bannedDialog.setCancelable(false);
            bannedDialog.setGravity(Gravity.CENTER);
            // The message is set only when the dialog is first created, so a later call shows the
            // text from the first call.
            bannedDialog.setMessage(msg);
            bannedDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                    finish();
                }
            });
        }
        switch (clanUserInfo.type) {
            case 2://队长
                bannedDialog.hideButtons();
                break;
            case 0://族员
            case 1://副队长
                // Members and vice leaders get a quit option that opens the quit dialog with
                // finishActivity true, so declining there also leaves the screen.
                bannedDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.quit_clan), new ItemSelectListener() {

                    @Override
                    public void onItemSelected(DialogHandle handle, int which) {
                        handle.cancel();
                        showQuitDialog(true);
                    }
                });
                break;
            case -1://未加入
                bannedDialog.hideButtons();
                break;
            default:
                break;
        }
        bannedDialog.show();
    }

    private void showTipDialog(String msg) {
        if (tipDialog == null) {
            tipDialog = new ConfirmDialog(this);
            tipDialog.setGravity(Gravity.CENTER);
            // The message is replaced on every call, unlike the banned dialog.
            tipDialog.hideButtons();
            tipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.i_know), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        tipDialog.setMessage(msg);
        tipDialog.show();
    }

    private void initView() {
        loadingView = findViewById(R.id.loading_view);
        loadingView.setOnClickListener(this);

        appBarLayout = findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        portraitView = findViewById(R.id.portrait_iv);
        portraitView.setBorder(2.0f, 0xFFEDEDED);
        portraitBlurView = findViewById(R.id.portrait_blur_iv);

        clanNameView = findViewById(R.id.clan_nick_tv);
        clanLevelView = findViewById(R.id.clan_level_tv);
        clanLevelView.setStrokeWidth(ScreenUtils.dipToPx(0.33f));
        clanLevelView.setStrokeColor(0xFFFF8A37);

        clanNumView = findViewById(R.id.clan_num_tv);
        clanWorkView = findViewById(R.id.clan_work_tv);
        clanIdView = findViewById(R.id.clan_id_tv);
        clanDescView = findViewById(R.id.clan_desc_tv);

        kroomLayout = findViewById(R.id.clan_space_live);
        kroomLayout.setOnClickListener(this);
        kroomNameView = kroomLayout.findViewById(R.id.clan_kroom_name_tv);
        kroomNumView = kroomLayout.findViewById(R.id.clan_kroom_num_tv);

        applyLayout = findViewById(R.id.clan_page_apply_layout);
        applyButton = applyLayout.findViewById(R.id.clan_page_apply_btn);
        applyButton.setText(ResourceManager.getInstance().getString(R.string.apply_join));
        applyButton.setOnClickListener(this);

        // Pager and tabs both have to exist before the info reply, since updateMenuAndTabs sets
        // the current item on each.
        initPager();
        initTabs();
    }

    /**
     * The listeners capture finishActivity from the call that first builds the dialog; later calls
     * reuse that dialog and therefore that first value.
     */
    private void showQuitDialog(final boolean finishActivity) {
        if (quitDialog == null) {
            quitDialog = new ConfirmDialog(this);
            quitDialog.setCanceledOnTouchOutside(false);
            quitDialog.setCancelable(false);
            quitDialog.setTitleVisible(false);
            quitDialog.setGravity(Gravity.CENTER);
            quitDialog.setTitle(ResourceManager.getInstance().getString(R.string.confirm_quit_clan));
            quitDialog.setMessage(ResourceManager.getInstance().getString(R.string.confirm_quit_clan_tip));
            quitDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.i_think), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                    if (finishActivity) {
                        finish();
                    }
                }
            });
            quitDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.quit_clan), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle handle, int which) {
                    handle.cancel();
                    loadingView.show();
                    // The request is sent only while the network is up; its outcome returns as
                    // event 6812. When offline, the overlay is hidden again and a toast explains
                    // why.
                    if (NetworkMonitor.isNetworkConnected()) {
                        FamilyApi.getInstance().delMember(clan.fid, UserInfoManager.getInstance().getCurrentUser().uid, false);
                    }
                    else {
                        loadingView.hide();
                        ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }
            });
        }
        quitDialog.show();
    }

    @Override
    public void onItemSelected(View v, int position) {
        switch (position) {
            case 2://邀请好友
                showShareDialog();
                break;
            case 3://退出家族
                showQuitDialog(false);
                break;
            case 4://编辑家族信息
                Intent intent = new Intent(this, EditClanActivity.class);
                intent.putExtra("extra_clan", clan);
                intent.putExtra("extra_clan_uinfo", clanUserInfo);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both receivers are optional: the share helper exists only after a share dialog was
        // opened, and the news fragment only after the info arrived.
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (clanNewsFragment != null) {
            clanNewsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clan_page_apply_btn:
                // A fid of 0 means the current user has no clan. For example, with fid 0 or fid
                // equal to clanId the apply request goes out with false; with fid 7 on clan 9 only
                // the tip dialog appears.
                int fid = UserInfoManager.getInstance().getCurrentUser().fid;

                if (fid != 0 && fid != clanId) {//已经加入其他家族
                    showTipDialog(ResourceManager.getInstance().getString(R.string.already_in_other_clan));
                    return;
                }
                loadingView.show();
                FamilyApi.getInstance().applyInFamily(clanId, false);
                break;
            case R.id.clan_space_live:
                // Before the info arrives clan is null, so taps are ignored. Afterwards the room
                // id and name are posted on the bus under 6601 for another subscriber to act on.
                if (clan != null) {
                    Bundle params = new Bundle();
                    params.putInt("extra_kroom_id", clan.ktvInfo.rid);
                    params.putString("extra_kroom_name", clan.ktvInfo.rname);
                    params.putBoolean("extra_kroom_notify", true);
                    EventBus.EventMessage message = new EventBus.EventMessage(6601);
                    message.payloadI = params;
                    EventBus.getInstance().post(message);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabSelected(int pos) {
        // Tab clicks move the pager and page selection moves the tabs, keeping the two indexes
        // equal.
        viewPager.setCurrentItem(pos);
    }

    @Override
    public void onPageSelected(int pos) {
        tabLayout.setCurrentItem(pos);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the blur happens once, not on every frame. The drawing cache holds the
        // avatar just set by setPortrait, and the blurred result is written back into the same
        // view.
        portraitBlurView.getViewTreeObserver().removeOnPreDrawListener(this);
        portraitBlurView.buildDrawingCache();
        Bitmap bmp = portraitBlurView.getDrawingCache();

        if(null != bmp) {
            ScreenUtils.blurImageView(bmp, portraitBlurView);
        }
        // Returning true lets the current draw pass go ahead.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // When this runs before the info reply, clanUserInfo is null, no items are added, and
        // updateMenuAndTabs fills the menu later using the saved reference.
        if (clanUserInfo != null) {
            if (clanUserInfo.userStatus == 2) {
                if (this.menu != null) {
                    this.menu.removeGroup(0);
                    getMenuInflater().inflate(R.menu.menu_in_clan, this.menu);
                    menu.findItem(R.id.menu_sign).setTitle(HSingApplication.getStringById(R.string.clan_sign));
                }
            } else if (clanUserInfo.userStatus == 1) {
                if (this.menu != null) {
                    this.menu.removeGroup(0);
                    getMenuInflater().inflate(R.menu.menu_share, this.menu);
                    menu.findItem(R.id.menu_share).setTitle(ResourceManager.getInstance().getString(R.string.share));
                }
            } else {
                if (this.menu != null) {
                    this.menu.removeGroup(0);
                    getMenuInflater().inflate(R.menu.menu_share, this.menu);
                    menu.findItem(R.id.menu_share).setTitle(ResourceManager.getInstance().getString(R.string.share));
                }
            }
        }
        return true;
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering stops later bus events from reaching a destroyed screen; the nulling below
        // drops references to views and dialogs.
        EventBus.getInstance().unregister(this);
        if (loadingView != null) {
            loadingView.hide();
            loadingView = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (shareHelper != null) {
            shareHelper.release();
            shareHelper = null;
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        if (enterOtherClanDialog != null) {
            enterOtherClanDialog.dismiss();
            enterOtherClanDialog = null;
        }
        if (bannedDialog != null) {
            bannedDialog.dismiss();
            bannedDialog = null;
        }
        if (quitDialog != null) {
            quitDialog.dismiss();
            quitDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_detail:
                // The popup is built lazily because its items depend on clanUserInfo, which exists
                // only after the info reply; toggle shows or hides it under the toolbar item.
                if (popupMenu == null) {
                    initPopupMenu();
                }
                popupMenu.toggleAtAnchor(findViewById(R.id.menu_detail));
                break;
            case R.id.menu_sign:
                // The sign screen receives only the clan id, not the loaded clan.
                intent = new Intent(this, ClanSignActivity.class);
                intent.putExtra("extra_clan_id", clanId);
                startActivity(intent);
                break;
            case R.id.menu_share:
                showShareDialog();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A null bitmap, as passed when loading starts, falls back to the default avatar in both
     * views. Either way the blur listener is re-armed so the background follows the new image.
     */
    private void setPortrait(Bitmap bitmap) {
        if (bitmap != null) {
            portraitView.setImageBitmap(bitmap);
            portraitBlurView.setImageBitmap(bitmap);
        }
        else {
            portraitView.setImageResource(R.drawable.clan_default_avatar);
            portraitBlurView.setImageResource(R.drawable.clan_default_avatar);
        }
        watchBlurBackground();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Events that arrive while the screen is closing are dropped before any view is touched.
        if (isFinishing()) {
            return;
        }
        loadingView.hide();
        // Runs for every code before the switch, including failures; the per-code branches below
        // then mostly act only on success.
        msg.handleError();
        switch (msg.code) {
            case 6813:
                loadingView.hide();
                // Handled only on success and only for this clan. Code 102 asks the user to
                // confirm moving, which re-applies with true. Code 104 shows server text from
                // extraArg and arg.
                if (msg.success && clanId == (int)msg.extra) {
                    if ((int)msg.data == 102) {//已加入其它家族
                        showEnterAnotherClanDialog();
                    }
                    else if ((int)msg.data == 104) {
                        ToastUtils.showText(getApplicationContext(), (String) msg.extraArg);
                        applyButton.setEnabled(false);
                        applyButton.setText((String) msg.arg);
                    }
                    else {
                        showTipDialog(ResourceManager.getInstance().getString(R.string.already_applied));
                        applyButton.setEnabled(false);
                        applyButton.setText(ResourceManager.getInstance().getString(R.string.wait_for_apply));
                    }
                }
                break;
            case 6812:
                if (msg.success) {
                    // Applies only when the current user left with data equal to 1. A banned
                    // clan closes the screen, and otherwise the info is fetched again so the view
                    // shows the user as a non-member.
                    if ((int)msg.arg == HSingApplication.getInstance().getUid() && (int)msg.data == 1) {
                        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.clan_quit));
                        if (clan.status != 0 && !TextUtils.isEmpty(clan.bannedMsg)) {
                            finish();
                        }
                        else {
                            if (quitDialog != null) {
                                quitDialog.dismiss();
                            }
                            requestClanInfo();
                        }
                    }
                }
                else {
                    // arg is checked for null first because casting a null to int would throw
                    // while unboxing.
                    if (msg.arg != null && (int) msg.arg == HSingApplication.getInstance().getUid()) {
                        if (clan.status != 0 && !TextUtils.isEmpty(clan.bannedMsg)) {
                            showQuitDialog(true);
                        }
                    }
                }
                break;
            case 6807:
                if (msg.success) {
                    // msg.extra chooses the field: 0 updates name and view, 1 updates description
                    // and view, 2 stores the notice only. Unlike refreshClanInfo, the new
                    // description is shown without collapsing blank lines.
                    String newValue = (String)msg.data;
                    switch ((int)msg.extra) {
                        case 0://name
                            clan.familyName = newValue;
                            clanNameView.setText(clan.familyName);
                            break;
                        case 1://desc
                            clan.description = newValue;
                            clanDescView.setText(clan.description);
                            break;
                        case 2://notice
                            clan.notice = newValue;
                            break;
                    }
                }
                break;
            case 104:
                if (msg.success) {
                    // On success the data is a bitmap that replaces both avatar views and triggers
                    // a new blur.
                    setPortrait((Bitmap) msg.data);
                }
                break;
            case 6803:
                // The reply must carry this screen's token and a clan whose fid matches clanId.
                // The order matters: fragments must exist before updateMenuAndTabs selects a page,
                // and clanUserInfo must be set before refreshClanInfo may open the banned dialog.
                if (msg.success && msg.data != null && msg.extra != null && requestToken == (int)msg.arg) {
                    clan = (Clan) msg.data;
                    if (clan.fid == clanId) {
                        clanUserInfo = (Clan.ClanUserInfo) msg.extra;
                        initFragments();
                        refreshClanInfo();
                        updateMenuAndTabs();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // For example, with a scroll range of 300, an offset of -300 counts as collapsed, while
        // -150 or 0 counts as expanded.
        if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            //collapsed
            if (appBarState != ExpandState.COLLAPSED) {
                appBarState = ExpandState.COLLAPSED;

                if (clan != null) {
                    ToolbarHelper.setTitleText(getToolbar(), clan.familyName);
                    getToolbar().setBackgroundColor(HSingApplication.getResColor(R.color.orange));
                }
            }
        }
        else {
            if (appBarState != ExpandState.EXPANDED) {
                appBarState = ExpandState.EXPANDED;
                ToolbarHelper.setTitleText(getToolbar(), "");
                getToolbar().setBackgroundColor(Color.TRANSPARENT);
            }
        }
        // For example, a range of 300 and offset -150 gives ratio 0.5 and alpha (int)(255 - 127.5)
        // = 127; offset 0 gives alpha 0 (clear), and -300 gives 255 (opaque orange).
        float ratio = (appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset)) * 1.0f / appBarLayout.getTotalScrollRange();
        getToolbar().setBackgroundColor(HSingApplication.getResColor(R.color.orange));
        getToolbar().getBackground().setAlpha((int) (255 - ratio * 255));
    }
}
