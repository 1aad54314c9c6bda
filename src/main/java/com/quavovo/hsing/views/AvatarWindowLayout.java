/*
 * Floating panel that shows a user's avatar with their clothes and can slide its content away with
 * a switch button. showUser and showUserClothes parse an optional comma-separated list of clothes
 * ids and apply it at once. When load is true, they then apply the cached AvatarUserInfo, or, if
 * none is cached, subscribe to event 6701 and request the info through AvatarApi, applying the
 * reply in onEvent. applyLayout resets and dresses the AvatarView, schedules a collapse after 2 s
 * when autoHide is set, and starts collapsed when hiddenByDefault is set. Each expand or collapse
 * writes a flag to HSingApplication.memoryCache under the prefKey built by loadPrefs.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AvatarActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class AvatarWindowLayout extends RelativeLayout implements View.OnClickListener, EventBus.EventSubscriber, Animation.AnimationListener {

	private View animLayout;
	private AvatarView avatarView;
	private ImageView switchView;
	private Animation openAnim, closeAnim;
	private int uid;
	/**
	 * True while the panel is collapsed; onClick passes it to setExpanded to toggle the panel.
	 */
	private boolean hidden = false;
	private boolean autoHide;
	private boolean hiddenByDefault;
	private Runnable hideRunnable;
	private String prefKey;

	public AvatarWindowLayout(Context context) {
		super(context);
		initViews();
	}

	public AvatarWindowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showUser(int uid) {
		// With no clothes string, the panel stays hidden until user info arrives, and the gender 0
		// passed here goes unused.
		showUserClothes(uid, 0, null, true);
	}

	public void showUserClothes(int uid, int gender, String clothes, boolean load) {
		ArrayList<Integer> clothesList = null;
		if (clothes != null) {
			clothesList = new ArrayList<Integer>();
			// Example: "12,34" gives [12, 34]. A bad id ends parsing there and keeps the ids
			// before it, so "12,x,34" gives [12].
			try {
				String[] split = clothes.split(",");
				if (split != null) {
					for (String ids : split) {
					    clothesList.add(Integer.valueOf(ids));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		applyUser(uid, gender, clothesList, load);
	}

	private void applyUser(int uid, int gender, ArrayList<Integer> clothes, boolean load) {
		this.uid = uid;
		if (clothes != null) {
			applyLayout(gender, clothes);
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
		if (!load) {
			return;
		}
		AvatarUserInfo info = AvatarManager.getUserInfo(this.uid);
		if (info == null) {
			// Registers before sending the request so the reply cannot arrive unheard.
			EventBus.getInstance().register(this, new int[]{6701});
			AvatarApi.getInstance().getUserInfo(uid);
		} else {
			if (info.isShowAvatar()) {
				applyLayout(info.getGender(), info.getDress());
				setVisibility(VISIBLE);
			} else {
				setVisibility(GONE);
			}
		}
	}

	private void applyLayout(int gender, ArrayList<Integer> clothesid) {
		avatarView.setGender(gender);
		avatarView.clearLayers();
		wearClothes(gender, clothesid);
		if (autoHide && !hidden) {
			postDelayed(hideRunnable, 2000);
		}
		// Hides the content at once; setExpanded(false) then runs the close animation and marks
		// the panel hidden.
		if (hiddenByDefault && !hidden) {
			animLayout.setVisibility(GONE);
			setExpanded(false);
		}
	}

	public void reloadAnimations() {
		avatarView.mirror();
		// Replaces the open and close animations with the other resource pair. setExpanded
		// reattaches the listener on every collapse, so the new closeAnim still hides the content.
		closeAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.anim_right2left_close);
		openAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.anim_left2right_open);
	}

	public void adjustLayout() {
		LayoutParams lp = (LayoutParams) animLayout.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		animLayout.requestLayout();
		// This cast requires the avatar view's parent to be a FrameLayout.
		FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) avatarView.getLayoutParams();
		lp2.gravity = Gravity.TOP | Gravity.END;
		lp2.topMargin = ScreenUtils.dipToPx(42.67f);
		avatarView.requestLayout();
		LayoutParams lp3 = (LayoutParams) switchView.getLayoutParams();
		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp3.topMargin = ScreenUtils.dipToPx(165.33f);
		lp3.bottomMargin = 0;
		switchView.requestLayout();
	}

	public void setSwitchVisible(boolean visible) {
		switchView.setVisibility(visible ? VISIBLE : GONE);
	}

	private void setExpanded(boolean expand) {
		// The switch is shown as selected while the panel is collapsed.
		switchView.setSelected(!expand);
		if (expand) {
			animLayout.setVisibility(VISIBLE);
			animLayout.startAnimation(openAnim);
			avatarView.setClickable(true);
			if (autoHide) {
				postDelayed(hideRunnable, 2000);
			}
		} else {
			// Cancels any pending auto-hide so it cannot collapse the panel again later.
			removeCallbacks(hideRunnable);
			animLayout.startAnimation(closeAnim);
			avatarView.setClickable(false);
			closeAnim.setAnimationListener(this);
		}
		hidden = !expand;
		// Stores "true" whichever way the panel moves, which loadPrefs later reads as
		// hiddenByDefault.
		HSingApplication.memoryCache.put(prefKey, "true");
	}

	public void loadPrefs(String identifier, String token) {
		prefKey = identifier + token;
		 String event_mark = HSingApplication.memoryCache.get(prefKey);
		 // With no stored value, auto-hide applies; a stored value sets hiddenByDefault.
		 if (event_mark == null) {
		 autoHide = true;
		 } else {
		 hiddenByDefault = Boolean.valueOf(event_mark);
		 }
		// This sets autoHide to true in every case, whatever the stored value.
		autoHide = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unsubscribing and cancelling the hide stop late replies or collapses from reaching a
		// detached view.
		EventBus.getInstance().unregister(this);
		removeCallbacks(hideRunnable);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (closeAnim == animation) {
			animLayout.clearAnimation();
			animLayout.setVisibility(GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.switch_iv) {
			setExpanded(hidden);
		}
	}

	@Override
	public void onEvent(EventBus.EventMessage msg) {
		if (msg.code == 6701) {
			// Unsubscribes on failure or on this uid's reply; a successful reply for another uid
			// keeps the subscription.
			if (!msg.success || (Integer) msg.arg == uid) {
				EventBus.getInstance().unregister(this);
			}
			if (msg.success) {
				final int userid = (Integer) msg.arg;
				if (userid != uid) {
					return;
				}
				AvatarUserInfo userInfo = (AvatarUserInfo) msg.data;
				if (userInfo != null && userInfo.isShowAvatar()) {
					applyLayout(userInfo.getGender(), userInfo.getDress());
					setVisibility(VISIBLE);
				} else {
					setVisibility(GONE);
				}
			}
		}
	}

	private void initViews() {
		avatarView = (AvatarView) findViewById(R.id.avatar_show);
		avatarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// uid 0 means no user has been shown, so a tap does nothing.
				if (uid == 0)
					return;
				Intent intent = new Intent(getContext(), AvatarActivity.class);
				intent.putExtra("extra_uid", uid);
				ActivityNavigator.startActivitySafely(getContext(), intent);
			}
		});
		animLayout = findViewById(R.id.anim_layout);
		switchView = (ImageView) findViewById(R.id.switch_iv);
		switchView.setOnClickListener(this);
		closeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_left2right_close);
		openAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_right2left_open);
		hideRunnable = new Runnable() {

			@Override
			public void run() {
				setExpanded(false);
			}
		};
	}

	private void wearClothes(int gender, ArrayList<Integer> clothesIds) {
		// Applied in list order, so a later item can replace or exclude the layers of an earlier
		// one; applyClothes ignores null lookups.
		for (int i = 0; i < clothesIds.size(); i++) {
			Clothes clothes = AvatarManager.findClothes(gender, clothesIds.get(i));
			avatarView.applyClothes(clothes);
		}
	}
}
