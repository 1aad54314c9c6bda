/*
 * Shows a banner that switches between a title and an optional subtitle, resizing itself and
 * sliding the text in and out. A poller thread (run) checks about every 200 ms: when canAnimate is
 * set it flips phase on the UI thread and calls updateLayout, which animates the width to the
 * precomputed width for that phase and then calls setContent to swap text and icon and start the
 * slide-in. onAnimationEnd queues the slide-out 4 seconds later, and the end of the slide-out sets
 * canAnimate again, closing the cycle. With no subtitle, setContent falls back to the title and
 * re-enables canAnimate at once. setTitle and setSubtitle only store text and precomputed widths,
 * which the poller and the cycle pick up.
 */
package com.quavovo.hsing.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

public class KroomAdmire extends RelativeLayout implements Animation.AnimationListener, Runnable{
    private LinearLayout contentLayout;
    private TextView titleView;
    private ImageView iconView;
    private boolean showIcon;
    private boolean showSubIcon;
    /**
     * Icon backgrounds: iconResNormal for phase 0 (title) and iconResAlt for phase 1 (subtitle).
     */
    private int iconResNormal;
    private int iconResAlt;

    private String subtitle;
    private CharSequence text;
    /**
     * 10 dp on each side, added to both precomputed widths.
     */
    private float paddingLeft = ScreenUtils.dipToPxFloat(10);
    private float paddingRight = ScreenUtils.dipToPxFloat(10);
    /**
     * Target widths in pixels; both stay 0 until their setter runs, and updateLayout then skips
     * the width animation.
     */
    private float textWidth;
    private float subtitleWidth;

    /**
     * Volatile because the poller thread reads these while the UI thread writes them.
     */
    private volatile boolean detached;
    private volatile Thread poller;
    /**
     * 0 shows the title and 1 the subtitle; it is flipped only inside runnables posted to the UI
     * thread.
     */
    private int phase = 0;
    private TranslateAnimation slideInAnim;
    private TranslateAnimation slideOutAnim;
    /**
     * Starts true so the first poll begins a cycle; the poller clears it and the slide-out end or
     * setContent sets it again.
     */
    private volatile boolean canAnimate = true;
	public KroomAdmire(Context context) {
		super(context);
	}
	public KroomAdmire(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void setIconVisibility(boolean v){
	    // Uses the phase field, not setContent's argument, so when setContent falls back to phase
	    // 0 the normal icon is chosen.
	    if(phase == 0){
	        iconView.setBackgroundResource(iconResNormal);
	    }else {
	        iconView.setBackgroundResource(iconResAlt);
	    }
	    iconView.setVisibility(v ? View.VISIBLE : View.GONE);
	}
	@Override
	public void onAnimationEnd(Animation animation) {
	    if(animation == slideInAnim){
	        postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    contentLayout.startAnimation(slideOutAnim);
                }
            }, 4000);
	    }else if(animation == slideOutAnim){
	        canAnimate = true;
	    }
	}

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    detached = false;
	    // Each attach starts a new poller. It ends once detached is set or a newer poller starts.
	    poller = new Thread(this);
	    poller.start();
	}
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    detached = true;
	}
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    // Slide-in moves the content from one parent height below up to rest and slide-out moves
	    // it one parent height up; fill-after keeps the content at the end position, out of view
	    // after the slide-out until the next slide-in.
	    slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0);
	    slideInAnim.setFillAfter(true);
	    slideInAnim.setDuration(300);
	    slideInAnim.setAnimationListener(this);
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,Animation.RELATIVE_TO_PARENT, -1.0f);
        slideOutAnim.setFillAfter(true);
        slideOutAnim.setDuration(300);
        slideOutAnim.setAnimationListener(this);
        // Views are looked up here, so setTitle and setSubtitle must not run before inflation
        // finishes.
        contentLayout = (LinearLayout) findViewById(R.id.kroom_admire_ll);
        titleView = (TextView) findViewById(R.id.kroom_admire_tv);
        iconView = (ImageView) findViewById(R.id.kroom_admire_iv);
	}
	public void setTitle(CharSequence text, boolean showIcon, int iconRes){
	    this.showIcon = showIcon;
        this.text = text;
        iconResNormal = iconRes;
        // Width is measured text plus 10 dp, plus an icon allowance whose size depends on the app
        // name, plus both paddings; for example, on a density 2 screen, 100 px of text with the
        // 12.67 dp icon gives 100 + 20 + 25.34 + 20 + 20 = 185.34 px.
        float textWidth = titleView.getPaint().measureText(this.text.toString()) + ScreenUtils.dipToPx(10);
        
        if(showIcon){
            textWidth += ScreenUtils.dipToPxFloat(ApiConfig.appName.equals("wekara") ? 21.3f + 2 : 10.67f + 2);
        }
        this.textWidth = textWidth + paddingLeft + paddingRight;
	}
	
	public void setSubtitle(String text, boolean showIcon, int iconRes){
	    this.showSubIcon = showIcon;
        this.subtitle = text;
        iconResAlt = iconRes;
        // A null subtitle keeps the previous subtitleWidth; updateLayout then sizes to the title
        // width anyway.
        if(this.subtitle == null) return;
        float textWidth = titleView.getPaint().measureText(this.subtitle) + ScreenUtils.dipToPx(10);
        if(showIcon){
            textWidth += ScreenUtils.dipToPxFloat(ApiConfig.appName.equals("wekara") ? 21.3f + 2 : 10.67f + 2);
        }
        
        this.subtitleWidth = textWidth + paddingLeft + paddingRight;
	}
	
	@Override
	public void run() {
	    // The loop ends on detach or once a newer poller has replaced the field.
	    while(!detached && poller == Thread.currentThread()){
            if (canAnimate) {
                canAnimate = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (phase == 0) {
                            phase = 1;
                        } else {
                            phase = 0;
                        }
                        updateLayout(phase, text, subtitle, showIcon, showSubIcon, textWidth, subtitleWidth);
                    }
                });
            }else if(phase == 0){
                // Between cycles in phase 0, a title changed by setTitle is applied at once and
                // the view is resized to its width; in phase 1 nothing is done until the cycle
                // ends.
                post(new Runnable() {
                    @Override
                    public void run() {
                        String oldTitle = titleView.getText().toString();
                        if(text != null && !oldTitle.equals(text.toString())){
                            getLayoutParams().width = (int) KroomAdmire.this.textWidth;
                            KroomAdmire.this.requestLayout();
                            KroomAdmire.this.titleView.setText(KroomAdmire.this.text);
                            KroomAdmire.this.iconView.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
	        try {
                // A detach or a title change is therefore noticed within about 200 ms.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	    }
	}
    /**
     * Phase 1 without a subtitle falls back to phase 0 and the title. The slide-in starts only
     * when a subtitle exists; otherwise canAnimate is set again right away, so the title is
     * reapplied on each poll.
     */
    private synchronized void setContent(int phase, CharSequence title, CharSequence subtitle, boolean showIcon, boolean showSubIcon) {
        if (phase == 0) {
            titleView.setText(title);
            setIconVisibility(showIcon);
        } else {
            if(subtitle != null){
                titleView.setText(subtitle);
                setIconVisibility(showSubIcon);
            }else {
                this.phase = 0;
                titleView.setText(title);
                setIconVisibility(showIcon);
            }
        }
        if(subtitle != null){
            contentLayout.startAnimation(slideInAnim);
        }else {
            contentLayout.clearAnimation();
            canAnimate = true;
        }
	}
	
	/**
	 * 更新布局宽度
	 */
	private synchronized void updateLayout(final int phase, final CharSequence title, final CharSequence subtitle, final boolean showIcon, final boolean showSubIcon, final float textWidth, final float subtitleWidth){
	    // For example, a measured width of 300 px and a target of 185 px animates 300 to 185 over
	    // 300 ms with the content hidden, and the last value, 185, shows the content and calls
	    // setContent.
	    final int width = getMeasuredWidth();
	    float target;
	    if(phase == 0 || subtitle == null){
	        target = textWidth;
	    }else{
	        target = subtitleWidth;
	    }
	    final float target2 = target;
	    // The animation is skipped when the width already matches or the target width for this
	    // phase has not been set yet (still 0).
	    if(width == target2 || (phase == 0 && textWidth == 0) || (phase != 0 && subtitleWidth == 0)){
	        setContent(phase, title, subtitle, showIcon, showSubIcon);
	        return;
	    }
	    // Phase 1 without a subtitle keeps the current width and lets setContent fall back to the
	    // title.
	    if(phase != 0 && subtitle == null){
	        setContent(phase, title, subtitle, showIcon, showSubIcon);
	    }else{
	        contentLayout.setVisibility(View.GONE);
            ValueAnimator va = ValueAnimator.ofFloat(width, target2);
            va.setDuration(300);
            va.setInterpolator(new LinearInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float v = (Float) animator.getAnimatedValue();
                    getLayoutParams().width = (int) v;
                    requestLayout();
                    if(v == target2){
                        contentLayout.setVisibility(View.VISIBLE);
                        setContent(phase, title, subtitle, showIcon, showSubIcon);
                    }
                }
            });
            va.start();
	    }
	}
}
