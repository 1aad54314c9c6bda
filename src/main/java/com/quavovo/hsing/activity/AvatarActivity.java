/*
 * Shows one user's dress-up avatar screen (portrait, level, wallet, sign, flower count and layered
 * clothes) and links it to store, closet, ranking, silk bag, turntable and web pages, with fewer
 * controls when the viewed uid is not the signed-in user. Data arrives asynchronously.
 * AvatarManager's cache is read first, and otherwise AvatarApi requests are answered through
 * EventBus codes handled in onEvent, which binds views or launches the next screen. When a
 * resource update is needed, loading waits until onUpdateState reports a full update. A
 * step-by-step guide limits clicks to the ids held in stateFlags and moves forward through
 * onActivityResult.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.MessageDialogs;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.AvatarGuideView;
import com.quavovo.hsing.views.AvatarView;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.DownloadDialog;
import com.quavovo.hsing.views.LikeView;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as listener for view clicks, EventBus messages and AvatarManager update progress;
 * stateFlags and backClickEnabled are inherited from BasicActivity.
 */
public class AvatarActivity extends BasicActivity
		implements View.OnClickListener, EventBus.EventSubscriber, AvatarManager.AvatarListener {

	private RelativeLayout energyLayout;
	private RelativeLayout beanLayout;
	private RelativeLayout coinLayout;
	private RelativeLayout fashionLayout;
	private RelativeLayout rareLayout;
	private RelativeLayout wardrobeLayout;
	private RelativeLayout shopLayout;
	private RelativeLayout rankLayout;
	private RelativeLayout silkbagLayout;
	private RelativeLayout turntableLayout;
	private RelativeLayout taskLayout;
	private RelativeLayout myHomeLayout;

	private AvatarGuideView guideView;

	/**
	 * Uid whose avatar is shown, read from the "extra_uid" extra with the signed-in uid as
	 * default; many methods compare it with the signed-in uid to choose between own and other
	 * behavior.
	 */
	private int avatarUid;
	/**
	 * Info of the viewed user; onClick drops every click while this is null, so no control reacts
	 * before the first bind.
	 */
	private AvatarUserInfo avatarInfo;
	/**
	 * Signed-in user's own avatar info; while it is null, flower and gift clicks show the register
	 * dialog instead of calling the API.
	 */
	private AvatarUserInfo myInfo;
	/**
	 * View id of the store, closet or gift click awaiting its dress-list reply. The 6710 and 6732
	 * handlers read it to pick the screen and then reset it to 0, and onStart also resets it so a
	 * background refresh opens nothing.
	 */
	private int pendingAction;

	private ImageView newClosetIcon;
	private ImageView newStoreIcon;
	private ImageView silkbagCollectIcon;
	private ImageView backIcon;
	private ImageView giftIcon;

	private LoadingDialogView loadingView;
	/**
	 * Set in onCreate when a resource update starts and cleared only by a successful full update;
	 * while true, onResume and onStart skip all data loading.
	 */
	private boolean isDownloadingResources;
	private DownloadDialog downloadProgressDialog;
	private ConfirmDialog downloadFailedDialog;
	private ConfirmDialog notRegisteredDialog;
	private MessageDialogs memoryDialog;

	/**
	 * Binds every view field, decodes the default background, wires click listeners and sets
	 * visibility by own-versus-other avatar. It must run after avatarUid is read and before any
	 * bindAvatarInfo call, which writes into these fields. The sign edit icon's drawable must be
	 * an AnimationDrawable, or the cast at the end throws.
	 */
	private void registerLogoutReceiver() {
		backgroundImage = findViewById(R.id.avatar_bg);
		Bitmap bitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.avatar_bg, null);
		if (bitmap != null) {
			backgroundImage.setImageBitmap(bitmap);
		}
		TextView titleText = findViewById(R.id.tv_my_avatar2);
		titleText.setText(ResourceManager.getInstance().getString(R.string.my_avatar2));
		portraitImage = findViewById(R.id.avatar_portrait);
		nameText = findViewById(R.id.avatar_name);
		levelText = findViewById(R.id.avatar_level);
		levelProgress = findViewById(R.id.avatar_level_pb);
		energyText = findViewById(R.id.avatar_energy_tv);
		beanText = findViewById(R.id.avatar_bean_tv);
		coinText = findViewById(R.id.avatar_coin_tv);
		signText = findViewById(R.id.avatar_sign_tv);
		fashionText = findViewById(R.id.avatar_fashion_tv);
		rareText = findViewById(R.id.avatar_rare_tv);
		avatarView = findViewById(R.id.avatar_show);
		helloText = findViewById(R.id.avatart_hi);
		flowerText = findViewById(R.id.avatar_flower);
		backIcon = findViewById(R.id.avatar_back);
		giftIcon = findViewById(R.id.avatar_gift);
		signEditIcon = findViewById(R.id.avatar_sign_edit);
		likeView = findViewById(R.id.avatar_like);
		energyLayout = findViewById(R.id.avatar_energy_rl);
		beanLayout = findViewById(R.id.avatar_bean_rl);
		coinLayout = findViewById(R.id.avatar_coin_rl);
		RelativeLayout signLayout = findViewById(R.id.avatar_sign_rl);
		fashionLayout = findViewById(R.id.avatar_fashion_rl);
		rareLayout = findViewById(R.id.avatar_rare_rl);
		silkbagCollectIcon = findViewById(R.id.avatar_silkbag_collect);
		newClosetIcon = findViewById(R.id.avatar_new_closet);
		newStoreIcon = findViewById(R.id.avatar_new_store);
		wardrobeLayout = findViewById(R.id.avatar_wardrobe);
		shopLayout = findViewById(R.id.avatar_shop);
		rankLayout = findViewById(R.id.avatar_rank);
		silkbagLayout = findViewById(R.id.avatar_silkbag);
		turntableLayout = findViewById(R.id.avatar_turntable);
		taskLayout = findViewById(R.id.avatar_task);
		loadingView = findViewById(R.id.loading);
		myHomeLayout = findViewById(R.id.avatar_my_home);
		guideView = findViewById(R.id.avatar_guide);
		// Tapping the overlay ends the guide: clearing stateFlags lets onClick accept every view
		// again, back is re-enabled, and the stored false keeps the guide from returning.
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClickEnabled = true;
				stateFlags.clear();
				guideView.hideGuide();
				AppPrefs.getInstance().putBoolean("is_show_guide_avatar", false);
			}
		});

		// Own avatar shows wallet, store, ranking, closet and task and hides gift and home;
		// another user's avatar reverses that and also hides energy, turntable and the sign edit
		// icon.
		if (avatarUid == HSingApplication.getInstance().getUid()) {
			beanLayout.setVisibility(View.VISIBLE);
			coinLayout.setVisibility(View.VISIBLE);
			shopLayout.setVisibility(View.VISIBLE);
			rankLayout.setVisibility(View.VISIBLE);
			wardrobeLayout.setVisibility(View.VISIBLE);
                        taskLayout.setVisibility(View.VISIBLE);
			giftIcon.setVisibility(View.GONE);
			myHomeLayout.setVisibility(View.GONE);
		} else {
			energyLayout.setVisibility(View.GONE);
			beanLayout.setVisibility(View.GONE);
			coinLayout.setVisibility(View.GONE);
			shopLayout.setVisibility(View.GONE);
			rankLayout.setVisibility(View.GONE);
			turntableLayout.setVisibility(View.GONE);
			wardrobeLayout.setVisibility(View.GONE);
			signEditIcon.setVisibility(View.GONE);
                        taskLayout.setVisibility(View.GONE);
			giftIcon.setVisibility(View.VISIBLE);
			myHomeLayout.setVisibility(View.VISIBLE);
		}

		portraitImage.setOnClickListener(this);
		nameText.setOnClickListener(this);
		levelProgress.setOnClickListener(this);
		levelText.setOnClickListener(this);
		beanLayout.setOnClickListener(this);
		energyLayout.setOnClickListener(this);
		coinLayout.setOnClickListener(this);
		signText.setOnClickListener(this);
		signLayout.setOnClickListener(this);
		flowerText.setOnClickListener(this);
		backIcon.setOnClickListener(backListener);
		giftIcon.setOnClickListener(this);
		wardrobeLayout.setOnClickListener(this);
		shopLayout.setOnClickListener(this);
		rankLayout.setOnClickListener(this);
		silkbagLayout.setOnClickListener(this);
		turntableLayout.setOnClickListener(this);
		fashionLayout.setOnClickListener(this);
		rareLayout.setOnClickListener(this);
		myHomeLayout.setOnClickListener(this);
		signEditIcon.setOnClickListener(this);
		helloText.setOnClickListener(this);
                taskLayout.setOnClickListener(this);
		((AnimationDrawable) signEditIcon.getDrawable()).start();

		likeView.setIsShow(true);
	}

	/**
	 * Binds the viewed user from AvatarManager's cache when present; otherwise it shows the
	 * spinner and requests the info, whose 6701 reply onEvent binds.
	 */
	private void isActivityAlive() {
		avatarInfo = AvatarManager.getUserInfo(avatarUid);
		if (avatarInfo != null) {
			bindAvatarInfo(avatarInfo);
		} else {
			loadingView.show();
			AvatarApi.getInstance().getUserInfo(avatarUid);
		}
	}

	/**
	 * Called from onResume and after a full update. If own info is missing, its 6701 reply is
	 * recognized in onEvent by the signed-in uid, stored in myInfo and followed by
	 * isActivityAlive; when viewing oneself the reply matches avatarUid instead and is bound
	 * directly.
	 */
	private void unregisterLogoutReceiver() {
		// Own avatar info is loaded first, then the viewed user's
		myInfo = AvatarManager.getUserInfo(HSingApplication.getInstance().getUid());
		if (myInfo != null) {
			isActivityAlive();
		} else {
			loadingView.show();
			AvatarApi.getInstance().getUserInfo(HSingApplication.getInstance().getUid());
		}
	}

	/**
	 * Built once and reused on later clicks; the positive button opens AvatarChooseSexActivity and
	 * the negative one only closes the dialog.
	 */
	private void showNotRegisteredDialog() {
		if (notRegisteredDialog == null) {
			notRegisteredDialog = new ConfirmDialog(this);
			notRegisteredDialog.setMessageGravity(Gravity.CENTER);
			notRegisteredDialog.setMessage(ResourceManager.getInstance().getString(R.string.avatar_not_register));
			notRegisteredDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.go_to_register),
					new ItemSelectListener() {
						@Override
						public void onItemSelected(DialogHandle dialog, int which) {
							dialog.cancel();
							Intent intent = new Intent(AvatarActivity.this, AvatarChooseSexActivity.class);
							startActivity(intent);
						}
					});
			notRegisteredDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel),
					new ItemSelectListener() {
						@Override
						public void onItemSelected(DialogHandle dialog, int which) {
							dialog.cancel();
						}
					});
		}
		notRegisteredDialog.show();
	}

	/**
	 * Moves the guide forward, reacting only to RESULT_OK while the guide preference is still
	 * true. Request 0 comes back from the store opened in the shop step, so the closet is
	 * highlighted next; request 1 comes back from the closet, so only change_key stays clickable
	 * and the finger is hidden.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (!AppPrefs.getInstance().getBoolean("is_show_guide_avatar", true)) {
			return;
		}
		if (requestCode == 0) {
			stateFlags.clear();
			stateFlags.put(R.id.avatar_wardrobe, true);
			guideView.setText(R.string.avatar_guide_wardrobe);
			guideView.showFingerAt(wardrobeLayout);
		} else if (requestCode == 1) {
			stateFlags.clear();
			stateFlags.put(R.id.change_key, true);
			guideView.setText(R.string.avatar_guide_finish);
			guideView.hideFinger();
			guideView.setBtState(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Several cases below read level and experience from avatarInfo, so nothing runs before it
		// is bound.
		if (avatarInfo == null) {
			return;
		}

		// While the guide is shown, only the highlighted view reacts
		if (!stateFlags.isEmpty() && !stateFlags.containsKey(v.getId())) {
			return;
		}

		// Example: in the first guide step stateFlags holds only avatar_shop, so a tap on
		// avatar_rank is dropped above while a tap on avatar_shop reaches this switch.
		switch (v.getId()) {
		case R.id.avatar_portrait:
			Intent intent = new Intent(this, UserSpaceActivity.class);
			intent.putExtra("uid", avatarUid);
			ActivityNavigator.startActivitySafely(this, intent);
			break;
		case R.id.avatar_name:
		case R.id.avatar_level:
		case R.id.avatar_level_pb:
		case R.id.avatar_sign_tv:
		case R.id.avatar_sign_rl:
			// Opens the grade page for the own avatar only; level 5 with 120 experience gives
			// gradeUrl + "&grade=5&exp_value=120&nick=" followed by the displayed nick.
			if (avatarUid == HSingApplication.getInstance().getUid()) {
				intent = new Intent(this, BaseWebViewActivity.class);
				intent.putExtra("base_webview_url", ApiConfig.gradeUrl + "&grade="
						+ avatarInfo.getLevel() + "&exp_value=" + avatarInfo.getExp() + "&nick=" + nameText.getText());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.avatar_bean_rl:
		case R.id.avatar_coin_rl:
			ActivityNavigator.openWallet(this);
			break;
		case R.id.avatar_energy_rl:
			intent = new Intent(this, BaseWebViewActivity.class);
			intent.putExtra("base_webview_url", ApiConfig.energyUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		case R.id.avatar_flower:
			// Sending a flower requires the sender's own avatar info; the outcome comes back as
			// event 6705.
			if (myInfo == null) {
				showNotRegisteredDialog();
				return;
			}
			AvatarApi.getInstance().sendFlower(avatarUid);
			break;
		case R.id.avatar_fashion_rl:
		case R.id.avatar_rare_rl:
			intent = new Intent(this, BaseWebViewActivity.class);
			intent.putExtra("base_webview_url", ApiConfig.fashionUrl);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		// Store and closet first request the user's dress list; the chosen id is kept in
		// pendingAction, and the screen opens only when a successful 6710 reply arrives.
		case R.id.avatar_shop:
		case R.id.avatar_wardrobe:
			pendingAction = v.getId();
			loadingView.show();
			AvatarApi.getInstance().getOwnDress();
			break;
		// The gift flow fetches the viewed user's dresses, and the 6732 reply opens the store for
		// that uid.
		case R.id.avatar_gift:
			if (myInfo == null) {
				showNotRegisteredDialog();
				return;
			}
			pendingAction = v.getId();
			loadingView.show();
			AvatarApi.getInstance().getOtherOwnDress(avatarUid);
			break;
		case R.id.avatar_rank:
			intent = new Intent(this, AvatarRankActivity.class);
			startActivity(intent);
			break;
		// Silk bag and turntable also open their screens from the reply events 6717 and 6727,
		// whose payloads become extras.
		case R.id.avatar_silkbag:
			loadingView.show();
			AvatarApi.getInstance().getBagStatus(avatarUid);
			break;
		case R.id.avatar_turntable:
			loadingView.show();
			AvatarApi.getInstance().getWheelList(avatarUid);
			break;
		case R.id.avatart_hi:
		case R.id.avatar_sign_edit:
			if (avatarUid == HSingApplication.getInstance().getUid()) {
				intent = new Intent(this, AvatarSignEditActivity.class);
				intent.putExtra("extra_sign", helloText.getText().toString());
				startActivity(intent);
			}
			break;
		// Starts another instance of this activity for the signed-in user on top of the current
		// one.
		case R.id.avatar_my_home:
			intent = new Intent(this, AvatarActivity.class);
			intent.putExtra("extra_uid", HSingApplication.getInstance().getUid());
			startActivity(intent);
			break;
		case R.id.avatar_task:
			// Same rule and query format as the grade page, but built on taskPageUrl.
			if (avatarUid == HSingApplication.getInstance().getUid()) {
				intent = new Intent(this, BaseWebViewActivity.class);
				intent.putExtra("base_webview_url", ApiConfig.taskPageUrl + "&grade="
						+ avatarInfo.getLevel() + "&exp_value=" + avatarInfo.getExp() + "&nick=" + nameText.getText());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Reads avatarUid, subscribes to the event codes this screen handles and binds views. It then
	 * either starts a resource update or, when none is needed, may begin the guide on the shop
	 * button.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_avatar);
		Analytics.reportTypedEvent("avatar_show_click",
				ResourceManager.getInstance().getString(R.string.umeng_avatar_show_click));
		AppPrefs.getInstance().putBoolean("is_show_guide_avatar", false);

		avatarUid = getIntent().getIntExtra("extra_uid", HSingApplication.getInstance().getUid());
		// For the own avatar, AvatarManager updates stay blocked until onDestroy, and the
		// subscription adds the own dress list and turntable codes. Another user's view subscribes
		// to the other-user dress code 6732 instead.
		if (avatarUid == HSingApplication.getInstance().getUid()) {
			AvatarManager.setBlockUpdates(true);
			EventBus.getInstance().register(this,
					new int[] { 6705, 6701, 6710, 6717, 6727, -110 });
			AppPreferences.getInstance().putBoolean("key_avatar_me_new_dress", true);
		} else {
			EventBus.getInstance().register(this, new int[] { 6705, 6701, 6717, 6732, -110 });
		}
		registerLogoutReceiver();

		// A true result is treated as a download in progress: the dialog starts at 0 and
		// onUpdateState takes over, while onResume and onStart hold back loading.
		if (AvatarManager.requestUpdate(true, this)) {
			isDownloadingResources = true;
			downloadProgressDialog = new DownloadDialog(this);
			downloadProgressDialog.show();
			downloadProgressDialog.setTipText(ResourceManager.getInstance()
					.getString(R.string.resource_downloading));
			downloadProgressDialog.updateProgress(0);
		} else {
			if (AppPrefs.getInstance().getBoolean("is_show_guide_avatar", true)
					&& avatarUid == HSingApplication.getInstance().getUid()) {
				// The first guide step disables back and leaves only the shop clickable.
				guideView.showGuide(false, R.string.avatar_guide_shop);
				backClickEnabled = false;
				stateFlags.put(R.id.avatar_shop, true);
				guideView.showFingerAt(shopLayout);
			}
		}
	}

	/**
	 * Releases what onCreate set up: the update block (only set for the own avatar), the EventBus
	 * registration and the listener passed to requestUpdate. It then dismisses any dialog still
	 * held and drops the background bitmap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (avatarUid == HSingApplication.getInstance().getUid()) {
			AvatarManager.setBlockUpdates(false);
		}
		EventBus.getInstance().unregister(this);
		AvatarManager.removeListener(this);
		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
		if (downloadFailedDialog != null) {
			downloadFailedDialog.dismiss();
			downloadFailedDialog = null;
		}
		if (notRegisteredDialog != null) {
			notRegisteredDialog.dismiss();
			notRegisteredDialog = null;
		}
		if (memoryDialog != null) {
			memoryDialog.dismiss();
			memoryDialog = null;
		}
		if (backgroundImage != null) {
			backgroundImage.setImageBitmap(null);
			backgroundImage = null;
		}
	}

	/**
	 * Reloads own and viewed info each time the screen resumes, unless a download is running;
	 * onUpdateState runs the same load once the update completes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isDownloadingResources) {
			return;
		}
		unregisterLogoutReceiver();
	}

	/**
	 * For the own avatar, refreshes the dress list and info from the server on each start; with
	 * pendingAction at 0, the 6710 reply only updates the closet badge. The store badge follows
	 * its preference flag.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		pendingAction = 0;
		if (!isDownloadingResources && (avatarUid == HSingApplication.getInstance().getUid())) {
			AvatarApi.getInstance().getOwnDress();
			AvatarApi.getInstance().getUserInfo(avatarUid);
		}
		boolean isNew = AppPreferences.getInstance().getBoolean("key_avatar_my_store_new",
				false);
		if (isNew) {
			newStoreIcon.setVisibility(View.VISIBLE);
		} else {
			newStoreIcon.setVisibility(View.GONE);
		}
	}

	private ImageView backgroundImage;
	private ImageView portraitImage;
	private TextView nameText;
	private TextView levelText;
	private ProgressBar levelProgress;
	private TextView beanText;
	private TextView coinText;
	private TextView signText;
	private TextView fashionText;
	private TextView rareText;
	private TextView energyText;
	private AvatarView avatarView;
	private TextView helloText;
	private TextView flowerText;
	private ImageView signEditIcon;
	private LikeView likeView;

	/**
	 * Writes one AvatarUserInfo into the views and ignores null. Wallet and energy are written
	 * only for the own avatar, whose layout shows them.
	 */
	private void bindAvatarInfo(AvatarUserInfo info) {
		if (info == null) {
			return;
		}

		// Portrait and nick come from UserInfoManager: a value returned at once is shown here, and
		// the callback fills the same views when a result arrives later.
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(avatarUid, new UserInfoManager.UserInfoCallback() {
			@Override
			public void onResult(boolean success, UserInfo result, Object data) {
				if (success && result != null) {
					ImageLoader.getInstance().displayImage(result.getSmallHeadImg(),
							portraitImage, HSingApplication.optionsDefault);
					nameText.setText(result.nick);
				}
			}
		}, null, false, true);
		if (userInfo != null) {
			ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(),
					portraitImage, HSingApplication.optionsDefault);
			nameText.setText(userInfo.nick);
		}
		levelText.setText("Lv" + info.getLevel());
		// With a maximum of 100, getProgress is read as a percentage; a value of 40 fills the bar
		// to 40 percent.
		levelProgress.setMax(100);
		levelProgress.setProgress(info.getProgress());
		if (avatarUid == HSingApplication.getInstance().getUid()) {
			beanText.setText(String.valueOf(info.getWallet().getBean()));
			coinText.setText(String.valueOf(info.getWallet().getBalance()));
			energyText.setText(String.valueOf(info.getEnergy()));
		}
		signText.setText(info.getTitle());
		rareText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rare_d),
				info.getRare()));
		fashionText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.fashion_d),
				info.getFashion()));
		flowerText.setText(String.valueOf(info.getRecevie_flower()));
		helloText.setText(info.getSign());

		// draw avatar
		avatarView.setGender(info.getGender());
		// Layers are cleared first so a rebind does not stack new clothes on the old outfit. Each
		// dress id is then looked up for the info's gender and applied in list order.
		avatarView.clearLayers();
		ArrayList<Integer> dressIds = info.getDress();
		for (int i = 0; i < dressIds.size(); i++) {
			Clothes clothes = AvatarManager.findClothes(info.getGender(), dressIds.get(i));
			avatarView.applyClothes(clothes);
		}

		// marker shown when the silk bag is ready
		if (info.isBag_ready()) {
			silkbagCollectIcon.setVisibility(View.VISIBLE);
		} else {
			silkbagCollectIcon.setVisibility(View.GONE);
		}
		// An empty or null sign hides the greeting, and for the own avatar the animated edit icon
		// appears in its place; a sign hides the icon.
		if ((info.getSign() == null) || info.getSign().equals("")) {
			helloText.setVisibility(View.GONE);
			if (avatarUid == HSingApplication.getInstance().getUid()) {
				signEditIcon.setVisibility(View.VISIBLE);
			}
		} else {
			helloText.setVisibility(View.VISIBLE);
			signEditIcon.setVisibility(View.GONE);
		}

		// Loaded at screen size; when null, the previous bitmap stays, which at first is the
		// default decoded in registerLogoutReceiver.
		Bitmap background = AvatarManager.loadItemAvatar(info.getBackground(), 1, ScreenUtils.getScreenWidth(),ScreenUtils.getScreenHeight(), null);
		if (background != null) {
			backgroundImage.setImageBitmap(background);
		}
	}

	/**
	 * Ignored once finishing, or when no progress dialog exists because onCreate started no
	 * download. A partial success only advances the progress. A full update closes the dialog,
	 * clears the download flag, runs the deferred loading, refreshes the store badge and may start
	 * the guide as onCreate does.
	 */
	@Override
	public void onUpdateState(boolean success, boolean fullUpdate, int updateVersion, int serverVersion) {
		if (isFinishing()) {
			return;
		}
		if (downloadProgressDialog == null) {
			return;
		}
		if (success) {
			downloadProgressDialog.updateProgress(updateVersion);
			if (fullUpdate) {
				downloadProgressDialog.dismiss();
				isDownloadingResources = false;
				unregisterLogoutReceiver();
				boolean isNew = AppPreferences.getInstance().getBoolean("key_avatar_my_store_new",false);
				if (isNew) {
					newStoreIcon.setVisibility(View.VISIBLE);
				} else {
					newStoreIcon.setVisibility(View.GONE);
				}
				
				if (AppPrefs.getInstance().getBoolean("is_show_guide_avatar",true)
						&& (avatarUid == HSingApplication.getInstance().getUid())) {
					guideView.showGuide(false, R.string.avatar_guide_shop);
					backClickEnabled = false;
					stateFlags.put(R.id.avatar_shop, true);
					guideView.showFingerAt(shopLayout);
				}
			}
		} else {
			// The failure dialog is built once. Retry calls requestUpdate again while the progress
			// dialog stays referenced, so later callbacks keep updating it; close finishes the
			// activity.
			if (downloadFailedDialog == null) {
				downloadFailedDialog = new ConfirmDialog(this);
				downloadFailedDialog.setMessageGravity(Gravity.CENTER);
				downloadFailedDialog.setMessage(ResourceManager.getInstance()
						.getString(R.string.resource_download_failed));
				downloadFailedDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.re_download),
						new ItemSelectListener() {
							@Override
							public void onItemSelected(DialogHandle dialog, int which) {
								dialog.cancel();
								AvatarManager.requestUpdate(true, AvatarActivity.this);
							}
						});
				downloadFailedDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.close_page),
						new ItemSelectListener() {
							@Override
							public void onItemSelected(DialogHandle dialog, int which) {
								dialog.cancel();
								AvatarActivity.this.finish();
							}
						});
			}
			downloadFailedDialog.show();
		}
	}

	/**
	 * The spinner is hidden for every event, since each request path showed it. After the switch,
	 * any unsuccessful message shows its error text or a generic one; cases that return early do
	 * so only on success, so they never skip this.
	 */
	@Override
	public void onEvent(EventBus.EventMessage message) {
		if (isFinishing()) {
			return;
		}
		loadingView.hide();
		switch (message.code) {
		case -110: // not enough memory
			// Any earlier memory dialog is dismissed first so two never stack, and showMessage's
			// result is null-checked before show.
			if (memoryDialog != null) {
				memoryDialog.dismiss();
				memoryDialog = null;
			}
			memoryDialog = MessageDialogs.showMessage(this, ResourceManager.getInstance().getString(R.string.no_memory_3));
			if (memoryDialog != null) {
				memoryDialog.show();
			}
			break;
		case 6705: // send flower result
			if (message.success) {
				// arg carries the target uid, and replies for other uids are ignored. A true data
				// value adds one to the local count without refetching, so 12 becomes 13; false
				// shows the send_flower_again toast.
				if ((Integer) message.arg == avatarUid) {
					boolean isSuccess = (Boolean) message.data;
					if (isSuccess) {
						likeView.addParticle();
						avatarInfo.setRecevie_flower(avatarInfo.getRecevie_flower() + 1);
						flowerText.setText(String.valueOf(avatarInfo.getRecevie_flower()));
					} else {
						ToastUtils.showText(this,
								ResourceManager.getInstance().getString(R.string.send_flower_again));
					}
				}
			}
			break;
		case 6717: // silk bag status
			if (message.success) {
				// For this code the uid arrives in message.priority, not arg; the bag list is in
				// data and the counters in the Bundle extra.
				if (message.priority == avatarUid) {
					ArrayList items = (ArrayList) message.data;
					Bundle data = (Bundle) message.extra;
					int leftTime = data.getInt("lefttime");
					int leftQuick = data.getInt("leftquick");
					boolean everStrole = data.getBoolean("ever_stole");
					int refreshPrice = data.getInt("refreshPrice");
					Intent intent = new Intent(this, AvatarSilkBagActivity.class);
					intent.putExtra("extra_uid", avatarUid);
					intent.putExtra("extra_left_quick", leftQuick);
					intent.putExtra("extra_left_time", leftTime);
					intent.putExtra("extra_silkbags", items);
					intent.putExtra("extra_everstole", everStrole);
					intent.putExtra("extra_refresh_price", refreshPrice);
					startActivity(intent);
					break;
				}
			}
			break;
		case 6727: // turntable list
			// No uid check here; the prize list and Bundle counters are forwarded under the extar_
			// keys.
			if (message.success) {
				ArrayList items = (ArrayList) message.data;
				Bundle data = (Bundle) message.extra;
				Intent intent = new Intent(this, AvatarTurntableActivity.class);
				intent.putExtra("extar_uid", avatarUid);
				intent.putExtra("extar_prize", items);
				intent.putExtra("extar_left_count", data.getInt("leftfree"));
				intent.putExtra("extar_left_time", data.getInt("flushtime"));
				intent.putExtra("extar_max_count", data.getInt("freetimes"));
				intent.putExtra("extar_coins", data.getInt("price"));
				intent.putExtra("extar_energy", data.getInt("energy"));
				startActivity(intent);
				break;
			}
			break;
		case 6710: // own dress list
			if (message.success) {
				// The closet badge is refreshed on every successful reply. Request codes 0 and 1
				// are the ones onActivityResult uses to advance the guide.
				boolean isNew = AppPreferences.getInstance().getBoolean(
						"key_avatar_my_closet_new", false);
				if (isNew) {
					newClosetIcon.setVisibility(View.VISIBLE);
				} else {
					newClosetIcon.setVisibility(View.GONE);
				}

				if (pendingAction == R.id.avatar_wardrobe) {
					Intent intent = new Intent(this, ClosetActivity.class);
					intent.putExtra("extra_uid", avatarUid);
					startActivityForResult(intent, 1);
				} else if (pendingAction == R.id.avatar_shop) {
					Intent intent = new Intent(this, StoreActivity.class);
					intent.putExtra("extra_uid", avatarUid);
					startActivityForResult(intent, 0);
				}
			}
			// Cleared even on failure, so a later onStart refresh opens no screen.
			pendingAction = 0;
			break;
		case 6732: // other user's dress list
			if (message.success) {
				int uid = (Integer) message.arg;
				// A reply for another uid returns before the reset, which leaves pendingAction
				// waiting for the matching reply.
				if (uid != avatarUid) {
					return;
				}
				if (pendingAction == R.id.avatar_gift) {
					Intent intent = new Intent(this, StoreActivity.class);
					intent.putExtra("extra_uid", avatarUid);
					startActivity(intent);
				}
			}
			pendingAction = 0;
			break;
		case 6701: // avatar user info
			if (message.success) {
				int uid = (Integer) message.arg;
				// A reply for the signed-in uid, while another user is viewed, completes the first
				// loading step and continues with the viewed user.
				if (uid != avatarUid) {
					if (uid == HSingApplication.getInstance().getUid()) {
						myInfo = (AvatarUserInfo) message.data;
						isActivityAlive();
					}
					return;
				}
				AvatarUserInfo info = (AvatarUserInfo) message.data;
				// Null info for the viewed uid means no avatar exists. The own user is sent to
				// AvatarChooseSexActivity, and the screen finishes in both cases.
				if (info == null) {
					if (avatarUid == HSingApplication.getInstance().getUid()) {
						startActivity(new Intent(this, AvatarChooseSexActivity.class));
					}
					finish();
					return;
				}
				avatarInfo = info;
				bindAvatarInfo(avatarInfo);
			}
			break;
		}
		if (!message.success) {
			if (!TextUtils.isEmpty(message.errorMessage)) {
				ToastUtils.showText(this, message.errorMessage);
			} else {
				ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.deal_error));
			}
		}
	}
}
