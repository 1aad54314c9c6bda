/*
 * Plays queued gift-combo banners one at a time. enqueue adds an item under the queue lock and
 * starts a worker thread if none is running. The worker polls every 30 ms and, when the banner is
 * free, hands one item to a Handler. The Handler fills the bound views, sets the count range and
 * posts numberRunnable. numberRunnable shows each number and runs a three-step scale whose end
 * posts it again; once the count passes maxCount it hides the views and frees the banner. bind
 * must be called before enqueue, and setRecords must be called before a type-2 item or the
 * periodic cleanup runs.
 */
package com.quavovo.hsing.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.views.GiftNum;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class GiftAnimationPlayer implements Runnable {
	
	/**
	 * Saved combo progress under a key built as uid + "_" + session. A later type-2 item with that
	 * key continues from currentCount up to maxCount instead of showing only the final number. The
	 * timestamp feeds the five-minute cleanup.
	 */
	public static class GiftRecord {
        public String sessionKey;
        public int maxCount;
        public int currentCount;
        public long timestamp;
    }
	
	/**
	 * One pending banner: the gift, its sender, and the combo count that becomes maxCount.
	 */
	public static class GiftQueueItem {
        public GiftBean gift;
        public KRoomUserInfo user;
        public int count;
        
    }
	
	/**
	 * Volatile because it is written by callers and read by both the worker thread and
	 * numberRunnable on the Handler's thread.
	 */
	private volatile boolean stopped;
    public LinearLayout giftLayout;
    public RoundImageView1 avatarView;
    public ImageView giftImage;
    GiftNum giftNum;
    
    public int maxCount;
    public int currentCount;
    public int currentUid;
    public String currentSession;
    private ArrayList<GiftRecord> giftRecords;
    private List<String> sessionKeys;
    /**
     * True while no banner is showing. The worker clears it when handing over an item;
     * numberRunnable or requestStop sets it again. This keeps at most one item in flight.
     */
    private volatile boolean ready;
    private Runnable numberRunnable;
    private Handler handler;
    /**
     * The current worker thread. A running worker compares itself to this field to learn whether
     * it has been replaced.
     */
    private volatile Thread thread;
    /**
     * Counts 30 ms polls, so every 10000th poll, at least 300 seconds of sleeping, schedules the
     * record cleanup.
     */
    private int loopCount;
    private ArrayList<GiftQueueItem> queue;
    public int pendingFlag;

    
    public GiftAnimationPlayer()
    {
    	// The queue also serves as the lock for starting, handing over and exiting the worker.
    	queue = new ArrayList();
    	
        stopped = false;
        
        loopCount = 0;
    }

    /**
     * Same as requestStop: only flags are set, and nothing is dismissed at once.
     */
    public void stop() {
        requestStop();
    }

    // ======== 动画1：从大到适中（入场效果） ========
	private void animateEnlarge(final View view) {
		// Scales from 1.8x to 0.8x about the centre in 100 ms. The chain enlarge, grow and settle
		// takes 250 ms per number before the delay.
		ScaleAnimation enlargeAnim = new ScaleAnimation(1.8f, 0.8f, 1.8f, 0.8f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		enlargeAnim.setDuration(100);
		enlargeAnim.setInterpolator(new LinearInterpolator());
		enlargeAnim.setFillAfter(true); // 确保停留在0.8倍
		
		enlargeAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 第一阶段结束 → 立即开始第二阶段
				animateGrow(view);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(enlargeAnim);
	}

	// ======== 动画2：从适中到略大（中间过渡） ========
	private void animateGrow(final View view) {
		ScaleAnimation growAnim = new ScaleAnimation(0.8f, 1.3f, 0.8f, 1.3f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		growAnim.setDuration(50);
		growAnim.setInterpolator(new LinearInterpolator());
		growAnim.setFillAfter(true); // 确保停留在1.3倍
		growAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 第二阶段结束 → 立即开始第三阶段
				animateSettle(view);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(growAnim);
	}

	// ======== 动画3：从略大回到适中（调整效果） ========
	private void animateSettle(final View view) {
		ScaleAnimation settleAnim = new ScaleAnimation(1.3f, 1f, 1.3f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		settleAnim.setDuration(100);
		settleAnim.setInterpolator(new LinearInterpolator());
		settleAnim.setFillAfter(true); // 确保最终保持正常比例
		settleAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 最后一阶段结束 → 触发后续逻辑
				if (currentCount == maxCount + 1) {
                    view.postDelayed(numberRunnable, 1000);
                } else {
                    view.postDelayed(numberRunnable, 150);
                }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		view.startAnimation(settleAnim);
	}
		
    /**
     * The Handler is built with no Looper argument, so bind must run on a thread that has a
     * Looper. Its messages, numberRunnable and the cleanup all run on that thread, and that is the
     * only place giftRecords is read or changed.
     */
    public void bind(ImageView image, LinearLayout container, GiftNum numberText, RoundImageView1 avatar)
    {
        giftImage = image;
        giftLayout = container;
        giftNum = numberText;
        avatarView = avatar;
        ready = true;
        numberRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the combo when the count passes maxCount or a stop was requested. It resets
                // the on-screen ids, hides the views and sets ready so the worker can hand over
                // the next item.
                if (currentCount > maxCount || stopped) {
                    // 完成连击动画
                    currentUid = -1;
                    currentSession = null;
                    giftLayout.clearAnimation();
                    giftLayout.setVisibility(View.GONE);
                    avatarView.setVisibility(View.GONE);
                    giftImage.setImageBitmap(null);
                    ready = true;
                } else {
                	// Shows the value before the increment; the settle step then tests the
                	// incremented value against maxCount + 1.
                	giftNum.setNumText(""+currentCount);
                    
                    currentCount++;
                    animateEnlarge(giftLayout);
                }
            }
        };
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                GiftQueueItem item = (GiftQueueItem) msg.obj;
                // currentSession and currentUid describe the banner on screen until numberRunnable
                // resets them to null and -1.
                currentSession = item.gift.getSession();
                currentUid = item.user.getUid();
                giftLayout.setVisibility(View.VISIBLE);
                giftImage.setVisibility(View.VISIBLE);
                // The previous bitmap is cleared first so it does not show while the new image
                // loads asynchronously.
                giftImage.setImageBitmap(null);
                avatarView.setVisibility(View.VISIBLE);
                
                maxCount = item.count;
                // By default only the final number is shown. For example, count 5 sets both fields
                // to 5, shows 5, then hides after the 1000 ms hold.
                currentCount = maxCount;

                // For type 2, a record with a matching key replaces the range, and its own
                // currentCount is moved past maxCount. For example, a record with current 2 and
                // max 5 shows 2 through 5 and leaves record.currentCount at 6. If several records
                // match, the last one wins.
                if (item.gift.getType() == 2) {
                    for (GiftRecord record : giftRecords) {
                        if (record.sessionKey.equals(item.user.getUid() + "_" + item.gift.getSession())) {
                            // 恢复记录中的值
                            currentCount = record.currentCount;
                            maxCount = record.maxCount;
                            record.currentCount = maxCount + 1;
                        }
                    }
                    // Removes the bare session value, not the uid_session key; List.remove(Object)
                    // drops only the first equal entry.
                    sessionKeys.remove(item.gift.getSession());
                }

                ImageLoader.getInstance().displayImage(item.gift.getUrl(), giftImage, HSingApplication.optionsGift);
                post(numberRunnable);
            }
        };
    }
    
    public void setRecords(ArrayList<GiftRecord> records, List<String> sessions)
    {
        giftRecords = records;
        sessionKeys = sessions;
    }
    
    public void enqueue(GiftQueueItem item)
    {
    	// The thread starts on the first enqueue. An enqueue after a stop starts a new one at once;
    	// the stopped thread then sees it is no longer current and exits without touching the queue.
    	synchronized (queue) {
    	if(thread==null || stopped)
    	{
    		thread = new Thread(this);
    		stopped = false;
    		thread.start();
    	}
    	queue.add(item);
    	}
    }
    
    /**
     * The worker notices on its next poll, and a combo on screen ends at its next numberRunnable
     * run. Setting ready lets a newly started worker hand over right away.
     */
    public void requestStop()
    {
        stopped = true;
        ready = true;
    }
    
	@Override
	public void run() {
		
		// The loop ends when a stop is requested or when a newer worker has replaced this one.
		while (!stopped && thread == Thread.currentThread()) {
            synchronized (queue) {
            // Takes the oldest item only while ready is set, and clears ready inside the same
            // lock.
            if (!queue.isEmpty() && ready) {
                ready = false;
                
                Message msg = Message.obtain();
                msg.obj = queue.remove(0);
                handler.sendMessage(msg);
            }
            }

            // An interrupt only cuts this sleep short; the loop condition still decides whether to
            // exit.
            try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

            loopCount++;
            if (loopCount % 10000 == 0) {
              // Posted to the Handler so the cleanup runs on the same thread as handleMessage.
              // Records whose timestamp is at least 300000 ms old are removed. removeAll matches
              // by equals, which GiftRecord does not override, so it matches the same objects.
              handler.post(new Runnable() {
                @Override
                public void run() {
            	final long currentTime = System.currentTimeMillis(); // 单位：毫秒
                final long FIVE_MINUTES = 5 * 60 * 1000; // 300000ms

                // 克隆数组以避免并发修改异常
                ArrayList<GiftRecord> snapshot  = (ArrayList<GiftRecord>)giftRecords.clone();

                // 收集需要删除的元素
                List<GiftRecord> toRemove = new ArrayList<>();

                // 遍历找出需要移除的项
                for (int i = snapshot.size() - 1; i >= 0; i--) {
                    GiftRecord record = snapshot.get(i);
                    if (currentTime - record.timestamp >= FIVE_MINUTES) {
                        toRemove.add(record);
                    }
                }

                // 执行批量移除
                giftRecords.removeAll(toRemove);

                snapshot.clear();
                toRemove.clear();
                }
              });
            }
		}
        
		
        // On exit, messages not yet handled and items still queued are dropped, unless a newer
        // thread has taken over the queue.
        synchronized (queue) {
            if (thread == Thread.currentThread()) {
                handler.removeCallbacksAndMessages(null);
                queue.clear();
                thread = null;
            }
        }
        
	}
	
	
    
    
}
