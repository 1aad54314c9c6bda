/*
 * Builds the signed-in user's personal page: it labels and wires every row, shows the profile,
 * counts and badges, and opens an activity or web page for each tapped row. onActivityCreated
 * binds the views once, paints the cached current user, and registers this fragment with EventBus,
 * ListenHistoryManager and GiftRankManager. refreshData runs on resume while visible or whenever
 * the page becomes visible, and fires requests whose answers come back through callbacks and
 * listener methods. Those answers write into the shared userInfo, medal lists and giftTotal fields
 * and the cached views. bindViews must therefore run before any callback or updateProfile touches
 * a view, and onDestroy removes the same registrations.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AdmireActivity;
import com.quavovo.hsing.activity.AlbumGridActivity;
import com.quavovo.hsing.activity.AvatarActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.FansListActivity;
import com.quavovo.hsing.activity.ListenersActivity;
import com.quavovo.hsing.activity.LocalRecordActivity;
import com.quavovo.hsing.activity.MedalActivity;
import com.quavovo.hsing.activity.MyGiftActivity;
import com.quavovo.hsing.activity.MyPackActivity;
import com.quavovo.hsing.activity.OnlineRecordActivity;
import com.quavovo.hsing.activity.SettingActivity;
import com.quavovo.hsing.activity.UserInfoActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.activity.WealthActivity;
import com.quavovo.hsing.dialog.SignInDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AdmireItem;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.model.Medal;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.CollectSongManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.GiftRankManager;
import com.quavovo.hsing.utils.ListenHistoryManager;
import com.quavovo.hsing.utils.MedalHelper;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.SignInManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for every row, an EventBus subscriber for the codes registered in
 * onActivityCreated, and a listener for listen-history counts and gift ranks; of the history
 * callbacks only onNewListenNum does any work.
 */
public class MeFragment extends ReportingFragment implements View.OnClickListener, EventBus.EventSubscriber, ListenHistoryManager.ListenHistoryListener, GiftRankManager.GiftRankListener{

    /**
     * Row containers found in bindViews; each is given this fragment as its click listener, and
     * onClick tells them apart by view id.
     */
    private RelativeLayout infoLayout;
    private LinearLayout collectionLayout;
    private LinearLayout focusLayout;
    private LinearLayout fansLayout;
    private LinearLayout ticketLayout;
    private LinearLayout walletLayout;
    private LinearLayout paymentLayout;
    private LinearLayout settingLayout;
    private RelativeLayout avatarLayout;
    private LinearLayout carLayout;
    private LinearLayout recordLayout;
    private LinearLayout albumLayout;
    private LinearLayout beanLayout;
    private LinearLayout vipLayout;
    private LinearLayout nobleLayout;
    private LinearLayout singerSignLayout;
    private LinearLayout singerLevelLayout;
    private LinearLayout richLevelLayout;
    private LinearLayout packLayout;
    private LinearLayout listenerLayout;
    private LinearLayout giftLayout;
    private LinearLayout medalLayout;
    private ViewGroup admireLayout;

    private TextView collectionText;//收藏
    private TextView focusText;//关注
    private TextView fansText;//粉丝
    /**
     * Profile header views; updateProfile fills them from userInfo, and onEvent can later replace
     * the avatar bitmap or the nick.
     */
    private GiftSenderView avatarView;
    private NickLayout nickLayout;
    private ImageView nobleTypeIcon;
    private TextView idText;
    private TextView vipText;
    private ImageView singerSignIcon;
    private ImageView singerLevelIcon;
    private ImageView richLevelIcon;
    /**
     * Shown or hidden only by the pack event in onEvent, from the boolean that event carries.
     */
    private ImageView packRedDot;
    private TextView richText;
    private TextView ticketText;
    private TextView listenerCountText;//谁听过歌曲
    private TextView giftText;//我的礼物
    private TextView medalText;
    private TextView dressGuideText;
    private TextView carGuideText;
    private TextView newDressText;
    private TextView checkInText;
    /**
     * Bound to the text view inside the wallet row, but it shows the user's msg field through
     * updateSignature rather than any wallet value.
     */
    private TextView msgText;
    /**
     * Running sum of gift amounts; onRankLoaded resets it to zero before every recount, so
     * repeated rank results do not pile up.
     */
    private int giftTotal;
    /**
     * Null until onActivityCreated reads the cached current user, then replaced by each non-null
     * refreshMyself result; loadMedals and loadContributors do nothing while it is null.
     */
    private UserInfo userInfo;
    /**
     * Filled only by the loadMedals callback and passed unchanged to MedalActivity; they stay null
     * until that callback runs.
     */
    private ArrayList<Medal> notOwnedMedals;
    private ArrayList<Medal> ownedMedals;
    /**
     * Three contributor avatar slots, bound in reverse: slot 2 is fragment_me_admire_1, slot 1 is
     * admire_2_riv, slot 0 is admire_3_riv; loadContributors fills slot i from list entry i.
     */
    private GiftSenderView[] admireAvatars = new GiftSenderView[3];
    /**
     * Divider above the payment row; updateProfile shows or hides it together with paymentLayout.
     */
    private View anchorLine;
    private View carLine;

    /**
     * Last value passed to onVisibleChanged; onResume reads it to choose between a full refresh
     * and only the knapsack check.
     */
    private boolean isVisiable;

    /**
     * Asks for the new-listener count of type 1; the answer comes back through onNewListenNum,
     * which only reacts to type 1.
     */
    private void loadBadges() {
        ListenHistoryManager.getInstance().requestNewListenNum(1);
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView; it runs once from
     * onActivityCreated before the first updateProfile. It sets row labels from ResourceManager,
     * caches every view the other methods use, applies visibility rules from app name and config,
     * and registers the click listeners.
     */
    private void bindViews() {
        ((TextView) getView().findViewById(R.id.tv_collects)).setText(ResourceManager.getInstance().getString(R.string.collects));
        ((TextView) getView().findViewById(R.id.tv_focus)).setText(ResourceManager.getInstance().getString(R.string.focus));
        ((TextView) getView().findViewById(R.id.tv_fans)).setText(ResourceManager.getInstance().getString(R.string.fans));
        ((TextView) getView().findViewById(R.id.tv_local_record)).setText(ResourceManager.getInstance().getString(R.string.local_record));
        ((TextView) getView().findViewById(R.id.tv_album)).setText(ResourceManager.getInstance().getString(R.string.album));
        ((TextView) getView().findViewById(R.id.tv_get_bean)).setText(ResourceManager.getInstance().getString(R.string.get_bean));
        ((TextView) getView().findViewById(R.id.tv_wallet)).setText(ResourceManager.getInstance().getString(R.string.wallet));
        ((TextView) getView().findViewById(R.id.tv_live_payment)).setText(ResourceManager.getInstance().getString(R.string.live_payment));
        ((TextView) getView().findViewById(R.id.tv_ticket)).setText(ResourceManager.getInstance().getString(R.string.ticket));
        ((TextView) getView().findViewById(R.id.tv_vip_center)).setText(ResourceManager.getInstance().getString(R.string.vip_center));
        ((TextView) getView().findViewById(R.id.tv_singer_sign)).setText(ResourceManager.getInstance().getString(R.string.singer_sign));
        ((TextView) getView().findViewById(R.id.tv_singer_level2)).setText(ResourceManager.getInstance().getString(R.string.singer_level2));
        ((TextView) getView().findViewById(R.id.tv_rich_level)).setText(ResourceManager.getInstance().getString(R.string.rich_level));
        ((TextView) getView().findViewById(R.id.fragment_me_admire_tv)).setText(ResourceManager.getInstance().getString(R.string.admire_rank));
        ((TextView) getView().findViewById(R.id.tv_who_listen_my_song)).setText(ResourceManager.getInstance().getString(R.string.who_listen_my_song));
        ((TextView) getView().findViewById(R.id.tv_my_gift)).setText(ResourceManager.getInstance().getString(R.string.my_gift));
        ((TextView) getView().findViewById(R.id.tv_my_medal)).setText(ResourceManager.getInstance().getString(R.string.my_medal));
        ((TextView) getView().findViewById(R.id.tv_setting)).setText(ResourceManager.getInstance().getString(R.string.setting));
        ((TextView) getView().findViewById(R.id.dress_tv)).setText(ResourceManager.getInstance().getString(R.string.my_avatar));
        ((TextView) getView().findViewById(R.id.car_guide)).setText(ResourceManager.getInstance().getString(R.string.guide_car));
        ((TextView) getView().findViewById(R.id.car_tv)).setText(ResourceManager.getInstance().getString(R.string.car_center));
        ((TextView) getView().findViewById(R.id.tv_noble_center)).setText(ResourceManager.getInstance().getString(R.string.noble_privilege));
        nobleTypeIcon = (ImageView) getView().findViewById(R.id.iv_noble_type);
        ((TextView) getView().findViewById(R.id.tv_pack)).setText(ResourceManager.getInstance().getString(R.string.pack));

        avatarView = (GiftSenderView) getView().findViewById(R.id.fragment_me_icon);
        nickLayout = (NickLayout) getView().findViewById(R.id.nick_layout);
        idText = (TextView) getView().findViewById(R.id.fragment_me_id);
        collectionText = (TextView) getView().findViewById(R.id.fragment_me_collection);
        focusText = (TextView) getView().findViewById(R.id.fragment_me_focus);
        fansText = (TextView) getView().findViewById(R.id.fragment_me_fans);
        vipText = (TextView) getView().findViewById(R.id.fragment_me_vip);
        singerSignIcon = (ImageView) getView().findViewById(R.id.fragment_me_singer_sign);
        singerLevelIcon = (ImageView) getView().findViewById(R.id.fragment_me_singer_level);
        richLevelIcon = (ImageView) getView().findViewById(R.id.fragment_me_rich_level);
        richText = (TextView) getView().findViewById(R.id.fragment_me_rich_tv);
        // Placeholder text for the rich level; updateProfile hides it and shows the level icon
        // only when richLv is above zero.
        richText.setText(ResourceManager.getInstance().getString(R.string.still_none));
        // Reverse order on purpose of index: the first contributor from the server lands in
        // admire_3_riv, the third in fragment_me_admire_1.
        admireAvatars[2] = (GiftSenderView) getView().findViewById(R.id.fragment_me_admire_1);
        admireAvatars[1] = (GiftSenderView) getView().findViewById(R.id.admire_2_riv);
        admireAvatars[0] = (GiftSenderView) getView().findViewById(R.id.admire_3_riv);
        listenerCountText = (TextView) getView().findViewById(R.id.fragment_me_listener);
        giftText = (TextView) getView().findViewById(R.id.fragment_me_gift);
        medalText = (TextView) getView().findViewById(R.id.fragment_me_medal);
        checkInText = (TextView) getView().findViewById(R.id.fragment_me_checkin);
        // Tapping check-in only asks SignInManager for the status; the visible result arrives
        // later as events handled in onEvent.
        checkInText.setOnClickListener(this);
        checkInText.setText(ResourceManager.getInstance().getString(R.string.go_to_sign));
        packRedDot = (ImageView) getView().findViewById(R.id.fragment_me_pack_red_iv);
        ticketText = (TextView) getView().findViewById(R.id.fragment_me_ticket);
        infoLayout = (RelativeLayout) getView().findViewById(R.id.fragment_me_info);
        collectionLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_collection_ll);
        focusLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_focus_ll);
        fansLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_fans_ll);
        walletLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_wallet);
        msgText = (TextView) getView().findViewById(R.id.fragment_me_wallet_tv);
        recordLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_record_ll);
        albumLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_album_ll);
        beanLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_bean_ll);
        vipLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_vip_ll);
        nobleLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_noble_ll);
        singerSignLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_singer_sign_ll);
        singerLevelLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_singer_level_ll);
        richLevelLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_rich_level_ll);
        admireLayout = (ViewGroup) getView().findViewById(R.id.fragment_me_admire_ll);
        listenerLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_listener_ll);
        giftLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_gift_ll);
        medalLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_medal_ll);
        avatarLayout = (RelativeLayout) getView().findViewById(R.id.fragment_me_avatar_ll);
        carLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_car_ll);
        packLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_pack);
        carLine = getView().findViewById(R.id.line_car);
        carGuideText = (TextView) getView().findViewById(R.id.car_guide);


        // The car row and its divider start visible; the app-name check below can hide them again.
        carLayout.setVisibility(View.VISIBLE);
        carLine.setVisibility(View.VISIBLE);

        View view2 = getView().findViewById(R.id.line_2);

        // For this app name the noble and car rows and the car divider are removed from layout
        // with GONE rather than hidden with INVISIBLE.
        if(ApiConfig.appName.equals("gosing")){
            nobleLayout.setVisibility(View.GONE);
            carLayout.setVisibility(View.GONE);
            carLine.setVisibility(View.GONE);
        }

        // For either of these app names the avatar row and its divider line_2 are removed.
        if(ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")){
            avatarLayout.setVisibility(View.GONE);
            view2.setVisibility(View.GONE);
        }


        dressGuideText = (TextView) getView().findViewById(R.id.dress_guide);
        dressGuideText.setText(ResourceManager.getInstance().getString(R.string.guide_dress));
        // The dress guide is hidden here, and no later code in this fragment makes it visible
        // again.
        dressGuideText.setVisibility(View.GONE);

        newDressText = (TextView) getView().findViewById(R.id.avatar_new_tv);
        // Only the text is set here; refreshData decides from two preference flags whether this
        // label is shown.
        newDressText.setText(ResourceManager.getInstance().getString(R.string.have_new_dress));

        settingLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_set_ll);

        View view1 = getView().findViewById(R.id.line_1);
        ticketLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_ticket_ll);
        // Remote config controls the ticket row; when showTicket is false the row and its divider
        // line_1 are both removed.
        if (!Analytics.getConfig().showTicket) {
            view1.setVisibility(View.GONE);
            ticketLayout.setVisibility(View.GONE);
        }

         View view4 = getView().findViewById(R.id.line_4);
        // The rich level row and its divider line_4 stay only on the special channel.
        if (!ApiConfig.isSpecialChannel()) {
            view4.setVisibility(View.GONE);

            richLevelLayout.setVisibility(View.GONE);
        }

        // Their visibility is not decided here; updateProfile sets both from the user's anchor
        // flag each time it runs.
        anchorLine = getView().findViewById(R.id.line_3);
        paymentLayout = (LinearLayout) getView().findViewById(R.id.fragment_me_payment_ll);

        // Rows that were hidden above still get the listener, so they work again if their
        // visibility changes later.
        infoLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);
        focusLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        beanLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        nobleLayout.setOnClickListener(this);
        singerSignLayout.setOnClickListener(this);
        singerLevelLayout.setOnClickListener(this);
        richLevelLayout.setOnClickListener(this);
        admireLayout.setOnClickListener(this);
        listenerLayout.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        medalLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        ticketLayout.setOnClickListener(this);
        paymentLayout.setOnClickListener(this);
        avatarLayout.setOnClickListener(this);
        carLayout.setOnClickListener(this);
        packLayout.setOnClickListener(this);
    }

    /**
     * Fetches up to three users who contributed most to the current user and draws them into
     * admireAvatars. It is a GET to ApiConfig.indexUrl, and it returns at once when userInfo is
     * still null.
     */
    private void loadContributors() {
        if (null == userInfo) {
            return;
        }

        // peerUid is the profile owner, while uid and token identify the app session; limit 3
        // matches the number of avatar slots.
        HashMap<String, Object> p = new HashMap<>();
        p.put("action", "GetUserContributeList");
        p.put("peerUid", userInfo.uid);
        p.put("limit", 3);
        p.put("uid", HSingApplication.getInstance().getUid());
        p.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.indexUrl, "GetUserContributeList", ApiClient.HttpMethod.GET, p,
                new ApiClient.Callback() {
                    @Override
                    public void onResult(int retCode, String retBody, int flagI, Object payloadJ) {
                        // The response can arrive after the host activity has gone, so the views
                        // are left alone in that case.
                        if (null == getActivity() || getActivity().isFinishing()) {
                            return;
                        }

                        // Only HTTP 200 is parsed; any other code leaves the avatars as they were.
                        if (retCode == 200) {
                            try {
                                JSONObject retObj = new JSONObject(retBody);
                                // A body that ResponseParser reports as having no error code is
                                // treated as success, and its data object holds the list.
                                if (ResponseParser.hasNoCode(retObj)) {
                                    JSONObject data = ResponseParser.getResponseData(retObj);
                                    if (data != null) {
                                        data.getInt("count");
                                        JSONArray list = data.getJSONArray("list");
                                        if (list != null) {
                                            ArrayList<UserItem> contributors = new ArrayList<>();
                                            int sz = list.length();
                                            // The i < 3 bound keeps the index inside
                                            // admireAvatars. A list of 5 fills slots 0 to 2; a
                                            // list of 2 fills slots 0 and 1 and leaves slot 2 as
                                            // it was.
                                            for (int i = 0; i < sz && i < 3; i++) {
                                                UserItem item = AdmireItem.parseFromJson(list.getJSONObject(i));
                                                UserInfo user = item.mUserInfo;
                                                contributors.add(item);
                                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) admireAvatars[i].getLayoutParams();
                                                // Each contributor avatar is forced to a 34 dp
                                                // square, whatever size the layout file gives it.
                                                lp.width = lp.height = ScreenUtils.dipToPx(34.0f);
                                                // Every avatar except the one for the list's last
                                                // entry gets a 5.3 dp start margin. With 3 entries
                                                // slots 0 and 1 get it; with 2 entries only slot 0;
                                                // with 5 entries all three, since i never reaches 4.
                                                if (i != list.length() - 1) {
                                                    // setMarginStart exists from API 17; older devices
                                                    // fall back to leftMargin, which is the same side in
                                                    // left-to-right layouts.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                        lp.setMarginStart(ScreenUtils.dipToPx(5.3f));
                                                    } else {
                                                        lp.leftMargin = ScreenUtils.dipToPx(5.3f);
                                                    }
                                                }
                                                admireAvatars[i].setNobleScale(user.isNoble(), user.nb_type);
                                                admireAvatars[i].setAvatarUrl(user.getSmallHeadImg());
                                                admireAvatars[i].setVipInfo(user.isVip(), user.mVipLevel,user.mIdentity);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged; avatars already updated
                                // earlier in the loop keep their new values.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                0, null);
    }

    /**
     * Reloads everything the page shows. It first applies the guide and new-dress flags from
     * preferences, then starts each remote load. The loads are not awaited; each result comes back
     * through its own callback or listener method.
     */
    private void refreshData() {
        // The car guide stays visible while the first-click flag is set; onClick clears that flag
        // when the car row is opened, so the next refresh hides it.
        if (AppPreferences.getInstance().isFirstClickCar() && carGuideText != null) {
            carGuideText.setVisibility(View.VISIBLE);
        } else if (carGuideText != null) {
            carGuideText.setVisibility(View.GONE);
        }

        // The new-dress label is shown only when key_avatar_me_new_dress is false and
        // key_avatar_my_store_new is true. It is hidden when the first flag is true. When both are
        // false its visibility is left unchanged.
        if (!AppPreferences.getInstance().getBoolean("key_avatar_me_new_dress", false)) {
            if (AppPreferences.getInstance().getBoolean("key_avatar_my_store_new", false) && newDressText != null) {
                newDressText.setVisibility(View.VISIBLE);
            }
        } else if (newDressText != null) {
            newDressText.setVisibility(View.GONE);
        }

        // The rank result for this uid arrives in onRankLoaded, which rebuilds giftTotal and the
        // gift count text.
        GiftRankManager.getInstance().requestUserGiftRank(HSingApplication.getInstance().getUid());
        // loadMedals and loadContributors read userInfo as it is at this moment, which can be
        // older than what refreshMyself is about to return.
        loadMedals();
        loadContributors();
        loadBadges();
        // A null user is ignored, so the page keeps the old profile; a non-null one replaces
        // userInfo and triggers a full repaint.
        UserInfoManager.getInstance().refreshMyself(new UserInfoManager.MyselfCallback() {
            @Override
            public void onResult(UserInfo user) {
                if (user != null) {
                    userInfo = user;
                    updateProfile();
                }
            }
        });
        // Uses userInfo as it stands at call time; the refreshMyself callback does not call it
        // again.
        updateSignature();
        AvatarApi.getInstance().getUserInfo(HSingApplication.getInstance().getUid());
        GiftSender.getInstance().checkKnapsack();

    }

    /**
     * Loads the owned and unowned medal lists for userInfo.uid and shows how many are owned; it
     * does nothing while userInfo is null.
     */
    private void loadMedals() {
        if (null == userInfo) {
            return;
        }

        MedalHelper.fetchMedalList(userInfo.uid, new MedalHelper.MedalListCallback() {
            @Override
            public void onMedalsLoaded(ArrayList<Medal> owned, ArrayList<Medal> unowned) {
                // The callback can outlive the host activity, so nothing is stored or shown once
                // it has gone.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                ownedMedals = owned;
                notOwnedMedals = unowned;
                // Both lists are kept for MedalActivity even when null, and a null owned list is
                // shown as a count of 0.
                if (null != medalText) {
                    if (owned != null) {
                        medalText.setText(String.valueOf(owned.size()));
                    } else {
                        medalText.setText("0");
                    }
                }
            }
        });
    }

    /**
     * Writes userInfo.msg into msgText, and clears the text when there is no user or the message
     * is empty; it returns early when bindViews has not run yet.
     */
    private void updateSignature() {
        if (null == msgText) {
            return;
        }

        if (null == userInfo || TextUtils.isEmpty(userInfo.msg)) {
            msgText.setText("");
        } else {
            msgText.setText(userInfo.msg);
        }
    }

    /**
     * Repaints the whole header and the counters from userInfo; it is called from
     * onActivityCreated and from the refreshMyself callback. It returns without changes when the
     * activity is gone or the fragment is detached.
     */
    private void updateProfile() {
        if (null == getActivity() || getActivity().isFinishing() || isDetached()) {
            return;
        }

        // Shows the local follow count first; the same view is set again further down from
        // userInfo.focusNum.
        focusText.setText(FriendManager.getInstance().getFocus().size() + "");
        avatarView.setAvatarUrl(userInfo.getSmallHeadImg());
        avatarView.setVipInfo(userInfo.isVip(), userInfo.mVipLevel, userInfo.mIdentity);
        avatarView.setIdentity(userInfo.mIdentity);
        // The header avatar is set to 54 dp wide and 56 dp high before the noble scale is applied.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        lp.height = ScreenUtils.dipToPx(56.0f);
        lp.width = ScreenUtils.dipToPx(54.0f);
        avatarView.setNobleScale(userInfo.isNoble(), userInfo.nb_type);
        nickLayout.setNick(userInfo.nick);
        nickLayout.applyNickStyle(userInfo.isNoble(), userInfo.nb_type);
        // mIsVip picks one of three styles. A value of 1 shows a small white-on-red tag such as
        // vip_tag plus "3" for level 3 and turns the nick red. A value of 2 shows the activate
        // text in orange. Any other value shows the know-privilege text; both of those last two
        // styles use a dark gray nick.
        if (userInfo.mIsVip == 1) {
            vipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.3f);
            vipText.setText(ResourceManager.getInstance().getString(R.string.vip_tag) + userInfo.mVipLevel);
            vipText.setTextColor(HSingApplication.getResColor(R.color.pure_white));
            vipText.setBackgroundResource(R.drawable.shape_bg_red4);
            vipText.setPadding(ScreenUtils.dipToPx(getContext(), 5.0f), 0, ScreenUtils.dipToPx(getContext(), 5.0f), 0);
            nickLayout.getNickTextView().setTextColor(getResources().getColor(R.color.red));
        } else if (userInfo.mIsVip == 2) {
            vipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.3f);
            vipText.setText(ResourceManager.getInstance().getString(R.string.activate_vip));
            vipText.setTextColor(HSingApplication.getResColor(R.color.orange));
            vipText.setBackgroundResource(R.color.transparent);
            vipText.setPadding(0, 0, 0, 0);
            nickLayout.getNickTextView().setTextColor(0xFF333333);
        } else {
            vipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.3f);
            vipText.setText(ResourceManager.getInstance().getString(R.string.know_vip_privilege));
            vipText.setTextColor(HSingApplication.getResColor(R.color.orange));
            vipText.setBackgroundResource(R.color.transparent);
            vipText.setPadding(0, 0, 0, 0);
            nickLayout.getNickTextView().setTextColor(0xFF333333);
        }
        // The nick size is set after the VIP branch, so every style uses 15.33 dp.
        nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
        nickLayout.setIdentity(userInfo.mIdentity);
        // Locale.US keeps the uid digits ASCII whatever the device locale is.
        idText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.uid_d_1), userInfo.uid));
        focusText.setText(String.valueOf(userInfo.focusNum));
        fansText.setText(String.valueOf(userInfo.fansNum));
        collectionText.setText("" + CollectSongManager.getInstance().getCollectedCount());
        // The drawable is looked up by a name built at runtime from singerTitleLv; for example,
        // level 5 looks for song_friends_5 in the app package.
        singerSignIcon.setImageResource(getResources().getIdentifier("song_friends_" + userInfo.singerTitleLv, "drawable", HSingApplication.getInstance().getPackageName()));
        // The name suffix here is PageMath.pageCount of singerLv after the prefix song_friends_o.
        singerLevelIcon.setImageResource(getResources().getIdentifier("song_friends_o" + PageMath.pageCount(userInfo.singerLv), "drawable", HSingApplication.getInstance().getPackageName()));
        // A rich level of zero or below shows the placeholder text instead of an icon.
        if (userInfo.richLv > 0) {
            richText.setVisibility(View.GONE);
            richLevelIcon.setVisibility(View.VISIBLE);
            richLevelIcon.setImageResource(UserInfo.getRichLvResIdS(userInfo.richLv));
        } else {
            richText.setVisibility(View.VISIBLE);
            richLevelIcon.setVisibility(View.GONE);
        }
        if (medalText.getText() == null) {
            medalText.setText("0");
        }
        // The ticket count is shown followed by the unit string from resources.
        ticketText.setText(userInfo.mMusicTicketNum + ResourceManager.getInstance().getString(R.string.zhang));
        // Only anchors see the payment row and its divider.
        if (userInfo.mAnchor == UserInfo.USER_ANCHOR) {
            anchorLine.setVisibility(View.VISIBLE);
            paymentLayout.setVisibility(View.VISIBLE);
        } else {
            anchorLine.setVisibility(View.GONE);
            paymentLayout.setVisibility(View.GONE);
        }
        // The icon is hidden first and only shown for noble users. nb_type values 100 to 600 in
        // steps of 100 each choose a drawable; any other value leaves the icon visible with
        // whatever image it had before.
        nobleTypeIcon.setVisibility(View.GONE);
        if (userInfo.isNoble()) {
            nobleTypeIcon.setVisibility(View.VISIBLE);
            switch (userInfo.nb_type) {
                case 100:
                    nobleTypeIcon.setImageResource(R.drawable.nanjue);
                    break;
                case 200:
                    nobleTypeIcon.setImageResource(R.drawable.zijue);
                    break;
                case 300:
                    nobleTypeIcon.setImageResource(R.drawable.bojue);
                    break;
                case 400:
                    nobleTypeIcon.setImageResource(R.drawable.houjue);
                    break;
                case 500:
                    nobleTypeIcon.setImageResource(R.drawable.gongjue);
                    break;
                case 600:
                    nobleTypeIcon.setImageResource(R.drawable.huangdi);
                    break;
            }
        }
        // The fill-brief prompt is offered at most once. The flag defaults to true and is set to
        // false after the first pass whether or not the prompt was shown, so a user who already
        // had a signature never sees it.
        if (AppPreferences.getInstance().getBoolean("fill_brief_me", true)) {
            if (TextUtils.isEmpty(userInfo.sign)) {
                // Closing the tip and tapping its text both hide it; tapping the text also opens
                // UserInfoActivity.
                final View fillBriefLayout = getView().findViewById(R.id.fill_brief_tip_layout);
                fillBriefLayout.setVisibility(View.VISIBLE);
                ((ImageView) fillBriefLayout.findViewById(R.id.fill_brief_tip_close_iv)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fillBriefLayout.setVisibility(View.GONE);
                    }
                });
                TextView fillBriefTv = (TextView) fillBriefLayout.findViewById(R.id.fill_brief_tip_tv);
                fillBriefTv.setText(HSingApplication.getResString(R.string.fill_brief));
                fillBriefTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fillBriefLayout.setVisibility(View.GONE);
                        startActivity(new Intent(getActivity(), UserInfoActivity.class));
                    }
                });
            }
            AppPreferences.getInstance().putBoolean("fill_brief_me", false);
        }
    }

    /**
     * A true state selects the view and shows the go-to-sign text; false deselects it and shows
     * the finished text. onEvent is the only caller.
     */
    private void updateCheckInState(boolean state) {
        if (state) {
            checkInText.setSelected(true);
            checkInText.setText(R.string.go_to_sign);
        } else {
            checkInText.setSelected(false);
            checkInText.setText(R.string.go_to_sign_finished);
        }
    }

    /**
     * The layout is inflated without attaching to the container; its views are looked up later, in
     * bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Subscribes to a fixed list of event codes; onEvent switches on the code, and a code with
        // no case there has no effect.
        EventBus.getInstance().register(this, new int[] {104, 401, 3901, 6701, 10107, 10108, 6203});
        ListenHistoryManager.getInstance().addListener(this);
        GiftRankManager.getInstance().addListener(this);
        // bindViews has to come before updateProfile, because updateProfile writes into the fields
        // bindViews fills.
        bindViews();
        userInfo = UserInfoManager.getInstance().getCurrentUser();
        updateProfile();
    }

    /**
     * Undoes the three registrations made in onActivityCreated, so the singletons stop calling a
     * dead fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        ListenHistoryManager.getInstance().removeListener(this);
        GiftRankManager.getInstance().removeListener(this);
    }

    /**
     * A full refresh only happens when the page is visible; otherwise the knapsack check still
     * runs, so the pack state is rechecked on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisiable) {
            refreshData();
        } else {
            GiftSender.getInstance().checkKnapsack();
        }
    }

    /**
     * Becoming visible triggers a full refresh; becoming hidden only records the flag.
     */
    @Override
    public void onVisibleChanged(boolean visible) {
        isVisiable = visible;
        if (isVisiable) {
            refreshData();
        }
    }

    /**
     * Routes each row tap by view id. Web rows open BaseWebViewActivity with a URL from ApiConfig
     * in base_webview_url. Some rows launch through ActivityNavigator.startActivitySafely and the
     * rest through startActivity directly.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.fragment_me_wallet:
                ActivityNavigator.openWallet((Context) getActivity());
                break;
            case R.id.fragment_me_bean_ll://赚宝豆
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.taskUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_album_ll://相册
                intent = new Intent(getActivity(), AlbumGridActivity.class);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_vip_ll://vip中心
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.memberUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_noble_ll://贵族专区
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.nobilityUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_singer_sign_ll://歌手头衔
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.rankTitleUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_singer_level_ll://歌手等级
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.rankUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_rich_level_ll://财富等级
                intent = new Intent(getActivity(), WealthActivity.class);
                startActivity(intent);
                break;
            case R.id.fragment_me_admire_ll://爱慕排行
                intent = new Intent(getActivity(), AdmireActivity.class);
                // The whole userInfo object goes to AdmireActivity as an extra.
                intent.putExtra("userInfo", userInfo);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_listener_ll://谁听过我的歌
                intent = new Intent(getActivity(), ListenersActivity.class);
                intent.putExtra("from_activity", 1);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_gift_ll://我的礼物
                startActivity(new Intent(getActivity(), MyGiftActivity.class));
                break;
            case R.id.fragment_me_medal_ll://我的勋章
                intent = new Intent(getActivity(), MedalActivity.class);
                intent.putExtra("extra_uid", userInfo.uid);
                // The medal lists go as they are, so they are null when the medal callback has not
                // run yet.
                intent.putExtra("extra_medal_own", ownedMedals);
                intent.putExtra("extra_medal_not_own", notOwnedMedals);
                startActivity(intent);
                break;
            case R.id.fragment_me_pack:
                startActivity(new Intent(getActivity(), MyPackActivity.class));
                break;
            case R.id.fragment_me_avatar_ll:
                intent = new Intent(getActivity(), AvatarActivity.class);
                intent.putExtra("extra_uid", userInfo.uid);
                startActivity(intent);
                // The dress first-click flag is cleared only after the activity has been started.
                AppPreferences.getInstance().setFirstClickDress(false);
                break;
            case R.id.fragment_me_car_ll:
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.autoUrl);
                startActivity(intent);
                // 清除飞车的红点
                AppPreferences.getInstance().setFirstClickCar(false);
                break;
            case R.id.fragment_me_info://个人信息
                intent = new Intent(getActivity(), UserSpaceActivity.class);
                intent.putExtra("uid", HSingApplication.getInstance().getUid());
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_collection_ll://收藏
                intent = new Intent(getActivity(), OnlineRecordActivity.class);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_focus_ll://关注
                intent = new Intent(getActivity(), FansListActivity.class);
                // Query type 1 opens the follow list and type 2 the fans list in the same
                // activity.
                intent.putExtra("extra_query_type", 1);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_fans_ll://粉丝
                intent = new Intent(getActivity(), FansListActivity.class);
                intent.putExtra("extra_query_type", 2);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_set_ll://设置
                intent = new Intent(getActivity(), SettingActivity.class);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_record_ll://本地乐库
                intent = new Intent(getActivity(), LocalRecordActivity.class);
                ActivityNavigator.startActivitySafely(getActivity(), intent);
                break;
            case R.id.fragment_me_ticket_ll://音乐券
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.musicTicketUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_payment_ll:
                intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.earningsUrl);
                startActivity(intent);
                break;
            case R.id.fragment_me_checkin:
                // The true argument asks for a status check from the user's tap; the outcome
                // returns as events handled in onEvent.
                SignInManager.getInstance().requestSignInStatus(true);
                break;

        }
    }

    /**
     * Applies registered events to the views; it does nothing while the fragment has no activity.
     */
    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (getActivity() == null) {
            return;
        }

        switch (event.code) {
            case 104:
                if (event.success) {
                    // For this code event.data must hold a Bitmap, which replaces the avatar image
                    // directly.
                    Bitmap bm = (Bitmap) event.data;
                    avatarView.setAvatar(bm);
                }
                break;
            case 401:
                if (event.success) {
                    // event.extra must be an Integer; only type 1 changes the nick, and the 15.33
                    // dp size is applied again as in updateProfile.
                    int type = (Integer) event.extra;
                    if (type == 1) {
                        nickLayout.setNick(event.data.toString());
                        nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
                    }
                }
                break;
            case 3901:
                if (event.success) {
                    // The collection count is taken from event.data as given by the event.
                    collectionText.setText(String.valueOf(event.data));
                }
                break;
            case 6203:
                if (event.success) {
                    // event.data must be a Boolean; true shows the pack red dot and false hides
                    // it.
                    boolean isHasGiftMemu = (boolean) event.data;
                    packRedDot.setVisibility(isHasGiftMemu ? View.VISIBLE : View.GONE);
                }
                break;
            case 10107:
                if(event.success){
                    // This code always shows the finished state, whatever its data holds.
                    updateCheckInState(false);
                }
                break;
            case 10108:
                if(event.success){
                    // event.data is the sign-in flag. The dialog is built only while the
                    // fragment's user-visible hint is set, from a Bundle in payloadN with keys
                    // process, left, isVip, vipLevel, ratio and carImg, and a day list in
                    // payloadI.
                    boolean success = (boolean) event.data;
                    updateCheckInState(success);
                    if (getUserVisibleHint()) {
                        Bundle bundle = (Bundle) event.payloadN;
                        ArrayList<SignInDialog.SignInDay> signInDays = (ArrayList<SignInDialog.SignInDay>) event.payloadI;
                        showCarDialog(success, bundle.getInt("process"), bundle.getInt("left"), signInDays, bundle.getInt("isVip"), bundle.getInt("vipLevel"), bundle.getDouble("ratio"),bundle.getString("carImg"),event);
                    }
                }
                break;
        }
    }

    private void showCarDialog(boolean success, int totalDay, int noReceive, ArrayList<SignInDialog.SignInDay> signInDays,int vipState,int vipLevel,double ratio,String carImg,EventBus.EventMessage event) {
        // The dialog is skipped only when the event's extra flag and success are both false. For
        // example, success false with extra true still shows it.
        if (((boolean) event.extra || success) == false) return;

        SignInDialog dialog = new SignInDialog(getActivity());
        dialog.updateData(success, totalDay, noReceive, signInDays,vipState,vipLevel,ratio,carImg);
        dialog.showDialog(true);
    }

    /**
     * Listener history lists are not used on this page; only the new-listener count matters here.
     */
    @Override
    public void onMyListenHistory(int retCode, int uid, boolean fromLocal, long serverTime, ArrayList<ListenerItem> listeners) {
    }

    @Override
    public void onSongListenHistory(int uid, int songId, int offset, boolean fromLocal, long serverTime, ArrayList<ListenerItem> listeners) {
    }

    @Override
    public void onCachedListenHistory(boolean fromLocal, int uid, int type, ArrayList<ListenerItem> listeners) {
    }

    /**
     * Only locally sourced counts of type 1 reach the badge. Zero or less hides it, 100 or more
     * shows "99+" with 6.67 dp side padding, and anything between shows the number without
     * padding. For example, 150 gives "99+" and 42 gives "42".
     */
    @Override
    public void onNewListenNum(boolean fromLocal, int newNum, int type) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (fromLocal) {
            if (1 == type) {
                if (newNum <= 0) {
                    listenerCountText.setVisibility(View.GONE);
                } else if (newNum >= 100) {
                    listenerCountText.setVisibility(View.VISIBLE);
                    listenerCountText.setPadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 6.67f), 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 6.67f), 0);
                    listenerCountText.setText("99+");
                } else {
                    listenerCountText.setVisibility(View.VISIBLE);
                    listenerCountText.setPadding(0, 0, 0, 0);
                    listenerCountText.setText(String.valueOf(newNum));
                }
            }
        }
    }

    /**
     * Purchase and permission results from the history listener have no effect on this page.
     */
    @Override
    public void onBuyMusicResult(boolean fromLocal, boolean success, int uid, int songId) {
    }


    @Override
    public void onCheckPermissionResult(boolean fromLocal, boolean permit, int uid, int songId) {
    }


    /**
     * Page-in and page-out reporting hooks required by ReportingFragment; this page sends nothing.
     */
    @Override
    protected void reportPageIn() {
    }

    @Override
    protected void reportPageOut() {
    }

    /**
     * Sums the amounts of all three ranked gift lists into the gift count. Results for another uid
     * and results that are not from local data are ignored. Each list must be non-null, because
     * isEmpty is called on it directly.
     */
    @Override
    public void onRankLoaded(boolean fromLocal, int myUid, ArrayList<FriendsSongMenuGiftItem> lordPicks, ArrayList<FriendsSongMenuGiftItem> admirePicks, ArrayList<FriendsSongMenuGiftItem> sameCity) {
        if (!(HSingApplication.getInstance().getUid() == myUid)) {
            return;
        }
        if (fromLocal) {
            // Summing starts from zero each time. For example, amounts 10 and 5 in lordPicks, 3 in
            // admirePicks and an empty sameCity give 18.
            giftTotal = 0;
            if (!lordPicks.isEmpty()) {
                int size = lordPicks.size();
                for (int i = 0; i < size; i++) {
                    FriendsSongMenuGiftItem item = lordPicks.get(i);
                    giftTotal += item.mAmount;
                }
            }
            if (!admirePicks.isEmpty()) {
                int size = admirePicks.size();
                for (int i = 0; i < size; i++) {
                    FriendsSongMenuGiftItem item = admirePicks.get(i);
                    giftTotal += item.mAmount;
                }
            }
            if (!sameCity.isEmpty()) {
                int size = sameCity.size();
                for (int i = 0; i < size; i++) {
                    FriendsSongMenuGiftItem item = sameCity.get(i);
                    giftTotal += item.mAmount;
                }
            }
            // giftText is null until bindViews runs, so a rank result that arrives earlier only
            // updates giftTotal.
            if (null != giftText) {
                giftText.setText(giftTotal + "");
            }
        }
    }
}
