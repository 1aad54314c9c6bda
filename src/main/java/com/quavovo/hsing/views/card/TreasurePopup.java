/*
 * Shows a full-screen popup that plays a treasure-chest opening animation and reveals the reward
 * inside it. `showTreasure` fills in the gift picture and name. The picture comes either from a
 * remote URL, loaded behind a loading dialog, or from a local drawable chosen by reward type. Each
 * call to `showAtLocation` runs `playAnimation`. That drops and squashes the chest, then, from its
 * update listener, swaps the chest frames and starts the gift, light and star animators at set
 * points of its progress. `dismiss`, which a tap on the background also reaches, cancels all five
 * animators. Those animators are rebuilt on every play.
 */
package com.quavovo.hsing.views.card;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.SignInManager;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.StrokeTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class TreasurePopup extends BasePopupWindow {

    private final View contentView;
    private RelativeLayout star1Layout;
    private RelativeLayout star2Layout;
    private ImageView lightImage;
    private ImageView treasureImage;
    private ImageView giftImage;
    private StrokeTextView giftText;
    /**
     * The five animators are replaced on each `playAnimation`; `chestAnimator` drives the other
     * four by starting and cancelling them from its update listener.
     */
    private ObjectAnimator lightAnimator;
    private ObjectAnimator star1Animator;
    private ObjectAnimator star2Animator;
    private ObjectAnimator giftShowAnimator;
    private ObjectAnimator chestAnimator;

    public TreasurePopup(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout root is cast to `RelativeLayout` and inflated with no parent, so its
        // match-parent size comes from the popup's own width and height.
        contentView = (RelativeLayout) inflater
                .inflate(R.layout.pop_treasure_show, null);
        setContentView(contentView);
        // `initViews` needs `contentView` to be assigned first, because every view lookup goes
        // through it.
        initViews();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Runs after the popup is shown, so every show restarts the whole sequence from a closed
        // chest.
        playAnimation();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The light and star animators repeat forever, so they are cancelled here or they would
        // keep running after the popup is gone.
        cancelAnimators();
    }

    private void cancelAnimators() {
        // `chestAnimator` is null before the first play, and it is assigned only after the other
        // four are created in the same `playAnimation` call, so a non-null value means all five
        // exist.
        if (chestAnimator != null) {
            chestAnimator.cancel();
            giftShowAnimator.cancel();
            lightAnimator.cancel();
            star1Animator.cancel();
            star2Animator.cancel();
        }
    }

    /**
     * Builds the 250 ms gift reveal: the image rises from 110.67dp below its rest position to 0
     * while it scales from 0.5 to 1 and fades in from 0 to 1.
     */
    private void createGiftAnimator() {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 0.5f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 0.5f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pvhTranslationY = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, ScreenUtils.dipToPx(110.67f)),
                Keyframe.ofFloat(1f, 0f));
        giftShowAnimator = ObjectAnimator.ofPropertyValuesHolder(giftImage, pvhScaleX, pvhScaleY, pvhAlpha, pvhTranslationY).setDuration(250);
        giftShowAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The reward name appears only once the gift has finished rising; the chest
                // listener keeps it hidden until then.
                giftText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * The light fades 0 to 1 and back to 0 over 1200 ms (peak at 600 ms) and loops until
     * cancelled.
     */
    private void createLightAnimator() {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.5f, 1f),
                Keyframe.ofFloat(1f, 0f));
        lightAnimator = ObjectAnimator.ofPropertyValuesHolder(lightImage, pvhAlpha).setDuration(1200);
        lightAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    /**
     * The two star groups run in opposite phase over 800 ms each: the first fades out while the
     * second fades in, so one set always brightens as the other dims.
     */
    private void createStarAnimators() {
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(1f, 0f));
        star1Animator = ObjectAnimator.ofPropertyValuesHolder(star1Layout, pvhAlpha).setDuration(800);
        star1Animator.setRepeatCount(ObjectAnimator.INFINITE);

        PropertyValuesHolder pvhAlpha2 = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(1f, 1f));
        star2Animator = ObjectAnimator.ofPropertyValuesHolder(star2Layout, pvhAlpha2).setDuration(800);
        star2Animator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    private void initViews() {
        lightImage = (ImageView) contentView.findViewById(R.id.iv_light);
        treasureImage = (ImageView) contentView.findViewById(R.id.iv_treasure);
        giftImage = (ImageView) contentView.findViewById(R.id.ll_gift);
        star1Layout = (RelativeLayout) contentView.findViewById(R.id.rl_star1);
        star2Layout = (RelativeLayout) contentView.findViewById(R.id.rl_star2);
        giftText = (StrokeTextView) contentView.findViewById(R.id.stv_gift);
        // The stroke width is converted from 1.34dp to pixels for the outlined reward name.
        giftText.setStrokeWidth(ScreenUtils.dipToPx(1.34f));
        giftText.setStrokeColor(Color.parseColor("#FF5D31"));

        // A tap on the background goes through the overridden `dismiss`, so the animators are
        // cancelled as well.
        contentView.findViewById(R.id.rl_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreasurePopup.this.dismiss();
            }
        });
    }

    /**
     * Sets only the gift content and does not touch the animation. With a remote URL, the bitmap
     * arrives asynchronously and may land while the chest is already animating.
     */
    public void showTreasure(SignInManager.SignInReward.RewardBox rewardBox) {
        String imageUrl = rewardBox.imageUrl;
        // A non-empty URL takes the remote path; null or empty falls through to the local
        // drawables.
        if (imageUrl != null && !imageUrl.isEmpty()) { //有图片用图片链接
            Activity activity = ActivityNavigator.getTopActivity();
            // The loading dialog is shown only when a live top activity exists. Every loader
            // callback except `onLoadingStarted` still calls `LoadingDialog2.dismiss()`.
            if (activity != null && !activity.isFinishing()) {
                LoadingDialog2.show(activity);
            }
            // `loadImage` is given no target view, so the result must be set by hand in
            // `onLoadingComplete`. The decode is sized to a 115.34dp square.
            ImageLoader.getInstance().loadImage(rewardBox.imageUrl, new ImageSize(ScreenUtils.dipToPx(115.34f), ScreenUtils.dipToPx(115.34f)), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    LoadingDialog2.dismiss();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    LoadingDialog2.dismiss();
                    // If the bitmap is null or loading fails or is cancelled, `giftImage` keeps
                    // whatever image it already had.
                    if (loadedImage != null) {
                        giftImage.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    LoadingDialog2.dismiss();
                }
            });
        } else { //没有图片需要使用本地固定的图片
            // The string type is mapped to an index, then to a drawable. An unrecognised type
            // leaves the index at -1, which matches no case, so the image is left unchanged.
            // `rewardBox.type` must be non-null here, because a switch on a null String throws.
            int type = -1;
            switch (rewardBox.type) {
                case "bean":
                    type = 0;
                    break;
                case "coin":
                    type = 1;
                    break;
                case "vip":
                    type = 2;
                    break;
                case "car":
                    type = 3;
                    break;
            }
            switch (type) {
                case 0:
                    giftImage.setImageResource(R.drawable.jindou);
                    break;
                case 1:
                    giftImage.setImageResource(R.drawable.jinbi_treasure);
                    break;
                case 2:
                    giftImage.setImageResource(R.drawable.vip);
                    break;
                case 3:
                    giftImage.setImageResource(R.drawable.che);
                    break;
            }
        }
        // The name is set on both paths and at once, even before a remote image has arrived; it
        // stays hidden until the gift animation ends.
        giftText.setText(rewardBox.displayName);
    }

    public void playAnimation() {
        // Old animators are cancelled, and the three helpers run before the chest animator is
        // built, because its update listener uses their fields on the very first frame.
        cancelAnimators();
        createGiftAnimator();
        createLightAnimator();
        createStarAnimators();
        // Squash-and-stretch on landing: X starts at 0.8, bulges to 1.22 at 20.8% (about 250 ms of
        // 1200), then 0.98 and 1.08, and settles at 1 by 62.5% (750 ms). Y moves in the opposite
        // direction over the same keyframes.
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 0.8f),
                Keyframe.ofFloat(0.208f, 1.22f),
                Keyframe.ofFloat(0.375f, 0.98f),
                Keyframe.ofFloat(0.516f, 1.08f),
                Keyframe.ofFloat(0.625f, 1f),
                Keyframe.ofFloat(1f, 1f));
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 1f),
                Keyframe.ofFloat(0.208f, 0.82f),
                Keyframe.ofFloat(0.375f, 1.08f),
                Keyframe.ofFloat(0.516f, 1f),
                Keyframe.ofFloat(0.625f, 1f),
                Keyframe.ofFloat(1f, 1f));
        // The chest starts above its place by the distance from its top to the screen bottom and
        // lands at 0 at 62.5%. For example, screen height 1920 and top 800 give a start offset of
        // -1120px.
        PropertyValuesHolder pvhTranslationY = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                Keyframe.ofFloat(0f, -(ScreenUtils.getScreenHeight() - treasureImage.getTop())),
                Keyframe.ofFloat(0.625f, 0f),
                Keyframe.ofFloat(1f, 0f));
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(treasureImage, pvhScaleX, pvhScaleY, pvhTranslationY).setDuration(1200);
        chestAnimator = anim;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = valueAnimator.getAnimatedFraction();
                // Before landing (the first 750 ms), the closed frame is shown and every dependent
                // view is hidden and its animator cancelled. This also resets state left from an
                // earlier play.
                if (fraction < 0.625f) {
                    treasureImage.setImageResource(R.drawable.bx01);
                    lightImage.setAlpha(0f);
                    lightAnimator.cancel();

                    giftImage.setVisibility(View.GONE);
                    giftShowAnimator.cancel();

                    star1Layout.setVisibility(View.GONE);
                    star2Layout.setVisibility(View.GONE);
                    star1Animator.cancel();
                    star2Animator.cancel();

                    giftText.setVisibility(View.GONE);
                } else if (fraction <= 0.75f) {
                    treasureImage.setImageResource(R.drawable.bx02);
                } else if (fraction <= 0.875f) {
                    treasureImage.setImageResource(R.drawable.bx03);
                    lightImage.setAlpha(0.5f);
                    giftImage.setVisibility(View.VISIBLE);
                    if (!giftShowAnimator.isStarted()) {
                        giftShowAnimator.start();
                    }
                } else {
                    treasureImage.setImageResource(R.drawable.bx04);
                    lightImage.setAlpha(1f);
                    if (!lightAnimator.isStarted()) {
                        lightAnimator.start();
                    }

                    star1Layout.setVisibility(View.VISIBLE);
                    star2Layout.setVisibility(View.VISIBLE);
                    if (!star1Animator.isStarted()) {
                        star1Animator.start();
                    }
                    if (!star2Animator.isStarted()) {
                        star2Animator.start();
                    }
                }
            }
        });
        anim.start();
    }
}
