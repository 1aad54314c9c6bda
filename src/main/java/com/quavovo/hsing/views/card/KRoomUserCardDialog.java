/*
 * Builds a full-screen card dialog that shows one room user's avatar, nick, noble marks, fan
 * count, zone and signature, with a bottom menu whose buttons depend on the viewer's role. The
 * constructor inflates one of two layouts by type (0 gives the KTV layout, any other value the
 * radio layout), subscribes to event codes 6103 and 6104, then finds views and attaches click
 * handlers. Callers use showUserInfo, which binds the cached KRoomUserInfo at once and asks
 * UserInfoManager for fresh data; onResult hands the cached object and the result to
 * KRoomUserInfo.convertKroomFromUserInfo and binds the cached object again. Follow and unfollow go
 * through FriendManager tagged 6103 and 6104, and onEvent repaints the follow button when those
 * results arrive while the card is showing.
 */
package com.quavovo.hsing.views.card;

import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.ToastUtils;

import java.util.Locale;

/**
 * This is the user card dialog shown in a room. It binds cached user info, refreshes it from
 * UserInfoManager, and updates the follow button from FriendManager events.
 */
public class KRoomUserCardDialog extends BaseDialog implements View.OnClickListener, EventBus.EventSubscriber, UserInfoManager.UserInfoCallback {
    protected GiftSenderView avatarView;
    protected NickLayout nickLayout;
    protected TextView fansText;
    protected TextView areaText;
    protected TextView descText;
    protected TextView focusText;
    protected TextView commentText;
    protected TextView managerText;
    protected LinearLayout bottomLayout;
    
    /**
     * Menu mode read by updateMenuByRelation: 1 is viewing yourself, 2 a guest viewer, 3 a VIP
     * viewer, 4 an admin viewer and 5 the owner. The constructor sets it first, and updateRelation
     * recomputes it on every bind when the viewer's own room record is found.
     */
    protected int relation;
    
    /**
     * The user being shown. bindUserInfo and showUserInfo set it, the mute, manager and comment
     * actions receive it, and onResult rebinds this same object after the refresh.
     */
    protected KRoomUserInfo userInfo;
    protected Activity activity;
    /**
     * Root of the inflated layout. Every findViewById goes through it, and onCreate later installs
     * it as the window content.
     */
    protected RelativeLayout contentView;


    private ImageView sexIcon, singerTitleIcon, singerLevelIcon;//电台头像dialog 上的星级、歌手等级等显示
    private ImageView nobleBg, nobleIcon;

    /**
     * Notified through onBeforeLoad just before showUserInfo starts its refresh. showUserInfo
     * calls it without a null check, so setCallback must come first.
     */
    protected Callback callback;
    /**
     * Receives mute, manager and comment taps with the tapped view id and the current userInfo.
     * When it is null, those taps only report analytics (comment) or do nothing.
     */
    protected CardMuteListener clickListener;
    private int type;//0:ktv 1:电台
    /**
     * Holds the latest unfollow confirmation; showCancelFocusDialog replaces it with a new
     * instance on every call.
     */
    protected ConfirmDialog confirmDialog;

    /**
     * relation gives the starting menu mode and type picks the layout. The event subscription made
     * here is removed only by unregister, not by dismiss.
     */
    public KRoomUserCardDialog(Activity context, int relation, int type) {
        super(context, R.style.dialog);
        activity = context;
        this.relation = relation;
        this.type = type;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.type ==0)
            contentView = (RelativeLayout) inflater.inflate(R.layout.kroom_card_popup, null);
        else
            contentView = (RelativeLayout) inflater.inflate(R.layout.radio_card_popup, null);
        // Subscribes to the two codes this dialog passes to FriendManager.focusUser and
        // unfocusUser, so their results reach onEvent.
        EventBus.getInstance().register(this, new int[]{6103, 6104});
        // Views must be found before listeners are attached, because initListeners uses the fields
        // that initViews sets.
        initViews();
        initListeners();
    }

    /**
     * Finds the views and sets the fixed button texts. The mute label is looked up only for type
     * 0, and the report label and the sex, singer title and level icons only for other types.
     */
    private void initViews() {
        nobleIcon = contentView.findViewById(R.id.iv_card_popup_noble);
        avatarView = (GiftSenderView) contentView.findViewById(R.id.kroom_card_avatar_riv);
        nickLayout = (NickLayout) contentView.findViewById(R.id.nick_layout);
        fansText = (TextView) contentView.findViewById(R.id.kroom_card_fans_tv);
        areaText = (TextView) contentView.findViewById(R.id.kroom_card_area_tv);
        descText = (TextView) contentView.findViewById(R.id.kroom_card_desc_tv);


        RelativeLayout contentLayout = (RelativeLayout) contentView.findViewById(R.id.content_rlayout);
        bottomLayout = (LinearLayout) contentView.findViewById(R.id.kroom_card_bottom_Llayout);
        nobleBg = contentView.findViewById(R.id.iv_noble_bg);

        commentText = (TextView) contentView.findViewById(R.id.kroom_card_comment_tv);
        commentText.setText(ResourceManager.getInstance().getString(R.string.friends_song_comment_layout_answer));
        focusText = (TextView) contentView.findViewById(R.id.kroom_card_focus_tv);
        focusText.setText(ResourceManager.getInstance().getString(R.string.focus));
        managerText = (TextView) contentView.findViewById(R.id.kroom_card_manager_tv);
        managerText.setText(ResourceManager.getInstance().getString(R.string.manager));

        // The menu starts visible; updateMenuByRelation may hide it later when the card shows the
        // viewer's own profile.
        bottomLayout.setVisibility(View.VISIBLE);
        if (type == 0) {
            ((TextView) contentView.findViewById(R.id.kroom_card_mute_tv)).setText(ResourceManager.getInstance().getString(R.string.ban_to_post));
        }else {
            ((TextView) contentView.findViewById(R.id.report_enter)).setText(ResourceManager.getInstance().getString(R.string.report));
        }

        // These three fields stay null for type 0, and bindUserInfo touches them only in its
        // non-zero branch.
        if (type != 0) {
            sexIcon = contentView.findViewById(R.id.radio_sex);
            singerTitleIcon = contentView.findViewById(R.id.radio_singer_title);
            singerLevelIcon = contentView.findViewById(R.id.radio_singer_level);
        }
        
    }

    /**
     * Every listener routes to onClick. The mute view is wired only for type 0, matching
     * initViews.
     */
    private void initListeners() {
        avatarView.setOnClickListener(this);
        commentText.setOnClickListener(this);
        focusText.setOnClickListener(this);
        managerText.setOnClickListener(this);
        contentView.findViewById(R.id.kroom_card_close).setOnClickListener(this);
        if (type == 0) {
            contentView.findViewById(R.id.kroom_card_mute_tv).setOnClickListener(this);
        }
    }
    
    /**
     * Hides parts of the bottom menu by relation. Case 1 hides the whole bar. Cases 2 and 3 hide
     * the manager button. Case 4 shows it unless the shown user already holds the owner, admin or
     * VIP role; for example, an admin viewing a VIP gets no manager button. Case 5 always shows
     * it. This method only hides the bar and never shows it again, so updateRelation makes the bar
     * visible before each call.
     */
    private void updateMenuByRelation(int relation) {
        switch (relation) {
        case 1: // 主动用户,看自己的信息
            bottomLayout.setVisibility(View.GONE);
            break;
        case 2: // 被动用户
        case 3:
            managerText.setVisibility(View.GONE);
            break;
        case 4:
            if (userInfo != null && (userInfo.getRole() == KRoomUserInfo.ROLE_OWNER || userInfo.getRole() == KRoomUserInfo.ROLE_ADMIN || userInfo.getRole() == KRoomUserInfo.ROLE_VIP)) {
                managerText.setVisibility(View.GONE);
            } else {
                managerText.setVisibility(View.VISIBLE);
            }
            break;
        case 5:
            managerText.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    /**
     * Sets the large frame behind the avatar for the marquis, duke and emperor noble types and
     * clears it for any other type. The parameter shadows the type field; the field is checked
     * first, so a card with type 1 leaves its frame untouched.
     */
    private void updateNobleBackground(int type) {
        if (this.type == 1) {
            return;
        } else {
            switch (type) {
                case UserInfo.NOBLE_TYPE_MARQUIS: {nobleBg.setBackgroundResource(R.drawable.frame_big_houjue); break;}
                case UserInfo.NOBLE_TYPE_DUKE: {nobleBg.setBackgroundResource(R.drawable.frame_big_gongjue); break;}
                case UserInfo.NOBLE_TYPE_EMPEROR: {nobleBg.setBackgroundResource(R.drawable.frame_big_huangdi); break;}
                default: {nobleBg.setBackground(null);break;}
            }
        }
    }

    public KRoomUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Undoes the constructor's EventBus registration. dismiss does not do this, so the owner calls
     * it when the dialog is no longer needed.
     */
    public void unregister() {
        EventBus.getInstance().unregister(this);
    }

    /**
     * The close event is reported after the window is dismissed, and only when a room exists and
     * is not a radio room.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room != null && !room.isRadio()) {
            Analytics.reportEvent(100139);
        }
    }

    /**
     * Dispatches by view id. An avatar tap opens the user's space when a uid is known and then
     * closes the card either way. Mute and manager taps go to clickListener. The follow button
     * either asks to confirm an unfollow or sends a follow request.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.kroom_card_close:
                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.kroom_card_avatar_riv:
                // Uid 0 means there is no user to open, so the card just closes.
                if (userInfo != null && userInfo.getUid() != 0) {
                    KRoom room = KRoomHandler.getInstance().getRoom();
                    if (room != null && !room.isRadio()) {
                        Analytics.reportEvent(100140);
                    }
                    // 进入个人中心
                    Intent i = new Intent(HSingApplication.getInstance(), UserSpaceActivity.class);
                    // The target uid travels in the uid extra. The intent is built on the
                    // application context and launched through
                    // ActivityNavigator.startActivitySafely, not through this dialog's activity.
                    i.putExtra("uid", userInfo.getUid());
                    ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), i);
                }
                dismiss();
                break;
            case R.id.kroom_card_mute_tv:
            case R.id.kroom_card_manager_tv:
                if (clickListener != null) {
                    clickListener.onAction(view.getId(), userInfo);
                }
                break;
            case R.id.kroom_card_focus_tv:
                // If the user is already followed, a confirmation is shown instead of acting at
                // once. Otherwise the network is checked and focusUser is called with tag 6103;
                // the button changes only when the 6103 event reaches onEvent.
                int uid = userInfo.getUid();
                if (FriendManager.getInstance().isFocused(uid)) {
                    showCancelFocusDialog(uid);
                    break;
                }
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    break;
                } else {
                    KRoom room = KRoomHandler.getInstance().getRoom();
                    if (room != null && !room.isRadio()) {
                        Analytics.reportEvent(100142);
                    }
                }
                FriendManager.getInstance().focusUser(uid, 6103);
                break;
            case R.id.kroom_card_comment_tv:
                // The comment tap reports analytics for non-radio rooms and then hands off to
                // clickListener like mute and manager.
                KRoom room = KRoomHandler.getInstance().getRoom();
                if (room != null && !room.isRadio()) {
                    Analytics.reportEvent(100141);
                }
                if (clickListener != null) {
                    clickListener.onAction(view.getId(), userInfo);
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // Runs on first show. It installs the prebuilt content view and stretches the window to
        // match the parent in both directions; only the KTV card gets the pop animation.
        super.onCreate(saveInstanceState);
        Window window = getWindow();
        window.setContentView(contentView);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (type == 0)
            lp.windowAnimations = R.style.popWindow_animation; //动画效果
        window.setAttributes(lp);
        // Clears FLAG_ALT_FOCUSABLE_IM after the attributes are applied, so the window's input
        // method behaviour follows its normal focusability.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    
    @Override
    public void show() {
        // The guard stops a second show call while visible, so the show analytics fire once per
        // opening. The typed event is reported for every room type, the numbered event only for
        // non-radio rooms.
        if (!isShowing()) {
            super.show();
            KRoom room = KRoomHandler.getInstance().getRoom();
            if (room != null && !room.isRadio()) {
                Analytics.reportEvent(100138);
            }
            Analytics.reportTypedEvent("kroom_usercard_show", ResourceManager.getInstance().getString(R.string.umeng_kroom_show_card));
        }
    }

    /**
     * Fills every view from user and ends with updateRelation, so the menu and follow button match
     * the latest data. It runs twice per showUserInfo: once with cached data and once from
     * onResult. Null input leaves the card as it was. nb_type is parsed with Integer.parseInt
     * several times, so it must hold a decimal integer. For type 0 the noble mark goes into
     * nickLayout; for other types it goes into nobleIcon.
     */
    public void bindUserInfo(KRoomUserInfo user) {
        if (user == null) {
            return;
        }
        this.userInfo = user;

        avatarView.setAvatarUrl(user.getMiddleHeadImg());
        avatarView.setVipInfo(user.isVip(), user.getVipLevel(), user.getIdentity());

        // The avatar is 60dp on the KTV card and 76dp on the radio card; the existing params
        // object is changed in place.
        RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams)avatarView.getLayoutParams();
        if (type == 0) {
            params.width = ScreenUtils.dipToPx(60f);
            params.height = ScreenUtils.dipToPx(60f);
        } else {
            params.width = ScreenUtils.dipToPx(76f);
            params.height = ScreenUtils.dipToPx(76f);
        }

        avatarView.setNobleScale(user.getPropers().getIs_noble(), Integer.parseInt(user.getPropers().getNb_type()));

        updateNobleBackground(Integer.parseInt(user.getPropers().getNb_type()));

        nickLayout.setNickText(user.getNick(), user.isVip());
        nickLayout.applyNickStyle(user.getPropers().getIs_noble(), Integer.parseInt(user.getPropers().getNb_type()));

        if (type == 0) {
            nickLayout.setSingerLevel(user.getSingerLv());
            nickLayout.setSingerTitle(user.getSingerTitleLv());
            nickLayout.setNobleIcon(user.getPropers().getIs_noble(), Integer.parseInt(user.getPropers().getNb_type()));

            // The rich level is shown only when ApiConfig reports the special channel.
            if (ApiConfig.isSpecialChannel()) {
                nickLayout.setRichLv(user.getPropers().getRichLv());
            }

            nickLayout.setRecentMadel(userInfo.getPropers().getMedal());

        } else {

            // Known noble types get their icon. An unknown type leaves the icon visible with
            // whatever image it had before.
            if (user.getPropers().getIs_noble()) {
                nobleIcon.setVisibility(View.VISIBLE);
                switch (Integer.parseInt(user.getPropers().getNb_type())) {
                    case UserInfo.NOBLE_TYPE_BARON: nobleIcon.setImageResource(R.drawable.nanjue); break;
                    case UserInfo.NOBLE_TYPE_VISCOUNT: nobleIcon.setImageResource(R.drawable.zijue); break;
                    case UserInfo.NOBLE_TYPE_COUNT: nobleIcon.setImageResource(R.drawable.bojue); break;
                    case UserInfo.NOBLE_TYPE_MARQUIS: nobleIcon.setImageResource(R.drawable.houjue); break;
                    case UserInfo.NOBLE_TYPE_DUKE: nobleIcon.setImageResource(R.drawable.gongjue); break;
                    case UserInfo.NOBLE_TYPE_EMPEROR: nobleIcon.setImageResource(R.drawable.huangdi); break;
                }
            } else {
                nobleIcon.setVisibility(View.GONE);
            }

            // Sex 0 gets the man icon; any other value gets the woman icon.
            sexIcon.setBackgroundResource(user.getPropers().getSex() == 0 ? R.drawable.ic_man_42 : R.drawable.ic_woman_42);
            // The level icon is resolved by name at runtime: song_friends_o followed by
            // PageMath.pageCount of the singer level. getIdentifier returns 0 when no drawable has
            // that name, and setBackgroundResource(0) clears the background.
            singerLevelIcon.setBackgroundResource(HSingApplication.getInstance().getResources()
                    .getIdentifier(
                            "song_friends_o" + PageMath.pageCount(user.getSingerLv()) ,
                            "drawable", HSingApplication.getInstance().getPackageName())
            );
            // The title icon uses the same lookup with the raw title level; for example, title
            // level 3 looks up song_friends_3.
            singerTitleIcon.setBackgroundResource(HSingApplication.getInstance().getResources()
                    .getIdentifier(
                            "song_friends_" + user.getSingerTitleLv(),
                            "drawable", HSingApplication.getInstance().getPackageName())
            );
        }

        // Locale.US keeps the fan count in ASCII digits whatever the device locale.
        fansText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.fans_count_d2), user.getFansNum()));
        areaText.setText(user.getZone());
        if (TextUtils.isEmpty(user.getSign())) {
            descText.setText(ResourceManager.getInstance().getString(R.string.no_sign));
        } else {
            // Runs of newlines become a single space so the signature stays on one line; for
            // example, "a", two newlines, then "b" shows as "a b".
            String sign = user.getSign().toString().replaceAll("\n{1,}", " ");
            descText.setText(sign);
        }
        updateRelation(user);
    }
    
    /**
     * Shows cached data at once, then starts a refresh: it calls onBeforeLoad, shows a loading
     * dialog and calls UserInfoManager.getUserInfo with this as the callback. Without a network it
     * shows a toast and closes the loading dialog, leaving the cached data on screen. Otherwise
     * the loading dialog stays up until onResult closes it.
     */
    public void showUserInfo(KRoomUserInfo user) {
        if (user == null) {
            return;
        }
        userInfo = user;
        bindUserInfo(user);

        callback.onBeforeLoad();
        LoadingDialog2.show(activity, R.string.loading);
        if (!NetworkMonitor.isNetworkConnected() || user == null) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            LoadingDialog2.dismiss();
        } else {
            UserInfoManager.getInstance().getUserInfo(user.getUid(), this, null, true, true);
        }
    }


    /**
     * Builds the unfollow confirmation. The positive button closes it and, when online, calls
     * unfocusUser with tag 6104, whose result onEvent displays. The negative button only closes
     * it. The uid is captured when the dialog is built, so each dialog acts on the user it was
     * made for.
     */
    private ConfirmDialog createCancelFocusDialog(final int uid) {
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setContentGravity(Gravity.CENTER);
        confirmDialog.setContent(ResourceManager.getInstance().getString(R.string.cancel_focus_tip1));
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.cancel_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle resultHandle, int item) {
                resultHandle.cancel();
                // 取消关注
                if (NetworkMonitor.isNetworkConnected()) {
                	FriendManager.getInstance().unfocusUser(uid, 6104);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                }
            }
        });

        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.continue_focus), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle resultHandle, int item) {
                resultHandle.cancel();
            }
        });
        return confirmDialog;
    }
    /**
     * Paints the follow button from FriendManager's current state: mutual follow, followed only,
     * or not followed (orange text). Each case sets a 16dp start drawable with 3.33dp padding.
     * From API 17 the relative setter places the drawable on the start side, so right-to-left
     * layouts mirror it.
     */
    public void updateFocusButton(int uid) {
        boolean isFocus = FriendManager.getInstance().isFocused(uid);
        boolean isFriend = FriendManager.getInstance().isFriend(uid);
        if (isFocus) {
            if (isFriend) {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_card_each_focused);
                drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                        ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusText.setCompoundDrawablesRelative(drawable,null,null,null);
                } else {
                    focusText.setCompoundDrawables(drawable,null,null,null);
                }

                focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(),3.33f));
                focusText.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                focusText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            } else {
                Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_has_foucsed);
                drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                        ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    focusText.setCompoundDrawablesRelative(drawable, null, null, null);
                } else {
                    focusText.setCompoundDrawables(drawable,null,null,null);
                }
                focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(),3.33f));
                focusText.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                focusText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            }
        } else {
            Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_add_focus);
            drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                    ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                focusText.setCompoundDrawablesRelative(drawable, null, null, null);
            } else {
                focusText.setCompoundDrawables(drawable, null, null, null);
            }
            focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
            focusText.setText(ResourceManager.getInstance().getString(R.string.focus));
            focusText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
        }
    }

    /**
     * Fetches the viewer's own room record through KRoomJNI by the app's uid and maps its role to
     * relation. If the shown uid equals the viewer's uid, relation becomes 1 whatever the role. If
     * no record comes back, relation keeps its previous value, starting with the constructor's.
     * For example, an admin viewing someone else gets 4, and viewing themselves gets 1.
     */
    private void updateRelation(KRoomUserInfo user) {
        KRoomUserInfo self = KRoomJNI.fetchKRoomUserInfo(HSingApplication.getInstance().getUid());
        if (self != null) {
            switch (self.getRole()) {
                case KRoomUserInfo.ROLE_VIP:
                    relation = 3;
                    break;
                case KRoomUserInfo.ROLE_ADMIN:
                    relation = 4;
                    break;
                case KRoomUserInfo.ROLE_OWNER:
                    relation = 5;
                    break;
                case KRoomUserInfo.ROLE_GUEST:
                default:
                    relation = 2; //被动用户
            }
            if (user.getUid() == self.getUid()) {
                relation = 1; // 主动用户
            }
        }

        // The bar is reset to visible first because relation 1 hides it and updateMenuByRelation
        // never shows it again.
        bottomLayout.setVisibility(View.VISIBLE);
        updateMenuByRelation(relation);
        updateFocusButton(user.getUid());
    }
    
    public void showCancelFocusDialog(final int uid) {
        // A new confirmation bound to this uid replaces the stored one before it is shown.
        confirmDialog = createCancelFocusDialog(uid);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }
    
    public void setClickListener(CardMuteListener l) {
        clickListener = l;
    }
    
    /**
     * Repaints the follow button from FriendManager results. Events that arrive while the card is
     * hidden are dropped; the next bind repaints the button through updateFocusButton. For 6103,
     * msg.data carries the uid cast to Integer: success shows the mutual or plain followed state,
     * and failure shows a toast. For 6104, success restores the orange follow state, and failure
     * shows a toast.
     */
    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (!isShowing()) {
            return;
        }
        switch (msg.code) {
            case 6103:
                if (msg.success) {
                    boolean isFriend = FriendManager.getInstance().isFriend((Integer) msg.data);
                    if (isFriend) {
                        Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_focused_each);
                        drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                                ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            focusText.setCompoundDrawablesRelative(drawable, null, null, null);
                        } else {
                            focusText.setCompoundDrawables(drawable, null, null, null);
                        }
                        focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                        focusText.setText(ResourceManager.getInstance().getString(R.string.each_focus));
                        focusText.setTextColor(Color.parseColor("#262626"));
                    }else {
                        Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_has_foucsed);
                        drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                                ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            focusText.setCompoundDrawablesRelative(drawable, null,null,null);
                        } else {
                            focusText.setCompoundDrawables(drawable,null,null,null);
                        }
                        focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                        focusText.setText(ResourceManager.getInstance().getString(R.string.already_focus));
                        focusText.setTextColor(Color.parseColor("#262626"));
                    }
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.fail_focus));
                }
                break;
            case 6104:// 取消关注后刷新关注按钮
                if (msg.success) {
                    Drawable drawable = HSingApplication.getInstance().getResources().getDrawable(R.drawable.kroom_add_focus);
                    drawable.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 16),
                            ScreenUtils.dipToPx(HSingApplication.getInstance(), 16)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        focusText.setCompoundDrawablesRelative(drawable, null, null, null);
                    } else {
                        focusText.setCompoundDrawables(drawable, null,null,null);
                    }
                    focusText.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 3.33f));
                    focusText.setText(ResourceManager.getInstance().getString(R.string.focus));
                    focusText.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.fail_cancel_focus));
                }
                break;
        }
    }

    @Override
    public void onResult(boolean success, UserInfo info, Object tag) {
        // UserInfoManager calls this for the request made in showUserInfo. The loading dialog is
        // closed first on both paths. On success the cached userInfo and the fresh info go to
        // convertKroomFromUserInfo and the same object is rebound; on failure the cached data
        // stays on screen with a toast.
        LoadingDialog2.dismiss();
        if (success) {
            KRoomUserInfo.convertKroomFromUserInfo(userInfo, info);
            bindUserInfo(userInfo);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.load_error));
        }
    }

    /**
     * Must be set before showUserInfo, which calls onBeforeLoad on it.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Lets the owner act just before the card starts its network refresh.
     */
    public interface Callback {
        void onBeforeLoad();
    }
}
