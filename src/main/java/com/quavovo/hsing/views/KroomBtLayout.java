/*
 * Provides the top bar of a room screen, inflated from one of two layouts, that shows the current
 * singer, their mic time and final countdown, room and singer charm, star level, the audience
 * strip and scrolling gift notices. onFinishInflate binds every child view and registers for bus
 * events; setPresenter, setKRoom and setCurrentMic must then be called before the click paths that
 * use presenter, room or currentMic. Taps on child views go through onClick, which opens dialogs
 * or calls the presenter. A Handler built on this class clears the click-debounce flags and
 * toggles the bad-network toast. release unregisters and stops the children that run on their own.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.AudienceAdapter;
import com.quavovo.hsing.dialog.RadioTopicPopup;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.CharmDialogFragment;
import com.quavovo.hsing.fragment.StarDialogFragment;
import com.quavovo.hsing.model.KGiftMoney;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ColorSpanUtils;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.KRoomHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * Acts as the click listener of its own child views, as a bus subscriber, and as the callback of
 * its own Handler, so all three paths share the fields below on the main thread.
 */
public class KroomBtLayout extends RelativeLayout implements View.OnClickListener, EventBus.EventSubscriber, Handler.Callback {

	/**
	 * Message codes for handler: 22 and 23 clear the click-debounce flags one second after a tap;
	 * 99 and 100 show and hide the bad-network toast.
	 */
	private static final int MSG_ENABLE_ADMIRE_CLICK = 22;
	private static final int MSG_ENABLE_INFO_CLICK = 23;
	private static final int MSG_SHOW_NO_NET = 99;
	private static final int MSG_SHOW_NET = 100;

	protected View singerLayout;
	private TextView noSingTv;
	protected View singerInfoPanel;
	protected RoundImageView singerAvatar;
	protected UserNickTextView singerNick;
	private ImageView singerTitleIv;
	private ImageView levelIv;
	private StrokeTextView liveTimeTv;
	private TextView lastCountdownTv;
	private KRoomBannerLayout bannerLayout;
	private StarLayout starLayout;
	private StarView starView;
	private TextView starValueTv;
	private ScrollNoticeTextView giftNoticeView;
	private ImageView miniIv;
	private ImageView liveCloseIv;
	protected KroomAdmire admire;
	private TextView audienceMoreTv;
	private ImageView richLevelIv;
	private AudienceAdapter audienceAdapter;
	private RecyclerView audienceRv;

	/**
	 * Gift notices that arrive while one is on screen wait here in arrival order; the queue is
	 * created on the first arrival that has to wait.
	 */
	private Queue<KGiftMoney> giftQueue;
	/**
	 * True from the moment a notice is shown until its 8 second timer fires.
	 */
	private boolean noticeShowing;
	private StarDialogFragment starRankingDialog;
	private CharmDialogFragment charmDialog;
	/**
	 * Debounce flags: set on a tap, cleared by the delayed handler message, so taps within one
	 * second of each other are dropped.
	 */
	private boolean infoBusy = false;
	private boolean admireBusyFlag = false;
	protected Handler handler;
	protected KMicItem currentMic;
	protected TextView focusTv;
	private ControlScreenView controlScreen;
	/**
	 * Total mic time in seconds taken from the current mic item; updateCountdown subtracts elapsed
	 * seconds from it.
	 */
	private int micDuration;
	private TextView badNetToast;
	protected RadioTopicPopup bulletinDialog;
	private TextView noticeTv;
	protected KRoom room;
	private ImageView recentMedalIv;

	private AvatarKroomShow avatarShow;
	protected KRoomUserInfo singerUserInfo;
	private Animation focusAnim;
	private KroomAdmire kroomInfoView;
	/**
	 * Resource ids filled by initResIds, which subclasses may override to use other strings, icons
	 * or colours.
	 */
	protected int charmListTitleRes;
	protected int heartIconRes;
	protected int spanColorRes;

	/**
	 * Null until setPresenter is called and again after release.
	 */
	protected KRoomDialogManager presenter;
	private StrokeTextView kroomIdTv;

    /**
     * Child views do not exist yet at construction, so every lookup waits for onFinishInflate.
     */
    public KroomBtLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private void initialize() {
		// Code 6103 is also passed to focusUser in onClick, and both 6103 and 6104 are handled in
		// onEvent.
		EventBus.getInstance().register(this, new int[]{6103, 102, 6104});
		charmDialog = new CharmDialogFragment();
		starRankingDialog = new StarDialogFragment();

        initResIds();
		bindSingerViews();
		bindTopViews();

		// Created last; click paths post delayed messages to it, so it must exist before any tap
		// is handled.
		handler = new Handler(this);

    }

	/**
	 * 主唱
	 */
	private void bindSingerViews () {
		singerLayout = findViewById(R.id.kroom_singer_rlayout);
		singerLayout.setOnClickListener(this);
		singerInfoPanel = findViewById(R.id.kroom_singer_info);
		singerAvatar = (RoundImageView) findViewById(R.id.kroom_singer_avatar_riv);
		singerNick = (UserNickTextView) findViewById(R.id.kroom_singer_nick_tv);
		focusTv = (TextView) findViewById(R.id.kroom_singer_focus_tv);
		focusTv.setOnClickListener(this);

		avatarShow = (AvatarKroomShow) findViewById(R.id.avatar_kroom_show);

        admire = (KroomAdmire) findViewById(R.id.kroom_admire);
		admire.setOnClickListener(this);
		audienceMoreTv = (TextView) findViewById(R.id.kroom_audience_more);
		audienceMoreTv.setOnClickListener(this);
		audienceAdapter = new AudienceAdapter(getContext());
		audienceRv = (RecyclerView) findViewById(R.id.ktv_room_audience_rv);
		audienceRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		audienceRv.setHasFixedSize(true);
		audienceRv.setAdapter(audienceAdapter);
		// Adds 8dp to the right of every audience item except the last; with 3 items, positions 0
		// and 1 get the gap and position 2 gets none.
		audienceRv.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				if (parent.getChildAdapterPosition(view) != audienceAdapter.getItemCount() - 1) {
					outRect.right = ScreenUtils.dipToPx(8.0F);
				}
			}
		});

		controlScreen = (ControlScreenView) findViewById(R.id.kroom_control_screen);
	}

	/**
	 * Loads the slide-out animation once and reuses it; the end listener hides the focus button
	 * and clears the animation so it does not stay attached.
	 */
	private void playFocusHideAnimation () {
		if (null == focusAnim) {
			focusAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.slide_left_out_scale);
			focusAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					focusTv.setVisibility(View.GONE);
					focusTv.clearAnimation();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}
		focusTv.startAnimation(focusAnim);
	}

	/**
	 * Builds the popup the first time a presenter is available; while presenter is null nothing is
	 * shown. The bulletin text is read again on every open, so later edits appear.
	 */
	private void showBulletin() {
		if (bulletinDialog == null) {
			if (null != presenter) {
				bulletinDialog = new RadioTopicPopup(presenter.getCurrentActivity());
				bulletinDialog.setTitleText(ResourceManager.getInstance().getString(R.string.room_notice));
			}
		}
		if (bulletinDialog == null) {
			return;
		}
		bulletinDialog.setTopicText(KRoomJNI.fetchKRoomInfo().getBulletin());
		bulletinDialog.showAsDropDown(noticeTv, 0, ScreenUtils.dipToPx(8.0F));
	}

	/**
	 * 倒计时几秒结束
	 * @param count 剩余时间
     */
	@SuppressWarnings("deprecation")
	private void setLastCount (int count) {
		// The count is styled from the character offset given by an integer resource to that
		// offset plus the count's digit count: 9 styles one character, 10 styles two.
		lastCountdownTv.setVisibility(View.VISIBLE);
		int start = ResourceManager.getInstance().getInteger(R.integer.live_last_countdown_start);
		SpannableString ssText = new SpannableString(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.live_last_countdown), count));
		ssText.setSpan(new AbsoluteSizeSpan(ScreenUtils.dipToPx(14.67F)), start, start + String.valueOf(count).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.red)), start, start + String.valueOf(count).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		lastCountdownTv.setText(ssText, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Does nothing before the views are bound.
	 */
	public void resetControlScreen() {
		if (controlScreen != null) {
			controlScreen.showStateOne();
		}
	}

	/**
	 * 显示图解提示
	 */
	public void showMiniGuide () {
		// Shown once per install: the preference defaults to true and is set false right after the
		// first display. The popup sits 8dp from the end and 2dp below the bottom of the mini
		// icon.
		boolean isShow = AppPrefs.getInstance().getBoolean("is_show_guide_mini", true);
		if (isShow) {
			PopupDialogManager.getInstance().showDialog(presenter.getCurrentActivity(), Gravity.END | Gravity.TOP,
					ScreenUtils.dipToPx(8.0F), miniIv.getBottom() + ScreenUtils.dipToPx(2.0F), 5, ResourceManager.getInstance().getString(R.string.kroom_mini_guide));
			AppPrefs.getInstance().putBoolean("is_show_guide_mini", false);
		}
	}

	/**
	 * 房间信息区域底边
	 */
	public int getKroomInfoBottom () {
		// Returns 0 while the view is not bound.
		return kroomInfoView == null ? 0 : kroomInfoView.getBottom();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returns true for every code, so the Handler treats all its messages as consumed.
		switch (msg.what) {
			case MSG_ENABLE_ADMIRE_CLICK:
				admireBusyFlag = false;
				break;

			case MSG_ENABLE_INFO_CLICK:
				infoBusy = false;
				break;
			case MSG_SHOW_NO_NET:
				badNetToast.setVisibility(View.VISIBLE);
				break;
			case MSG_SHOW_NET:
				badNetToast.setVisibility(View.INVISIBLE);
				break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Stays null when presenter is null, and then no dialog is shown.
		AppCompatActivity activity = null;
		switch (v.getId()) {
			case R.id.kroom_admire:
				// A second tap before MSG_ENABLE_ADMIRE_CLICK arrives, one second later, is
				// ignored.
				if (admireBusyFlag) {
					return;
				}
				admireBusyFlag = true;
				if (!charmDialog.isAdded()) {
					Bundle args = new Bundle();
					// Radio rooms use the owner's uid from KRoomHandler and fall back to the
					// room's owner field when no owner info is held.
					if (room.isRadio()) {
						KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
						args.putInt("extra_singer", ownerInfo == null ? room.getOwner() : ownerInfo.getUid());
						args.putInt("charm_from", 5);
						Analytics.reportTypedEvent("radio_update_charm", "");
					} else {
						// With no mic items at all the dialog opens with singer -1 rather than a
						// uid.
						if (KMicJNI.fetchMicItemList() == null || KMicJNI.fetchMicItemList().size() == 0) {
							args.putInt("extra_singer", -1);
							args.putInt("charm_from", 3);
						} else {
							// The flag is cleared here because this early return skips the delayed
							// re-enable message below.
							if (currentMic == null) {
								admireBusyFlag = false;
								return;
							}
							args.putInt("extra_singer", currentMic.getUid());
							args.putInt("charm_from", 3);
						}
					}
					args.putInt("select_tab", 0);
					args.putInt("extra_rid", room.getRid());
					if (null != presenter) {
						activity = (AppCompatActivity) presenter.getCurrentActivity();
					}
					if (null != activity) {
						charmDialog.showCharm(activity.getSupportFragmentManager(),
								"CharmDialogFragment", args);
					}
				}
				// Sent even when the dialog is already added, so the flag is always cleared after
				// a second.
				handler.sendEmptyMessageDelayed(MSG_ENABLE_ADMIRE_CLICK, 1000);
				break;

			case R.id.kroom_mini:
				if (null != presenter) {
					// 自己在麦上时不缩小房间
					KMicItem mic = KMicJNI.fetchFirstMicItem();
					if (null != mic && mic.isMyMic()) {
						return;
					}
					presenter.resume();
				}
				break;

			case R.id.kroom_kroominfo:
				// Same one-second debounce as the admire case, using infoBusy and
				// MSG_ENABLE_INFO_CLICK.
				if (infoBusy) {
					return;
				}
				infoBusy = true;
				if (!charmDialog.isAdded()) {
					Bundle args = new Bundle();
					args.putInt("extra_singer", -1);
					args.putInt("charm_from", 2);
					args.putInt("select_tab", 0);
					args.putInt("extra_rid", room.getRid());
					if (null != presenter) {
						activity = (AppCompatActivity) presenter.getCurrentActivity();
					}
					if (null != activity) {
						charmDialog.showCharm(activity.getSupportFragmentManager(),
								"CharmDialogFragment", args);
					}
				}
				handler.sendEmptyMessageDelayed(MSG_ENABLE_INFO_CLICK, 1000);
				break;

			case R.id.star_layout:
				if (presenter != null) {
					activity = (AppCompatActivity) presenter.getCurrentActivity();
				}
				if (null != activity && !starRankingDialog.isAdded()) {
					starRankingDialog.show(activity.getSupportFragmentManager(), "mStarRankingDialogFragment");
				}
				break;

			case R.id.kroom_singer_rlayout:
				showSingerInfo();
				break;

			case R.id.kroom_singer_focus_tv:
				if (singerUserInfo != null) {
					Analytics.reportEvent(100133);
					// Code 6103 here matches the bus code handled in onEvent, where success hides
					// the focus button with an animation.
					FriendManager.getInstance().focusUser(singerUserInfo.getUid(), 6103);
				}
				break;

			case R.id.kroom_live_close:
				presenter.showCancelDialog(R.string.sure_stop_live);
				break;
			case R.id.kroom_audience_more:
				if (null != presenter) {
					presenter.switchMicMode();
				}
				break;
			case R.id.kroom_notice:
				showBulletin();
				break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}
	
	/**
	 * 0 shows the no-rank text; ranks above 1000 show the format filled with 1000 plus "+", so
	 * 1500 and 1001 look the same; 1000 itself is shown as is.
	 */
	public void setAdmire(int charmRank) {
		if (null != admire) {
			if (charmRank == 0) {
				admire.setSubtitle(ResourceManager.getInstance().getString(R.string.no_rank), false, heartIconRes);
			} else {
				if (charmRank > 1000) {
					admire.setSubtitle(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.charm_rank),
									1000) + "+", false, heartIconRes);
				} else {
					admire.setSubtitle(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.charm_rank),
							charmRank), false, heartIconRes);
				}
			}
		} 
	}

	/**
	 * Missing keys read as 0 or null from the Bundle; the values are handed to the control
	 * screen's gift display.
	 */
	public void setControlData(Bundle data) {
		int rid = data.getInt("rid");
		int uid = data.getInt("from");
		String unick = data.getString("fromNick");
		int toUid = data.getInt("to");
		String toNick = data.getString("toNick");
		int gid = data.getInt("gid");
		int gnum = data.getInt("gnum");
		int charm = data.getInt("charm");
		int ts = data.getInt("ts");
		int gduration = data.getInt("duration");
		String gname = data.getString("gname");
		String fromAvatar = data.getString("fromAvatar");
		String toAvatar = data.getString("toAvatar");
		String gurl = data.getString("gurl");
		boolean has = data.getBoolean("has");

		controlScreen.showGift(rid, unick, toNick, gnum, charm, ts, gduration, gname, fromAvatar, toAvatar, gurl, has);
	}
	
	public void setControlNeed(int control) {
		controlScreen.setControlNeed(control);
	}

	/**
	 * The name and id order depends on the channel; room must be set before the admire or info
	 * click paths read it.
	 */
	public void setKRoom(KRoom kRoom) {
		room = kRoom;
		if (null != kroomIdTv) {
			if (ApiConfig.isGosingChannel()) {
				kroomIdTv.setText(room.getRname() + " | " + room.getRid());
			} else {
				kroomIdTv.setText(room.getRid() + " | " + room.getRname());
			}
		}
	}

	/**
	 * Hiding the time also hides the final countdown; showing it does not bring the countdown
	 * back, setLastCount does that.
	 */
	public void setLiveTimeVisiblity(int visibility) {
		liveTimeTv.setVisibility(visibility);
		if (visibility == View.GONE) {
			lastCountdownTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs audienceAdapter, so it must be called after inflation; audience clicks go straight to
	 * the presenter.
	 */
	public void setPresenter(KRoomDialogManager presenter1) {
		presenter = presenter1;
		audienceAdapter.setOnAudienceClickListener(presenter);
	}

	public void setUserNum(int curNum) {
		if (audienceMoreTv != null) {
			audienceMoreTv.setText(String.valueOf(curNum));
		}
	}

	/**
	 * Called before the views are bound, so overrides must not touch views.
	 */
	protected void initResIds() {
		// 房间内相关图标资源
		charmListTitleRes = R.string.kroom_charm_list;
		heartIconRes = R.drawable.heart_s;
		spanColorRes = R.color.red;
	}

	protected void bindTopViews() {
		noSingTv = (TextView) findViewById(R.id.kroom_no_sing);
		noSingTv.setText(ResourceManager.getInstance().getString(R.string.kroom_no_sing));
		singerTitleIv = (ImageView) findViewById(R.id.kroom_singer_title_iv);
		levelIv = (ImageView) findViewById(R.id.kroom_level_iv);
		richLevelIv = (ImageView) findViewById(R.id.kroom_rich_level_iv);
		recentMedalIv = (ImageView) findViewById(R.id.kroom_recent_medal_iv);
		kroomInfoView = (KroomAdmire) findViewById(R.id.kroom_kroominfo);
		kroomInfoView.setOnClickListener(this);
		noticeTv = (TextView) findViewById(R.id.kroom_notice);
		noticeTv.setText(ResourceManager.getInstance().getString(R.string.kroom_notice));
		noticeTv.setOnClickListener(this);
		kroomIdTv = (StrokeTextView) findViewById(R.id.kroom_id);
		kroomIdTv.setStrokeColor(HSingApplication.getInstance().getResources().getColor(R.color.black33));
		badNetToast = (TextView) findViewById(R.id.kroom_bad_net_toast);
		badNetToast.setVisibility(View.INVISIBLE);
		badNetToast.setText(ResourceManager.getInstance().getString(R.string.kroom_bad_net));
		liveTimeTv = (StrokeTextView) findViewById(R.id.kroom_livetime);
		liveTimeTv.setStrokeColor(getResources().getColor(R.color.black33));
		lastCountdownTv = (TextView) findViewById(R.id.kroom_last_countdown);
		bannerLayout = (KRoomBannerLayout) findViewById(R.id.banner_layout);
		starLayout = (StarLayout) findViewById(R.id.star_layout);
		starLayout.setOnClickListener(this);
		starView = (StarView) findViewById(R.id.star_view);
		starValueTv = (TextView) findViewById(R.id.star_value_tv);
		giftNoticeView = (ScrollNoticeTextView) findViewById(R.id.giftMoney_notice_content);
		miniIv = (ImageView) findViewById(R.id.kroom_mini);
		miniIv.setOnClickListener(this);
		liveCloseIv = (ImageView) findViewById(R.id.kroom_live_close);
		liveCloseIv.setOnClickListener(this);
	}

	/**
	 * 显示轮麦主唱的信息
	 */
	protected void showSingerInfo() {
		// Reads the first mic item from the native side rather than currentMic, and stops quietly
		// if either the item or its user info is missing.
		KMicItem micItem = KMicJNI.fetchFirstMicItem();
		if (null == micItem) {
			return;
		}
		KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(micItem.getUid());
		if (null == userInfo) {
			return;
		}
		if (null != presenter) {
			presenter.kickUser(userInfo);
		}
	}

	/**
	 * Pending handler messages are dropped here, so a debounce flag set just before release stays
	 * set; the handler is null afterwards.
	 */
	public void release () {
		EventBus.getInstance().unregister(this);
		presenter = null;
		if (null != handler) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (bannerLayout != null) {
			bannerLayout.destroy();
		}
		if (controlScreen != null) {
			controlScreen.release();
		}
		if (null != giftNoticeView) {
			giftNoticeView.stop();
		}
	}

	/**
	 * Picks the radio or normal layout; attachToRoot is false, so the caller must add the returned
	 * view itself.
	 */
	public static KroomBtLayout inflate(boolean isRadio, ViewGroup root) {
		return (KroomBtLayout) LayoutInflater.from(HSingApplication.getInstance()).inflate(isRadio
				? R.layout.kroom_radio_bt_layout : R.layout.kroom_bt_layout, root, false);
	}

	/**
	 * A null mic shows the no-singer state with uid 0; updateDuration then returns at once,
	 * leaving the previous time text.
	 */
	public void setCurrentMic(KMicItem mic) {
		currentMic = mic;
		avatarShow.reset();
		updateSinger(mic != null, mic != null ? mic.getUid() : 0);
		updateDuration(currentMic);
	}

    public void updateAvatarShow(int uid) {
        avatarShow.showUser(uid);
    }

    /**
     * More than 3600 seconds uses the hour form, e.g. 3725 is split as hours, minutes, seconds;
     * exactly 3600 still uses the minute form.
     */
    protected void updateDuration(KMicItem mic) {
		if (null == mic) {
			return;
		}
		micDuration = mic.getTime();
		if (micDuration > 3600) {
			String[] times = TimeFormatter.splitHours(micDuration);
			liveTimeTv.setText(times[0] + ":" + times[1] + ":" + times[2]);
		} else {
			String[] times = TimeFormatter.splitMinutes(micDuration);
			liveTimeTv.setText(times[0] + ":" + times[1]);
		}
	}

	/**
	 * Three states: no singer, the user singing, someone else singing. The self branch reads
	 * currentMic, so hasSing must only be true while currentMic is set, as setCurrentMic ensures.
	 */
	protected void updateSinger(boolean hasSing, int singer) {
		if (!hasSing) {
			focusTv.setVisibility(View.GONE);
			singerInfoPanel.setVisibility(View.GONE);
			noSingTv.setVisibility(View.VISIBLE);

			miniIv.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(VISIBLE);
			liveCloseIv.setVisibility(View.GONE);

			singerUserInfo = null;
		} else {
			noSingTv.setVisibility(View.GONE);
			singerInfoPanel.setVisibility(View.VISIBLE);

			if (singer == HSingApplication.getInstance().getUid()) {
				focusTv.setVisibility(View.GONE);

				miniIv.setVisibility(View.GONE);
				bannerLayout.setVisibility(INVISIBLE);
				if (currentMic.isLiveShow()) {// 直播模式下
					liveCloseIv.setVisibility(View.VISIBLE);
				} else {
					liveCloseIv.setVisibility(View.GONE);
				}
			} else {
				miniIv.setVisibility(View.VISIBLE);
				bannerLayout.setVisibility(VISIBLE);
				liveCloseIv.setVisibility(View.GONE);

				// The focus button appears only for a singer the user does not already follow.
				if (!FriendManager.getInstance().isFocused(singer)) {
					focusTv.setVisibility(View.VISIBLE);
				} else {
					focusTv.setVisibility(View.GONE);
				}
			}

			// When no user info is found, avatar, nick and badges keep whatever they showed
			// before.
			singerUserInfo = KRoomJNI.fetchKRoomUserInfo(singer);
			if (singerUserInfo != null) {
				ImageLoader.getInstance().displayImage(singerUserInfo.getSmallHeadImg(), singerAvatar, HSingApplication.optionsDefault);
				singerNick.setText(singerUserInfo.getNick());
				if (singerUserInfo.isVip()) {
					singerNick.setTextColor(getResources().getColor(R.color.red));
				} else {
					singerNick.setTextColor(getResources().getColor(R.color.pure_white));
				}
				singerNick.setNobleLevel(singerUserInfo.getPropers().getIs_noble(), Integer.valueOf(singerUserInfo.getPropers().getNb_type()));
				// The drawable is looked up by name from the title level; getIdentifier returns 0
				// when no such drawable exists.
				singerTitleIv.setImageResource(getResources().getIdentifier("song_friends_" + singerUserInfo.getPropers().getSingerTitleLv(), "drawable",
						HSingApplication.getInstance().getPackageName()));
				levelIv.setImageResource(getResources().getIdentifier("level_" + PageMath.pageCount(singerUserInfo.getPropers().getSingerLv()), "drawable",
						HSingApplication.getInstance().getPackageName()));
				// The rich-level badge appears only on the special channel and only for a nonzero
				// level.
				if (!ApiConfig.isSpecialChannel() || singerUserInfo.getPropers().getRichLv() == 0) {
					richLevelIv.setVisibility(GONE);
				} else {
					richLevelIv.setImageResource(UserInfo.getRichLvResIdS(singerUserInfo.getPropers().getRichLv()));
					richLevelIv.setVisibility(VISIBLE);
				}
				int medalId = singerUserInfo.getPropers().getMedal();
				// Medal 0 means none and hides the icon; otherwise the image URL is the base URL,
				// the id and "/small.png".
				if (medalId != 0) {
					String medalUrl = ApiConfig.medalImageUrl + medalId + "/small.png";
					ImageLoader.getInstance().displayImage(medalUrl, recentMedalIv);
					recentMedalIv.setVisibility(VISIBLE);
				} else {
					recentMedalIv.setVisibility(GONE);
				}
			}
		}
	}

	/**
	 * 设置星等等级图标是否显示
	 * @param visible 是否显示
     */
	public void setStarVisible(boolean visible) {
		if (null != starLayout) {
			starLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	/**
	 * countdown is in milliseconds and the shown time is micDuration minus elapsed seconds. With
	 * micDuration 300 and countdown 295000, 5 seconds remain, and on the user's own mic the
	 * last-count text shows 5.
	 */
	public void updateCountdown(final int countdown) {

		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Computed before posting and captured as final, since views may only be touched on
			// the main thread.
			final int seconds = countdown / 1000;
			post(new Runnable() {
				@Override
				public void run() {
					if (micDuration - seconds > 3600) {
						String[] times = TimeFormatter.splitHours(micDuration - seconds);
						liveTimeTv.setText(times[0] + ":" + times[1] + ":" + times[2]);
					} else {
						String[] times = TimeFormatter.splitMinutes(micDuration - seconds);
						liveTimeTv.setText(times[0] + ":" + times[1]);
					}
					// Under 11 means 10 seconds or fewer, including zero or below, and only on the
					// user's own mic.
					if (micDuration - seconds < 11 && currentMic != null && currentMic.isMyMic()) {
						setLastCount(micDuration - seconds);
					}
				}
			});
            return;
		}

		int seconds = countdown / 1000;
		if (micDuration - seconds > 3600) {
			String[] times = TimeFormatter.splitHours(micDuration - seconds);
			liveTimeTv.setText(times[0] + ":" + times[1] + ":" + times[2]);
		} else {
			String[] times = TimeFormatter.splitMinutes(micDuration - seconds);
			liveTimeTv.setText(times[0] + ":" + times[1]);
		}
		if (micDuration - seconds < 11 && currentMic != null && currentMic.isMyMic()) {
			setLastCount(micDuration - seconds);
		}
	}

	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
			case 6104:
				if (!isCurrentSinger((Integer) event.payloadI)) {
					return;
				}
				focusTv.setVisibility(View.VISIBLE);
				break;
			case 6103:
				if (!isCurrentSinger((Integer) event.payloadI)) {
					return;
				}
				if (event.netInvalid) {
					ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.fail_focus));
				}
				if (event.success) {
					playFocusHideAnimation();
					ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.already_focus));
				}
				break;
		}
	}

	protected boolean isCurrentSinger(int singer) {
		return currentMic != null && singer == currentMic.getUid();
	}

	/**
	 * From level 99 up, dashes replace the progress numbers. The dialog's arguments are updated
	 * every time, so a dialog opened later reads the latest values; refresh runs only while it is
	 * added.
	 */
	public void updateStar(int star, int starProgress, int starMax) {
		if (null != starLayout) {
			starLayout.setStar(star);
			starView.setStar(star);
			if (star >= 99) {
				starValueTv.setText(" \u2014\u2014 / \u2014\u2014 ");
			} else {
				starValueTv.setText(starProgress + "/" + starMax);
			}
		}
		if (null != starRankingDialog) {
			Bundle bundle = starRankingDialog.getArguments();
			if (null == bundle) {
				bundle = new Bundle();
				starRankingDialog.setArguments(bundle);
			}
			bundle.putInt("level", star);
			bundle.putInt("starProgress", starProgress);
			bundle.putInt("starMax", starMax);

			if (starRankingDialog.isAdded()) {
				starRankingDialog.refresh();
			}
		}
	}

	public void updateCharm(int rank, long totalCharm, boolean hasCharm) {
		String charmStr;
		// Below 100000 the raw number is shown; from there it is shown in thousands with one
		// decimal, so 123456 becomes "123.5k".
		if (totalCharm < 100000) {
			charmStr = "" + totalCharm;
		} else {
			float charm2 = totalCharm / (float) 1000;
			charmStr = String.format(Locale.US, "%.1f", charm2) + "k";
		}
		if (kroomInfoView != null) {
			// With a pending count of exactly 1 only the charm value is shown as the title;
			// otherwise the title shows the rank text and the subtitle the charm value.
			if (KRoomHandler.sPendingCount == 1) {
				kroomInfoView.setTitle(charmStr, true, R.drawable.hot1);
			} else {
				if (rank == 0) {
					kroomInfoView.setTitle(ResourceManager.getInstance().getString(R.string.no_rank), false, R.drawable.hot1);
				} else {
					if (rank > 1000) {
						kroomInfoView.setTitle(ResourceManager.getInstance().getString(R.string.room_rank_beyond_1000), false, R.drawable.hot1);
					} else {
						kroomInfoView.setTitle(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.room_rank_d),
							rank), false, R.drawable.hot1);
					}
				}
				kroomInfoView.setSubtitle(charmStr, true, R.drawable.hot1);
			}
		}
	}

	/**
	 * For user "Ann" and gift "Rose" the text is "Ann + Rose" and the span bounds passed are 3 and
	 * 10, the part after the name.
	 */
	public void showGiftCombo(String user, String gift) {
		if (admire != null) {
			String combo = user + " + " + gift;
			admire.setTitle(ColorSpanUtils.createMarkedColorSpan(user.length(),
					combo.length(), combo, HSingApplication.getResColor(spanColorRes)), true, heartIconRes);
		}
	}

	/**
	 * Restores the title from charmListTitleRes and clears the subtitle.
	 */
	public void clearAdmire() {
		if (admire != null) {
			admire.setTitle(ResourceManager.getInstance().getString(charmListTitleRes), false, heartIconRes);
			admire.setSubtitle(null, false, heartIconRes);
		}
	}

	public void setAudienceList(List<KRoomUserInfo> userInfos) {
		if (null != audienceAdapter) {
			audienceAdapter.setUsers(userInfos);
		}
	}

	public void setControlVisible(boolean visible) {
		controlScreen.toggleState(visible);
	}
	
	/**
	 * Shows one notice at a time for 8 seconds; notices arriving meanwhile are queued. Tapping a
	 * notice posts bus event 6601 with that notice's room id and name.
	 */
	public void showGiftNotice(final KGiftMoney money) {
		if (!noticeShowing) {
			giftNoticeView.setScrollText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.star_max_notice), money.getRid()));
			giftNoticeView.setOnNoticeCilckListent(new ScrollNoticeTextView.NoticeClickListener() {
				@Override
				public void onNoticeClick() {
					Bundle args = new Bundle();
					args.putInt("extra_kroom_id", money.getRid());
					args.putString("extra_kroom_name", money.getRname());
					args.putBoolean("extra_kroom_notify", true);
					EventBus.EventMessage msg = new EventBus.EventMessage(6601);
					msg.payloadI = args;
					EventBus.getInstance().post(msg);
				}
			});
			giftNoticeView.setVisibility(View.VISIBLE);
			noticeShowing = true;
			giftNoticeView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// noticeShowing is cleared before the recursive call so the next notice is
					// shown, not queued again; with an empty queue the view is hidden.
					if (null != giftQueue && giftQueue.size() > 0) {
						KGiftMoney money = giftQueue.poll();
						noticeShowing = false;
						showGiftNotice(money);
					} else {
						noticeShowing = false;
						giftNoticeView.setVisibility(View.GONE);
					}
				}
			}, 8000);
		} else {
			if (giftQueue == null) {
				giftQueue = new LinkedList<>();
			}
			giftQueue.add(money);
		}
	}
}
