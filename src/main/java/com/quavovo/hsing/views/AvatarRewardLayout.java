/*
 * Shows a dimmed full-screen reward overlay for a Prize, then shrinks the prize image and flies it
 * toward a target view. applyReward must run before show, because show and animateToTarget both
 * read the stored prize. show fades in the light layer. When that ends, it starts the rotating
 * shine, the twinkling stars, the prize image and the "x N" number row. A click on the overlay
 * calls animateToTarget, which calls flyTo with the offset of the bean, energy or clothes view
 * given through the setters. After 500 ms the overlay hides, idle becomes true again and the
 * RewardEndListener receives the prize.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Prize;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ScreenUtils;

public class AvatarRewardLayout extends RelativeLayout implements Animation.AnimationListener, View.OnClickListener {

	/**
	 * Indexes 0 to 9 are the digit images that showNumber picks by digit value; index 10 is the
	 * leading sign image.
	 */
	private final static int[] digitDrawables = { R.drawable.large_0, R.drawable.large_1, R.drawable.large_2, R.drawable.large_3, R.drawable.large_4, R.drawable.large_5, R.drawable.large_6,
			R.drawable.large_7, R.drawable.large_8, R.drawable.large_9, R.drawable.large_x };
	private RelativeLayout lightLayout;
	private ImageView shineView;
	private ImageView star1View, star2View;
	private ImageView rewardImage;
	private AvatarRewardLayout rewardLayout;
	private Animation imageAnim, numberAnim, star1Anim, star2Anim, rotateAnim, lightInAnim;
	private Handler handler;
	private LinearLayout numberLayout;
	private View beanView;
	private View energyView;
	private View clothesView;
	private RewardEndListener rewardEndListener;
	private Prize prize;
	private Bitmap beanBitmap;
	private Bitmap energyBitmap;
	/**
	 * Blocks show from running again. It is false from show until the runnable posted by flyTo
	 * sets it back to true.
	 */
	private boolean idle = true;

	public AvatarRewardLayout(Context context) {
		super(context);
		// The id is set on this view itself so that onClick's reward_rl check matches clicks on
		// the overlay.
		setId(R.id.reward_rl);
		LayoutInflater.from(context).inflate(R.layout.layout_avatar_reward, this);
		initViews();
	}

	public AvatarRewardLayout(Context context, AttributeSet attrs) {
		// This constructor does no setup of its own; the views and animations are wired up in
		// onFinishInflate.
		super(context, attrs);

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

	@Override
	public void onAnimationEnd(Animation anim) {
		// The two star animations restart each other: when one ends, the other star starts, so the
		// stars twinkle in turn.
		if (anim == star1Anim) {
			star1View.clearAnimation();
			star2View.startAnimation(star2Anim);
		} else if (anim == star2Anim) {
			star2View.clearAnimation();
			star1View.startAnimation(star1Anim);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	/**
	 * Type 1 adds num to the wallet's beans and type 2 adds it to energy. For example, 100 beans
	 * and num 20 give 120. Types 3 to 5 and any other type change nothing here.
	 */
	public void applyReward(Prize prize,int uid) {
		this.prize = prize;
		AvatarUserInfo userInfo = AvatarManager.getUserInfo(uid);
		int num = prize.getNum();
		switch (prize.getType()) {
		case 1:
			userInfo.getWallet().setBean(userInfo.getWallet().getBean()+num);
			break;
		case 2:
			userInfo.setEnergy(userInfo.getEnergy()+num);
			break;
		case 3:
		case 4:
		case 5:
		default:
			break; 
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reward_rl) {
			animateToTarget();
		}

	}

	// Offsets from the screen center to the target view's center
	public void animateToTarget() {
		// Removing the listener means a second tap during the flight cannot start flyTo again.
		setOnClickListener(null);
		switch (prize.getType()) {
		case 1:
			// The offset runs from the screen centre to the target's left/top plus half of a 22x20
			// dp icon. For example, a 1080 px wide screen, a beanView left of 900 and dipToPx(22)
			// of 66 give -540 + 900 + 33 = 393. For any type other than 1 to 5, no flight starts.
			flyTo(-ScreenUtils.getScreenWidth() / 2 + beanView.getLeft() + ScreenUtils.dipToPx(22.0f) / 2, -ScreenUtils.getScreenHeight() / 2 + beanView.getTop() + ScreenUtils.dipToPx(20.0f) / 2);
			break;
		case 2:
			flyTo(-ScreenUtils.getScreenWidth() / 2 + energyView.getLeft() + ScreenUtils.dipToPx(22.0f) / 2, -ScreenUtils.getScreenHeight() / 2 + energyView.getTop() + ScreenUtils.dipToPx(20.0f) / 2);
			break;
		case 3:
		case 4:
		case 5:
			flyTo(-ScreenUtils.getScreenWidth() / 2 + clothesView.getLeft() + ScreenUtils.dipToPx(40.0f) / 2, -ScreenUtils.getScreenHeight() / 2 + clothesView.getTop() + ScreenUtils.dipToPx(40.0f) / 2);
			break;
		}
	}

	public void flyTo(float toXDelta, float toYDelta) {
		if (numberLayout != null) {
			numberLayout.setVisibility(View.GONE);
			numberLayout.clearAnimation();
		}
		setBackground(null);
		lightLayout.setVisibility(View.GONE);
		shineView.clearAnimation();
		star1View.clearAnimation();
		star2View.clearAnimation();
		rewardImage.clearAnimation();
		// The image shrinks to 35% around its centre while it moves by the absolute delta. The set
		// shares one interpolator and a 500 ms duration.
		ScaleAnimation upToDownAnim = new ScaleAnimation(1.0f, 0.35f, 1.0f, 0.35f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		TranslateAnimation friedChickenAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, toXDelta, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, toYDelta);
		AnimationSet friedChickenAnimSet = new AnimationSet(true);
		friedChickenAnimSet.addAnimation(upToDownAnim);
		// Fill-after keeps the image small and at the target until the delayed runnable hides it.
		friedChickenAnimSet.setFillAfter(true);
		friedChickenAnimSet.addAnimation(friedChickenAnim);
		friedChickenAnimSet.setDuration(500);
		// The runnable is posted for the set's own duration, so it fires as the flight ends. It
		// resets idle, hides the overlay, notifies the listener and hides the image.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				idle = true;
				setVisibility(GONE);
				if (rewardEndListener != null) {
					rewardEndListener.onRewardEnd(prize);
				}
				if (rewardImage != null) {
					rewardImage.setVisibility(GONE);
					rewardImage.clearAnimation();
				}
			}

		}, friedChickenAnimSet.getDuration());
		rewardImage.startAnimation(friedChickenAnimSet);
	}

	public void setBeanView(View beanView) {
		this.beanView = beanView;
	}

	public void setClothes(View view) {
		this.clothesView = view;
	}

	public void setEnergy(View energyView) {
		this.energyView = energyView;
	}

	public void setRewardEndListener(RewardEndListener rewardEndListener) {
		this.rewardEndListener = rewardEndListener;
	}

	private void initViews() {
		// Both bitmaps are decoded once and reused by every show; release recycles them.
		beanBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.prize_bean, null);
		energyBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.prize_energy, null);
		rewardLayout = (AvatarRewardLayout) findViewById(R.id.reward_rl);
		lightLayout = (RelativeLayout) findViewById(R.id.light_rl);
		shineView = (ImageView) findViewById(R.id.shine_iv);
		star1View = (ImageView) findViewById(R.id.star1_iv);
		star2View = (ImageView) findViewById(R.id.star2_iv);
		rewardImage = (ImageView) findViewById(R.id.reward_image);
		numberLayout = (LinearLayout) findViewById(R.id.reward_num_ll);

		// Each view gets its own Animation instance loaded from the same resource, so every view
		// runs its animation separately.
		lightInAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in);
		imageAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in);
		numberAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in);
		star1Anim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in_and_out);
		star2Anim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.light_in_and_out);
		rewardLayout.setOnClickListener(this);
		star1Anim.setAnimationListener(this);
		star2Anim.setAnimationListener(this);
		rotateAnim = AnimationUtils.loadAnimation(HSingApplication.getInstance(), R.anim.anim_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnim.setInterpolator(lin);
		// The handler is created on the thread that builds the view; flyTo posts its delayed end
		// step through it.
		handler = new Handler();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	public void show() {
		if (!idle)
			return;
		idle = false;
		setOnClickListener(this);
		setVisibility(VISIBLE);
		// Dims the screen behind the prize with mostly opaque black.
		setBackgroundColor(Color.parseColor("#E6000000"));

		lightLayout.setVisibility(VISIBLE);
		lightLayout.startAnimation(lightInAnim);
		showNumber(prize.getNum());
		switch (prize.getType()) {
		case 1:
			rewardImage.setImageBitmap(beanBitmap);
			break;
		case 2:
			rewardImage.setImageBitmap(energyBitmap);
			break;
		case 3:
		case 4:
		case 5:
			// For clothes-type prizes, the image is loaded from the prize info's image address
			// through Universal Image Loader.
			ImageLoader.getInstance().displayImage(prize.getInfo().getImg(), rewardImage);
			break;
		}
		lightInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only once the light has faded in do the remaining animations start and the image
				// and number row become visible.
				lightLayout.clearAnimation();
				shineView.startAnimation(rotateAnim);
				star1View.startAnimation(star1Anim);
				rewardImage.startAnimation(imageAnim);
				numberLayout.startAnimation(numberAnim);
				rewardImage.setVisibility(View.VISIBLE);
				numberLayout.setVisibility(View.VISIBLE);
			}
		});

	}

	// A leading "x" image followed by one image per digit
	public void showNumber(int number) {
		// For example, 305 gives the chars '3', '0', '5', and the row shows the sign, then 3, 0
		// and 5.
		char[] chars = String.valueOf(number).toCharArray();
		int digit = 0;
		int length = chars.length;
		numberLayout.removeAllViews();
		// Starting at -1 adds the sign image before the first digit.
		for (int i = -1; i < length; i++) {
			ImageView view = new ImageView(getContext());
			if (i == -1) {
				view.setBackgroundResource(digitDrawables[10]);
			} else {
				// Turns the character into its digit value, which indexes digitDrawables.
				digit = Integer.valueOf("" + chars[i]);
				view.setBackgroundResource(digitDrawables[digit]);
			}
			numberLayout.addView(view);
		}
	}

	public interface RewardEndListener {
		/**
		 * Called from flyTo's delayed runnable once the flight ends.
		 */
		public void onRewardEnd(Prize prize);
	}

	public void release() {
		if (beanBitmap != null && !beanBitmap.isRecycled()) {
			beanBitmap.recycle();
			beanBitmap = null;
		}
		if (energyBitmap != null && !energyBitmap.isRecycled()) {
			energyBitmap.recycle();
			energyBitmap = null;
		}
		if (rewardImage != null) {
			// Clears the image so it no longer refers to a bitmap that has just been recycled.
			rewardImage.setImageBitmap(null);
		}
	}
}
