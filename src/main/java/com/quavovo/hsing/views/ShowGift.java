/*
 * Shows incoming gifts as banners in two stacked slots, queuing gifts that cannot show yet and
 * counting combo gifts upward. enqueueGift adds tasks to pendingTasks. A polling thread started on
 * attach takes the oldest task whenever nextSlot finds a free slot, marks that slot busy and sends
 * the task to handler, which fills the slot's views and calls slideIn. slideIn starts the slot's
 * countRunnable, which repeats the three pulse animations until displayedCount passes targetCount,
 * and then slideOut frees the slot again. Combo gifts keep shared per sender-and-session counts in
 * combos, so a hit that arrives while its banner shows only raises targetCount.
 */
package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.GRoomJoinManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Takes its first two children as LinearLayouts, and each one becomes one banner slot. Index 0 is
 * slot 1 and index 1 is slot 2 in the slot numbers used by nextSlot, setSlotReady and the handler
 * messages.
 */
public class ShowGift extends LinearLayout implements Runnable {
    private int[] numDrawables;
    private int[] radioNumDrawables;
    /**
     * Static, so every instance shares these digit bitmaps, and the most recent applyStyle call on
     * any instance decides which digit set they all hold. The array stays empty until applyStyle
     * runs with style 0, 1 or 2.
     */
    public static Bitmap[] numBitmaps = new Bitmap[10];
    /**
     * Set by applyStyle. The handler reads it so that plain banners get a shorter top bar under
     * style 2.
     */
    private int style;

    /**
     * Each attach replaces this field, and run keeps looping only while its own thread is the one
     * stored here, so an older poller ends on its next pass.
     */
    private volatile Thread thread;
    private View[] itemViews = new View[2];
    // 播放/待播放 标志：false=正在播放中，true=空闲
    private volatile boolean slot1Ready = true;
    private volatile boolean slot2Ready = true;
    // 控制数字
    private int[] displayedCount = new int[2];
    /**
     * Per slot, displayedCount is the next number the counter will show and targetCount is the
     * last number it should reach. The banner slides out once the first passes the second, so
     * raising targetCount while a banner shows extends its count.
     */
    private int[] targetCount = new int[2];
    /**
     * One reusable counting step per slot. initViews builds it and settlePulse reposts it after
     * each pulse.
     */
    private Runnable[] countRunnables = new Runnable[2];
    // 记录礼物任务
    private ArrayList<GiftTask> pendingTasks = new ArrayList<>();

    /**
     * Set on detach and cleared on attach. run checks it on each pass to decide whether to keep
     * polling.
     */
    private volatile boolean detached = false;

    /**
     * Per-slot views found in initViews. Every array below is indexed by slot index 0 or 1.
     */
    private LinearLayout[] slotContainers = new LinearLayout[2];

    private ImageView[] nobleBgViews = new ImageView[2];

    private ImageView[] lightViews = new ImageView[2];

    private ImageView[] star1Views = new ImageView[2];

    private ImageView[] star2Views = new ImageView[2];

    private ImageView[] star3Views = new ImageView[2];

    private RoundImageView[] senderIcons = new RoundImageView[2];

    private RoundImageView[] nobleSenderIcons = new RoundImageView[2];

    private TextView[] senderNameViews = new TextView[2];

    private TextView[] giftTextViews = new TextView[2];

    private GiftNum[] numViews = new GiftNum[2];

    private ImageView[] giftImages = new ImageView[2];

    private LinearLayout[] contentLayouts = new LinearLayout[2];

    private LinearLayout[] topLayouts = new LinearLayout[2];

    private Context context;

    /**
     * Counts occupied slots by uid, where -1 and 0 both mean empty. Slot 2 is checked first, so
     * uids {-1, 42} give 2 even though slot 1 is empty, and {42, -1} give 1.
     */
    public int getShowGiftNum() {
        if (slotUids[1] == -1||slotUids[1] == 0) {
            if (slotUids[0] == -1||slotUids[0] == 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    // combo数组
    class GiftCombo {
        // uid_session
        public String key;
        /**
         * count is the highest combo number reached so far. displayed is the number the next
         * banner for this combo starts counting from, one past the target of the previous banner.
         */
        public int count;
        public int displayed;
        // 时间
        public long time;
    }

    // 记录连击礼物次数
    private ArrayList<GiftCombo> combos;

    // 代表——等待的礼物标识
    private List<String> sessionList;

    /**
     * Sender uid per slot. The handler sets it when a banner starts, and it is reset to -1 on
     * attach and when the banner begins to leave.
     */
    private int[] slotUids = new int[2];

    /**
     * One queued banner: the gift, the count to show, and the two users needed for its text and
     * icon click.
     */
    class GiftTask {
        public GiftBean gift;
        public int count;
        public KRoomUserInfo sender;
        public KRoomUserInfo receiver;
    }

    /**
     * Session of the gift shown in each slot. Together with slotUids, it lets enqueueGift find a
     * combo that is already on screen.
     */
    private String[] slotSessions = new String[2];

    /**
     * Chooses the final wait in settlePulse. A gift with a resource URL stays 5 s, or longer when
     * it is global, and any other gift stays 1 s.
     */
    private boolean[] hasResourceUrl = new boolean[2];

    private boolean[] isGlobalGift = new boolean[2];

    /**
     * For a global gift this holds the task's count, which multiplies the 5 s final wait.
     */
    private int[] globalGiftRate = new int[2];

    public int getStyle() {
        return style;
    }

    /**
     * Fills only the digit resource tables. The views are wired in onFinishInflate and the bitmaps
     * are decoded in applyStyle.
     */
    public ShowGift(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        combos = new ArrayList<>();
        sessionList = new ArrayList<>();
        numDrawables = new int[]{R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9};
        radioNumDrawables = new int[]{R.drawable.radio_num_0, R.drawable.radio_num_1, R.drawable.radio_num_2, R.drawable.radio_num_3, R.drawable.radio_num_4, R.drawable.radio_num_5, R.drawable.radio_num_6, R.drawable.radio_num_7, R.drawable.radio_num_8, R.drawable.radio_num_9};
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Slots may have been left busy at detach, and run returns once detached is set or a
        // newer polling thread starts. Both flags and a new polling thread are therefore needed on
        // each attach, and the slots' uids and sessions are cleared so a combo sent again is not
        // taken for one still on a hidden slot.
        slot1Ready = true;
        slot2Ready = true;
        slotUids[0] = -1;
        slotUids[1] = -1;
        slotSessions[0] = null;
        slotSessions[1] = null;
        detached = false;
        // 启动动画
        thread = new Thread(this);
        thread.start();
        // Hides both banners, which may still be showing from before a detach.
        if (itemViews[0] != null) {
            itemViews[0].setVisibility(GONE);
        }
        if (itemViews[1] != null) {
            itemViews[1].setVisibility(GONE);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops slot messages that the poller has sent but the handler has not run yet. Those
        // tasks are already gone from pendingTasks, so their banners never show.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        detached = true;
        // Ends the endless star and light animators of a noble banner left showing; slideOut
        // cancels them again harmlessly, so the tags stay.
        for (View effect : new View[]{star1Views[0], star2Views[0], star3Views[0], lightViews[0], star1Views[1], star2Views[1], star3Views[1], lightViews[1]}) {
            if (effect != null && effect.getTag() instanceof ValueAnimator) {
                ((ValueAnimator) effect.getTag()).cancel();
            }
        }
        // Queued tasks and combo state are discarded, so nothing queued before the detach shows
        // after a later attach.
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
        combos.clear();
        sessionList.clear();
    }

    /**
     * Pass counter of the polling loop, used to run the combo cleanup on every 10000th pass.
     */
    private int i = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void run() {
        // Polls every 30 ms and holds the queue lock only while picking a task. The slot is marked
        // busy before the message is sent, so the next pass cannot give that slot a second task
        // before the handler runs.
        while (!detached && thread == Thread.currentThread()) {
            synchronized (pendingTasks) {
                if (!pendingTasks.isEmpty()) {
                    // A result of 0 means both slots are busy, so the task stays at the head of
                    // the queue.
                    int target = nextSlot();
                    if (target != 0) {
                        setSlotReady(target, false);
                        Message msg = Message.obtain();
                        msg.arg1 = target;
                        // remove(0) takes the oldest task, so tasks leave in arrival order.
                        msg.obj = pendingTasks.remove(0);
                        handler.sendMessage(msg);
                    }
                }
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
            // Each pass sleeps 30 ms, so 10000 passes take at least 300 s, and the cleanup below
            // runs about every five minutes or less often.
            if (i%10000 == 0){
                // Run on the main thread, which alone reads and changes combos everywhere else.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 清除超过5分钟的combo
                        long now = System.currentTimeMillis();
                        // Scans a copy and removes the old combos afterwards, so the list is not
                        // changed while it is iterated. Age counts from creation, because time is
                        // set only when a combo is made, so a combo that is still growing after
                        // five minutes is dropped as well.
                        ArrayList<GiftCombo> tmpCombos = (ArrayList<GiftCombo>) combos.clone();
                        ArrayList<GiftCombo> deleteCombos = new ArrayList<>();
                        for(int i = tmpCombos.size() - 1; i >= 0; i--) {
                            GiftCombo c = tmpCombos.get(i);
                            if (now - c.time >= 5 * 60 * 1000) {
                                deleteCombos.add(c);
                            }
                        }
                        combos.removeAll(deleteCombos);
                        tmpCombos.clear();
                        deleteCombos.clear();
                    }
                });
            }
        }
    }

    /**
     * Replaces each slot container's children with one inflated item_showgift banner, hidden until
     * the handler shows it, and caches that banner's views by index.
     */
    private void initViews() {
        for (int i = 0; i < 2; i++) {
            slotContainers[i] = (LinearLayout) getChildAt(i);
            itemViews[i] = LayoutInflater.from(context).inflate(R.layout.item_showgift, slotContainers[i], false);
            itemViews[i].setVisibility(GONE);
            slotContainers[i].removeAllViews();
            slotContainers[i].addView(itemViews[i]);

            nobleBgViews[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_noble_bg);

            lightViews[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_light);

            star1Views[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_star1);

            star2Views[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_star2);

            star3Views[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_star3);


            senderIcons[i] = (RoundImageView) itemViews[i].findViewById(R.id.item_showgift_showerIcon);

            nobleSenderIcons[i] = (RoundImageView) itemViews[i].findViewById(R.id.item_showgift_showerIcon2);

            senderNameViews[i] = (TextView) itemViews[i].findViewById(R.id.item_showgift_name);

            giftTextViews[i] = (TextView) itemViews[i].findViewById(R.id.item_showgift_content);

            numViews[i] = (GiftNum) itemViews[i].findViewById(R.id.item_showgift_num);

            giftImages[i] = (ImageView) itemViews[i].findViewById(R.id.item_showgift_gift);

            contentLayouts[i] = (LinearLayout) itemViews[i].findViewById(R.id.item_showgift_ll);

            if (ApiConfig.appName.equals("gosing") && Build.VERSION.SDK_INT >= 17) {
                contentLayouts[i].setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } // layout由于国际化自动变反，反而不方便，GoSing里面数字和名字反过来了

            topLayouts[i] = (LinearLayout) itemViews[i].findViewById(R.id.item_showgift_top);
            // Copies the loop variable into an effectively final local so the runnable can capture
            // it.
            int index = i;
            // 数字动画
            countRunnables[i] = new Runnable() {
                @Override
                public void run() {
                    // displayedCount passes targetCount only after the last number has shown and
                    // its wait has run, and then the banner leaves. Otherwise the next number is
                    // shown and pulsed. Example: with target 3 and displayed 1, the banner shows
                    // 1, 2 and 3; after the wait displayed is 4, so it slides out.
                    if (displayedCount[index] > targetCount[index]) {

                        // Uid and session are cleared before the slide-out, so a combo hit that
                        // arrives during the 200 ms exit is queued as a new banner instead of
                        // raising this banner's target.
                        slotUids[index] = -1;
                        slotSessions[index] = null;
                        // 退出
                        slideOut(itemViews[index], index);
                    } else {
                        numViews[index].setNumText(displayedCount[index] + "");
                        displayedCount[index]++;
                        shrinkPulse(contentLayouts[index], index);
                    }
                }
            };

        }
    }

    /**
     * First of three chained scale steps about the centre. It scales 1.8 to 0.8 in 100 ms,
     * growPulse then scales 0.8 to 1.3 in 50 ms, and settlePulse scales 1.3 to 1.0 in 100 ms,
     * giving each number a 250 ms pop. fillAfter holds each end scale until the next step starts.
     */
    private void shrinkPulse(final View view, int index) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.8f, 0.8f, 1.8f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                growPulse(view, index);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleAnimation);
    }

    /**
     * Middle step of the pop. When it ends, it passes the same view and slot to settlePulse.
     */
    private void growPulse(final View view, int index) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.3f, 0.8f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(50);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settlePulse(view, index);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleAnimation);
    }

    /**
     * Its end schedules the next counting step, so this step also decides how long a finished
     * banner stays on screen.
     */
    private void settlePulse(final View view, final int index) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // displayed equals target + 1 right after the last number is shown, so this is the
                // final wait. It lasts 1 s without a resource URL, otherwise 5 s, or 5 s times the
                // task count for a global gift. Example: a global gift of count 3 with a URL stays
                // 15 s. Between numbers the pause is 150 ms, which makes about 400 ms per number
                // including the pop.
                if (displayedCount[index] == targetCount[index] + 1) {
                    int waitTime = 5*1000;
                    if (isGlobalGift[index]) {
                        waitTime = globalGiftRate[index] * waitTime;
                    }
                    // If a combo hit raises targetCount during this wait, the next step shows the
                    // new number instead of leaving.
                    postDelayed(countRunnables[index], hasResourceUrl[index] ? waitTime : 1000);
                } else {
                    postDelayed(countRunnables[index], 150);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(scaleAnimation);

    }

    /**
     * Styles both slots. Style 0 uses the radio digits, the radio background and radio_x on the
     * item_showgift_x views. Styles 1 and 2 use the standard digits, with white/yellow or
     * gold/white text and icon heights of 39.3 and 34.6 dp. Any other value only stores the style.
     * Both icons share one LayoutParams object taken from the first icon.
     */
    public void applyStyle(int style) {
        this.style = style;
        LinearLayout.LayoutParams p = (LayoutParams) senderIcons[0].getLayoutParams();
        switch (style) {
            case 0: {
                topLayouts[0].setBackgroundResource(R.drawable.shape_gradient_kroom_radio_gift);
                topLayouts[1].setBackgroundResource(R.drawable.shape_gradient_kroom_radio_gift);
                // Overwrites the shared static digit bitmaps for every instance.
                for (int i = 0; i < 10; i++) {
                    numBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), radioNumDrawables[i]);
                }

                ImageView x = (ImageView)itemViews[0].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.radio_x);
                x = (ImageView)itemViews[1].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.radio_x);
            }
            break;
            case 1: {
                senderNameViews[0].setTextColor(context.getResources().getColor(R.color.white));
                senderNameViews[1].setTextColor(context.getResources().getColor(R.color.white));
                giftTextViews[0].setTextColor(context.getResources().getColor(R.color.yellow));
                giftTextViews[1].setTextColor(context.getResources().getColor(R.color.yellow));
                p.height = ScreenUtils.dipToPx(39.3f);
                senderIcons[0].setLayoutParams(p);
                senderIcons[0].requestLayout();
                senderIcons[1].setLayoutParams(p);
                senderIcons[1].requestLayout();
                topLayouts[0].setBackgroundResource(R.drawable.shape_gradient_kroom_pk_gift);
                topLayouts[1].setBackgroundResource(R.drawable.shape_gradient_kroom_pk_gift);
                for (int i = 0; i < 10; i++) {
                    numBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), numDrawables[i]);
                }

                ImageView x = (ImageView)itemViews[0].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.x);
                x = (ImageView)itemViews[1].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.x);
            }
            break;
            case 2: {
                senderNameViews[0].setTextColor(context.getResources().getColor(R.color.gold_yellow));
                senderNameViews[1].setTextColor(context.getResources().getColor(R.color.gold_yellow));
                giftTextViews[0].setTextColor(context.getResources().getColor(R.color.white));
                giftTextViews[1].setTextColor(context.getResources().getColor(R.color.white));
                topLayouts[0].setBackgroundResource(R.drawable.shape_gradient_kroom_pk_gift);
                topLayouts[1].setBackgroundResource(R.drawable.shape_gradient_kroom_pk_gift);
                p.height = ScreenUtils.dipToPx(34.6f);
                senderIcons[0].setLayoutParams(p);
                senderIcons[0].requestLayout();
                senderIcons[1].setLayoutParams(p);
                senderIcons[1].requestLayout();
                for (int i = 0; i < 10; i++) {
                    numBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), numDrawables[i]);
                }

                ImageView x = (ImageView)itemViews[0].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.x);
                x = (ImageView)itemViews[1].findViewById(R.id.item_showgift_x);
                x.setBackgroundResource(R.drawable.x);
            }
            break;
        }
    }

    // slide out
    private void slideOut(final View view, final int index) {
        // Moves the banner left by its own width while fading it out over 200 ms. fillAfter keeps
        // it off-screen and transparent until slideIn starts a new animation on it.
        TranslateAnimation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(inAnim);
        set.addAnimation(alpha);
        set.setDuration(200);
        set.setInterpolator(new LinearInterpolator());
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only a noble banner has sweep and pulse animators, which slideIn's end stores as
                // view tags. They repeat forever, so they are cancelled here and the tags cleared.
                if (nobleBgViews[index].getVisibility() == View.VISIBLE) {
                    ((ValueAnimator) (star1Views[index].getTag())).cancel();
                    ((ValueAnimator) (star2Views[index].getTag())).cancel();
                    ((ValueAnimator) (star3Views[index].getTag())).cancel();
                    ((ValueAnimator) (lightViews[index].getTag())).cancel();
                    // 结束所有动画
                    star1Views[index].setTag(null);
                    star2Views[index].setTag(null);
                    star3Views[index].setTag(null);
                    lightViews[index].setTag(null);
                }

                senderIcons[index].setOnClickListener(null);
                nobleSenderIcons[index].setOnClickListener(null);
                // Resets the counter text before the slot is reused. Marking the slot ready comes
                // last, so the poller cannot give it a new task while this banner is still being
                // torn down.
                numViews[index].setNumText("1");
                setSlotReady(index + 1, true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(set);
    }

    /**
     * combos, sessionList, slotUids and slotSessions are also changed by the handler without
     * locks. Only pendingTasks is locked, because the polling thread takes tasks from it.
     */
    public void enqueueGift(GiftBean bean, int count, KRoomUserInfo sender, KRoomUserInfo receiver, boolean isGlobalGift) {
        // Stored on the bean so the handler can read it when the task reaches a slot.
        bean.setGlobalGift(isGlobalGift);
        // Type 2 marks a combo gift, keyed by sender uid and session.
        if (bean.getType() == 2) {
            // 连击礼物
            // 已经在排队
            boolean exists = sessionList.contains(bean.getSession());
            // 基础group
            Integer c = 1;
            // 找到combo
            GiftCombo find = null;
            boolean found = false;
            // An existing combo grows by exactly one per call, whatever count is passed. A new
            // combo starts at the passed count with displayed 1, so its first banner counts up
            // from 1.
            for (GiftCombo com : combos) {
                if (com.key.equals(sender.getUid() + "_" + bean.getSession())) {
                    c = com.count;
                    c = c == null ? 1 : (c + 1);
                    // 累加
                    com.count = c;
                    find = com;
                    found = true;
                    break;
                }
            }
            // 没找到就新建combo
            if (!found) {
                find = new GiftCombo();
                find.count = count;
                find.displayed = 1;
                find.time = System.currentTimeMillis();
                find.key = sender.getUid() + "_" + bean.getSession();
                combos.add(0, find);
            }
            // 正在展示中的连击只更新数字
            boolean showing = false;
            // If this combo's banner is on screen, its target is raised to the new total and
            // displayed is moved past it, so a later banner for the same combo starts at the next
            // number.
            for (int i = 0; i < 2; i++) {
                if (slotUids[i] == sender.getUid() && bean.getSession().equals(slotSessions[i])) {
                    targetCount[i] = c;
                    find.displayed = targetCount[i] + 1;
                    showing = true;
                    break;
                }
            }
            // A task is queued only when the combo is neither showing nor already waiting.
            // Otherwise, the raised count is read from combos when the banner starts. Example:
            // hits 1, 2 and 3 arriving while both slots are busy queue one task, whose banner
            // counts 1 to 3; a hit after that banner has left is queued again and shows only its
            // new total, 4.
            if (!showing && !exists) {
                GiftTask task = new GiftTask();
                task.gift = bean;
                task.count = count;
                task.sender = sender;
                task.receiver = receiver;
                sessionList.add(bean.getSession());
                synchronized (pendingTasks) {
                    pendingTasks.add(task);
                }
            }
        } else {
            // Non-combo gifts always get their own task and are never merged.
            GiftTask task = new GiftTask();
            task.gift = bean;
            task.count = count;
            task.sender = sender;
            task.receiver = receiver;
            synchronized (pendingTasks) {
                pendingTasks.add(task);
            }
        }
    }

    // 0，1，2三种状态
    private int nextSlot() {
        if (slot1Ready) {
            return 1;
        }
        if (slot2Ready) {
            return 2;
        }
        return 0;
    }

    /**
     * Slot numbers are 1 or 2, and any other value changes nothing.
     */
    private synchronized void setSlotReady(int slot, boolean ready) {
        if (slot == 1) {
            slot1Ready = ready;
        }
        if (slot == 2) {
            slot2Ready = ready;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs this view. msg.arg1 carries slot number 1 or 2, and obj carries the GiftTask.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int i = msg.arg1 - 1;
            final GiftTask task = (GiftTask) msg.obj;
            // A noble sender whose nb_type is above 200 gets a taller 80 dp banner with a per-type
            // background drawable, the pendant icon and the star and light effects. When is_noble
            // is true, nb_type must parse as an integer or parseInt throws.
            if (task.sender.getPropers().getIs_noble() && Integer.parseInt(task.sender.getPropers().getNb_type()) > 200) {
                slotContainers[i].getLayoutParams().height = ScreenUtils.dipToPx(80);
                topLayouts[i].setBackground(null);
                topLayouts[i].getLayoutParams().height = ScreenUtils.dipToPx(80);

                senderIcons[i].setVisibility(GONE);
                nobleSenderIcons[i].setVisibility(VISIBLE);
                nobleSenderIcons[i].setNoblePendant(true,Integer.valueOf(task.sender.getPropers().getNb_type()));
                nobleBgViews[i].setBackgroundResource(getResources().getIdentifier("bg_gift_noble_" + task.sender.getPropers().getNb_type(), "drawable", HSingApplication.getInstance().getPackageName()));
                nobleBgViews[i].setVisibility(VISIBLE);
                star1Views[i].setVisibility(VISIBLE);
                star2Views[i].setVisibility(VISIBLE);
                star3Views[i].setVisibility(VISIBLE);
                lightViews[i].setVisibility(VISIBLE);
            } else {
                // Plain banners restore every size and visibility that the noble branch changes,
                // because a slot keeps whatever the previous banner set.
                slotContainers[i].getLayoutParams().height = ScreenUtils.dipToPx(56);
                topLayouts[i].setBackgroundResource(R.drawable.shape_gradient_kroom_pk_gift);
                if (style == 2) {
                    topLayouts[i].getLayoutParams().height = ScreenUtils.dipToPx(34.6f);
                } else {
                    topLayouts[i].getLayoutParams().height = ScreenUtils.dipToPx(39.3f);
                }
                senderIcons[i].setVisibility(VISIBLE);
                nobleSenderIcons[i].setVisibility(GONE);
                nobleBgViews[i].setVisibility(GONE);
                star1Views[i].setVisibility(GONE);
                star2Views[i].setVisibility(GONE);
                star3Views[i].setVisibility(GONE);
                lightViews[i].setVisibility(GONE);
            }
            requestLayout();
            // 是否需要等待，没有资源URL的计时一秒等待结束
            String urls = task.gift.getResource_url();
            if (urls == null || "".equals(urls)) {
                hasResourceUrl[i] = false;
            } else {
                hasResourceUrl[i] = true;
            }
            // For a global gift, the task count becomes the multiplier of the final wait.
            // Non-global slots keep the old rate, but it is not read.
            if (task.gift.isGlobalGift()) {
                isGlobalGift[i] = true;
                globalGiftRate[i] = task.count;
            } else {
                isGlobalGift[i] = false;
            }
            slotSessions[i] = task.gift.getSession();
            slotUids[i] = task.sender.getUid();
            itemViews[i].setVisibility(VISIBLE);
            // A non-combo gift starts with displayed equal to target, so one number shows before
            // the final wait.
            targetCount[i] = task.count;
            displayedCount[i] = targetCount[i];
            // 连击礼物
            if (task.gift.getType() == 2) {
                // A combo banner resumes from combo.displayed, runs to the current total, and
                // moves displayed past that total. Example: a combo with count 5 and displayed 1
                // counts 1 to 5 and sets displayed to 6.
                for (GiftCombo combo : combos) {
                    if (combo.key.equals(task.sender.getUid() + "_" + task.gift.getSession())) {
                        displayedCount[i] = combo.displayed;
                        targetCount[i] = combo.count;
                        combo.displayed = targetCount[i] + 1;
                    }
                }
                // 收到此连击的信号
                sessionList.remove(task.gift.getSession());
            }
            senderNameViews[i].setText(task.sender.getNick());
            // 房间和送礼都要展示名字
            if (KRoomHandler.getInstance().getRoom() != null && KRoomHandler.getInstance().getRoom().isRadio()) {
                if (KRoomHandler.getInstance().getOwnerInfo() != null && KRoomHandler.getInstance().getOwnerInfo().getUid() == task.receiver.getUid()) {
                    giftTextViews[i].setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to_s), ResourceManager.getInstance().getString(R.string.anchor)));
                } else {
                    giftTextViews[i].setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to_s), task.receiver.getName()));
                }
            } else if (GRoomJoinManager.getInstance().isConfirmed()) {
                // 连麦者
                giftTextViews[i].setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.send_gift_to_s), task.receiver.getName()));
            } else {
                giftTextViews[i].setText(ResourceManager.getInstance().getString(R.string.post_gift) + task.gift.getName());
            }
            // Both icons load the sender's head image, because either one may be visible depending
            // on the noble branch.
            ImageLoader.getInstance().displayImage(task.sender.getSmallHeadImg(), senderIcons[i], HSingApplication.optionsDefault);
            ImageLoader.getInstance().displayImage(task.sender.getSmallHeadImg(), nobleSenderIcons[i], HSingApplication.optionsDefault);
            // 设置礼物
            ImageLoader.getInstance().displayImage(task.gift.getUrl(), giftImages[i], HSingApplication.optionsGift);
            // Clicking either icon fetches the sender's info by uid through KRoomJNI and passes it
            // to KRoomDialogManager.kickUser. slideOut removes these listeners.
            senderIcons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    KRoomDialogManager.getInstance().kickUser(KRoomJNI.fetchKRoomUserInfo(task.sender.getUid()));
                }
            });
            nobleSenderIcons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    KRoomDialogManager.getInstance().kickUser(KRoomJNI.fetchKRoomUserInfo(task.sender.getUid()));
                }
            });
            // 迁入
            slideIn(itemViews[i], i);
        }
    };

    /**
     * Enters from one width to the left while fading in over 200 ms. Counting starts only after
     * the entry ends, and only noble banners start the effect animators.
     */
    private void slideIn(final View view, final int index) {
        TranslateAnimation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(inAnim);
        set.addAnimation(alpha);
        set.setDuration(200);
        set.setInterpolator(new LinearInterpolator());
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (nobleBgViews[index].getVisibility() == View.VISIBLE) {
                    startSweep(lightViews[index]);
                    startAlphaPulse(star1Views[index], 0);
                    startAlphaPulse(star2Views[index], 200);
                    startAlphaPulse(star3Views[index], 300);
                }
                // The first counting step shows displayedCount at once, and settlePulse chains the
                // remaining steps.
                post(countRunnables[index]);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(set);
    }

    /**
     * Moves the light across forever: the value 0 to 165 becomes a left margin of 30 to 195 dp
     * every 1100 ms, so the view must sit in a RelativeLayout. The evaluator also sets alpha: it
     * fades in over the first 9.1% of each cycle, stays unchanged until 10.91%, then equals 1
     * minus the fraction, giving 0.5 at mid-cycle. The animator is kept as the view's tag so it
     * can be cancelled.
     */
    private void startSweep(final View view) {
        // 从0-165
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 165);
        // 1100MS
        valueAnimator.setDuration(1100);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // 开始时淡入，之后逐渐淡出
                if (fraction <= 0.091) {
                    view.setAlpha(fraction / 0.091f);
                } else if (fraction >= 0.1091) {
                    view.setAlpha(1 - fraction);
                }
                return (int) ((endValue - startValue) * fraction);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                params.leftMargin = ScreenUtils.dipToPx(animatedValue + 30);
                view.requestLayout();
            }
        });
        valueAnimator.start();
        view.setTag(valueAnimator);
    }

    /**
     * Fades the view in and out forever: the value runs 0 to 2 over 1200 ms and is folded so alpha
     * rises to 1 at 600 ms and then falls back (1.5 gives 0.5). The callers' delays of 0, 200 and
     * 300 ms stagger the three stars, and the tag keeps the animator so it can be cancelled.
     */
    private void startAlphaPulse(final View view, long delay) {
        // 从alpha 0到1再从1到0
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 2);
        // 1200MS
        valueAnimator.setDuration(1200);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setStartDelay(delay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                // 0-1, 1-0
                float alpha = animatedValue >= 1 ? 2f - animatedValue : animatedValue;
                view.setAlpha(alpha);
            }
        });
        valueAnimator.start();
        view.setTag(valueAnimator);
    }
}
