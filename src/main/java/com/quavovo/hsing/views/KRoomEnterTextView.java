/*
 * Queues room-entry notices and plays them one at a time as a bubble that slides across the
 * screen. Callers add users with enqueue. A worker thread started on attach polls the queue,
 * claims the shared idle flag through claimIdle, and posts showEnter to the UI thread. showEnter
 * fills in the nick, the VIP tag and the background, sizes the bubble from the measured text, and
 * starts a ValueAnimator whose values reach onAnimationUpdate as the container's x. When the
 * animation ends its listener hides the bubble and sets idle again, which lets the worker claim
 * the next entry; detaching stops the worker and drops any queued entries.
 */
package com.quavovo.hsing.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class KRoomEnterTextView extends RelativeLayout implements
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Inflated bubble holding the VIP tag, nick and message; it stays GONE except while an
     * animation runs.
     */
    private View           container;
    private TextView        vipView;
    private TextView       contentView;
    private UserNickTextView        nickView;
    /**
     * Reused by each showEnter call to hold the measured size of the nick plus the message.
     */
    private Rect           textBounds  = new Rect();
    /**
     * Full bubble width in px, used both for the start value (-bubbleWidth, just past the left
     * edge) and to center the bubble.
     */
    private int            bubbleWidth;
    private ValueAnimator  animator;
    private LinkedBlockingQueue<KRoomUserInfo> pendingQueue;
    /**
     * Current worker; replaced on each attach and set to null on detach, which the worker's run
     * checks before clearing the queue.
     */
    private volatile EnterQueueThread queueThread;
    /**
     * True when no entry animation is running. claimIdle clears it on the worker thread and
     * onAnimationEnd sets it again on the UI thread, so at most one entry is shown at a time.
     */
    private volatile boolean idle      = true;

    // Polls the queue every 500 ms and shows the next entry once the previous animation is done.
    class EnterQueueThread extends Thread {
        /**
         * Set by onDetachedFromWindow; the loop sees it within one 500 ms sleep.
         */
        public volatile boolean stopped = false;

        @Override
        public void run() {
            super.run();
            while (!stopped) {
                // An entry is taken from the queue only after the worker wins the idle flag, so
                // entries keep their order while an animation plays.
                if (pendingQueue.size() > 0 && claimIdle()) {
                    final KRoomUserInfo info = pendingQueue.poll();
                    if (info != null) {
                        // showEnter touches views, so it is posted to the UI thread rather than
                        // run on this worker.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                showEnter(info);
                            }
                        });
                    }
                }
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Entries still queued when the loop stops are dropped, unless a newer worker is running.
            if (queueThread == null) {
                pendingQueue.clear();
            }
        }
    }

    /**
     * Tests and clears idle in one step; synchronized so the check and the write cannot interleave
     * with another caller, and true is returned only to the caller that flips it from true to
     * false.
     */
    private synchronized boolean claimIdle() {
        if (!idle) {
            return false;
        }
        idle = false;
        return true;
    }

    public KRoomEnterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with attachToRoot false and added explicitly below; hidden so nothing shows
        // before the first animation starts.
        container = LayoutInflater.from(context).inflate(
                R.layout.textview_kroom_enter, this, false);
        container.setVisibility(GONE);
        vipView = (TextView) container.findViewById(R.id.vip);
        contentView = (TextView) container.findViewById(R.id.content);
        nickView = (UserNickTextView) container.findViewById(R.id.name);
        pendingQueue = new LinkedBlockingQueue<KRoomUserInfo>();
        addView(container);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The value is an absolute x in px from the custom evaluator, so it is applied with setX
        // rather than as a translation.
        int translationX = (Integer) animation.getAnimatedValue();
        container.setX(translationX);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh worker for each attach, since the previous one is stopped and dropped on detach.
        queueThread = new EnterQueueThread();
        queueThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        queueThread.stopped = true;
        queueThread = null;
        pendingQueue.clear();
        // Ending a running animation fires onAnimationEnd, which hides the bubble and restores
        // idle for the next attach.
        if (animator != null && !idle) {
            animator.end();
        }
    }

    /**
     * Runs on the UI thread. Picks the noble background by nb_type; if no case matches, resId
     * stays 0 and the plain background is used below.
     */
    private void showEnter(KRoomUserInfo info) {
        int resId = 0;
        if(info.getPropers().getIs_noble()){
            switch (Integer.valueOf(info.getPropers().getNb_type())){
                case UserInfo.NOBLE_TYPE_BARON:
                    resId = R.drawable.noble_enter_baron;
                    if(info.isVip()){
                    }
                    break;
                case UserInfo.NOBLE_TYPE_VISCOUNT:
                    resId = R.drawable.noble_enter_viscount;
                    break;
                case UserInfo.NOBLE_TYPE_COUNT:
                    resId = R.drawable.noble_enter_count;
                    break;
                case UserInfo.NOBLE_TYPE_MARQUIS:
                    resId = R.drawable.noble_enter_marquis;
                    break;
                case UserInfo.NOBLE_TYPE_DUKE:
                    resId = R.drawable.noble_enter_duke;
                    break;
                case UserInfo.NOBLE_TYPE_EMPEROR:
                    resId = R.drawable.noble_enter_emperor;
                    break;
            }
            nickView.setText( info.getNick());
            nickView.setTextColor(0xfff7d14c);
            contentView.setText(String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.who_enter_room_s),""));
        }else{
            nickView.setText( info.getNick());
            nickView.setTextColor(0xfff7d14c);
            contentView.setText(String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.who_enter_room_s), ""));
        }
        // Measured with the message view's paint over the nick and message joined together; the
        // width becomes the variable part of bubbleWidth.
        contentView.getPaint().getTextBounds(nickView.getText().toString()+contentView.getText().toString(), 0,
                nickView.getText().length()+contentView.getText().length(),
                textBounds);
        if (info.isVip()) {// VIP用户
            vipView.setVisibility(VISIBLE);
            vipView.setText(String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.vip_tag_s),
                    info.getVipLevel()));
            // Noble backgrounds carry their own padding, which is copied from the drawable to keep
            // the text inside the artwork. On API 17 and later, relative padding lets start and
            // end mirror in RTL layouts.
            if(info.getPropers().getIs_noble() && resId != 0){
                container.setBackgroundResource(resId);
                Drawable drawable  = getResources().getDrawable(resId);
                Rect rect = new Rect();
                drawable.getPadding(rect);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    container.setPaddingRelative(rect.left, rect.top,
                            rect.right, rect.bottom);
                }else{
                    container.setPadding(rect.left, rect.top,
                            rect.right, rect.bottom);
                }

                // The fixed extra width depends on the style: 126 dp here, 42.67 dp for plain VIP,
                // 94 dp for non-VIP noble and 18.67 dp for plain non-VIP, each added to the text
                // width.
                bubbleWidth = ScreenUtils.dipToPx(126.0f)
                        + textBounds.width();
            }else{
                container.setBackgroundResource(R.drawable.shape_29px_round_blackx);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    container.setPaddingRelative(ScreenUtils.dipToPx(2),
                            ScreenUtils.dipToPx(2), ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2));
                }else{
                    container.setPadding(ScreenUtils.dipToPx(2),
                            ScreenUtils.dipToPx(2), ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2));
                }
                bubbleWidth = ScreenUtils.dipToPx(42.67f)
                        + textBounds.width();
            }

        } else { // 普通用户

            vipView.setVisibility(GONE);

            if(info.getPropers().getIs_noble() && resId != 0){
                container.setBackgroundResource(resId);
                Drawable drawable  = getResources().getDrawable(resId);
                Rect rect = new Rect();
                drawable.getPadding(rect);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    container.setPaddingRelative(rect.left, rect.top,
                            rect.right, rect.bottom);
                }else{
                    container.setPadding(rect.left, rect.top,
                            rect.right, rect.bottom);
                }
                bubbleWidth =ScreenUtils.dipToPx(94.0f)
                        + textBounds.width();

            }else{
                container.setBackgroundResource(R.drawable.shape_29px_round_redx);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    container.setPaddingRelative(ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2), ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2));
                }else{
                    container.setPadding(ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2), ScreenUtils.dipToPx(9.33f),
                            ScreenUtils.dipToPx(2));
                }
                bubbleWidth = ScreenUtils.dipToPx(18.67f) + textBounds.width();
            }

        }
        // Left x that centers the bubble; for example, a 1080 px screen and a bubbleWidth of 400
        // give 340.
        float middleTransX = (ScreenUtils.getScreenWidth() - bubbleWidth) * 1.0f / 2;
        final float startX = middleTransX;
        // Runs from -bubbleWidth, just past the left edge, to the screen width, just past the
        // right edge.
        animator = ValueAnimator.ofInt(-bubbleWidth, ScreenUtils.getScreenWidth());
        // Slides in quickly, drifts 50px across the middle, then accelerates out to the right.
        animator.setEvaluator(new TypeEvaluator<Integer>() {
            float slope = 0.25f;

            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                if (fraction == 1) {
                    return endValue;
                }
                // First 10% (250 ms of 2500): x runs from 0 to 0.25 and the quadratic slows from
                // startValue down to exactly startX - 50. With startValue -400 and startX 340,
                // this phase ends at 290.
                if (fraction <= 0.1) {
                    float deltaY = startX - startValue - 50.0f;
                    float x = slope * (fraction / 0.1f);
                    float maxA = 0.9f;
                    double k = (deltaY - (-0.5f * maxA * slope * slope)) / slope * x;
                    double t = x;
                    double a = -maxA;

                    return (int) (k + 0.5 * a * t * t) + startValue;
                } else if (fraction <= 0.9) {
                    return (int) (startX - 50 + (fraction) / 0.9 * 50);
                } else {
                    int deltaY = (int) (endValue - startX - 50.0f);
                    float deltaFraction = 0.1f;
                    float x = slope * ((fraction - 0.9f) / deltaFraction);
                    double k = startX + 5 * 2 * x;
                    double t = x;
                    double a = 2*(deltaY - slope*10.0f)/(slope*slope);

                    return (int) (k + 0.5 * a * t * t);
                }
            }
        });
        animator.setDuration(2500);
        animator.addUpdateListener(this);
        // onAnimationEnd is what releases the idle flag; without it the worker would never show
        // another entry.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                container.setVisibility(GONE);
                idle = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                container.setVisibility(VISIBLE);
            }
        });
        animator.start();
    }

    /**
     * May be called from any thread; the queue is unbounded, and entries are shown in arrival
     * order, one after each finished animation, checked every 500 ms.
     */
    public void enqueue(KRoomUserInfo info) {
        pendingQueue.add(info);
    }
}
