/*
 * Slides a user's dressed avatar in, shows their sign text in a bubble, then fades the avatar out.
 * showUser cancels any fade left from the previous user and looks up cached info. On a cache miss
 * it asks AvatarApi, and the reply arrives through EventBus code 6701, which is subscribed only
 * while the view is attached. Both paths build the avatar and start enterAnimation. When that
 * ends, run is scheduled 5300 ms later; it starts the fade, and the fade's end calls reset.
 * userInfo and pendingUserId are shared between these paths and decide whether a late reply is
 * used.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.AvatarManager;

public class AvatarKroomShow extends RelativeLayout implements
		EventBus.EventSubscriber, Animation.AnimationListener, Runnable {
	private View aniView;
	private AvatarView avatarView;
	private TextView hiText;
	private AvatarUserInfo userInfo;
	private Animation enterAnimation;
	private Animation showAnimation;
	/**
	 * Holds the id from the latest showUser call, which onEvent compares against the reply's arg.
	 */
	private int pendingUserId;
	/**
	 * The fade-out running now; only its end resets the view. A fade cleared early ends later,
	 * through the handler, and must not reset the next user's avatar.
	 */
	private Animation fadeAnimation;

	public AvatarKroomShow(Context context) {
		super(context);
	}

	private void loadUser(int userId) {
		userInfo = AvatarManager.getUserInfo(userId);
		// On a cache miss nothing is shown yet; the display happens in onEvent once the request
		// answers.
		if (userInfo == null) {
			AvatarApi.getInstance().getUserInfo(userId);
		} else {
			if (userInfo.isShowAvatar()) {
				// The old layers are cleared first so the previous user's clothes do not stay
				// under the new ones.
				avatarView.clearLayers();
				avatarView.setGender(userInfo.getGender());
				hiText.setText(userInfo.getSign());
				// Each dress entry is mapped, by gender, to a Clothes item and layered on in list
				// order.
				for (int i = 0; i < userInfo.getDress().size(); i++) {
					Clothes clothes = AvatarManager.findClothes(
							userInfo.getGender(), userInfo.getDress().get(i));
					avatarView.applyClothes(clothes);
				}
				setVisibility(View.VISIBLE);
				aniView.startAnimation(enterAnimation);
			}
		}
	}

	private void initViews() {
		enterAnimation = AnimationUtils.loadAnimation(
				HSingApplication.getInstance(), R.anim.act_right2left_enter);
		// fillAfter keeps the slid-in position after the animation ends, until reset clears it.
		enterAnimation.setFillAfter(true);
		enterAnimation.setAnimationListener(this);
		showAnimation = AnimationUtils.loadAnimation(
				HSingApplication.getInstance(),
				R.anim.pop_topright2bottomleft_show);
		showAnimation.setFillAfter(true);
		aniView = findViewById(R.id.avatar_ani_view);
		avatarView = (AvatarView) findViewById(R.id.avatar_view);
		hiText = (TextView) findViewById(R.id.avatar_view_hi);
		// The view starts hidden and becomes visible only for a user whose info says to show the
		// avatar.
		setVisibility(View.INVISIBLE);
		hiText.setVisibility(View.INVISIBLE);
	}

	public void showUser(int userId) {
		// Cancels a fade still scheduled or running for the previous user; the cleared fade's
		// end no longer resets.
		removeCallbacks(this);
		fadeAnimation = null;
		clearAnimation();
		pendingUserId = userId;
		loadUser(userId);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// showAnimation has no listener, so any other animation ending here is a fade-out.
		if (animation == enterAnimation) {
			if (userInfo != null
					&& !TextUtils.isEmpty(userInfo.getSign())) {
				hiText.setVisibility(View.VISIBLE);
				hiText.startAnimation(showAnimation);
			}
			// Removing before posting keeps a single fade pending. For example, an enter that ends
			// at time t fades from t + 5300 ms to t + 5800 ms.
			removeCallbacks(this);
			postDelayed(this, 5300);
		} else if (animation == fadeAnimation) {
			reset();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getInstance().register(this, new int[] { 6701 });
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	// Fades the avatar out once the display delay has passed
	@Override
	public void run() {
		// If reset has already hidden the view, the delayed call does nothing.
		if (getVisibility() == View.VISIBLE) {
			fadeOut();
		}
	}

	public AvatarKroomShow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void reset() {
		// Nulling fadeAnimation before clearAnimation stops the cleared fade's end from running
		// reset again.
		fadeAnimation = null;
		clearAnimation();
		// All three views are cleared because each may hold a fillAfter end state: the bubble, the
		// slide-in and the fade.
		hiText.clearAnimation();
		aniView.clearAnimation();
		setVisibility(View.INVISIBLE);
		hiText.setVisibility(View.INVISIBLE);
		// Clearing userInfo and pendingUserId lets the next showUser accept a fresh reply.
		userInfo = null;
		pendingUserId = 0;
	}

	@Override
	public void onEvent(EventBus.EventMessage em) {
		if (em.code == 6701 && em.success) {
			// Accepts only the reply for the current user, and only if nothing is shown yet.
			// AvatarApi puts the requested uid in arg.
			if ((Integer) em.arg == pendingUserId && userInfo==null) {
				// A null result or a user who hides the avatar leaves the view invisible. userInfo
				// is still set, so later replies for this id are ignored until showUser or reset.
				userInfo = (AvatarUserInfo) em.data;
				if (userInfo != null && userInfo.isShowAvatar()) {
					avatarView.clearLayers();
					avatarView.setGender(userInfo.getGender());
					hiText.setText(userInfo.getSign());
					for (int i = 0; i < userInfo.getDress().size(); i++) {
						Clothes clothes = AvatarManager.findClothes(
								userInfo.getGender(), userInfo.getDress().get(i));
						avatarView.applyClothes(clothes);
					}
					setVisibility(View.VISIBLE);
					aniView.startAnimation(enterAnimation);
				} else {
					setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private void fadeOut(){
		// The fade runs from full to zero alpha over 500 ms. fillAfter keeps the view transparent
		// until its end triggers reset through onAnimationEnd.
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f,0.0f);			
		fadeOut.setFillAfter(true);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(this);
		fadeAnimation = fadeOut;
		this.startAnimation(fadeOut);
	}

}
