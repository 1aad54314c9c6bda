/*
 * Drives a fixed grid of eight seats for a voice room, each showing its occupant's portrait, name,
 * charm, mic state, a talking indicator and an animated gift counter. Occupants live in seatUsers
 * keyed by seat position, and bound holders are remembered in seats so later calls can find a seat
 * by uid and change its views directly. showGift tallies combo gifts, then either raises the count
 * on a seat already showing them or enqueues a GiftMessage on the receiver's holder, whose worker
 * thread hands one message at a time to a handler that runs the counting animation.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.GRoomJNI;
import JNI.pack.KRoomJNI;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.GiftNum;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.SeatSpeakView;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SeatAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Keyed by mic position, which doubles as the adapter position 0 to 7.
     */
    private SparseArray<KRoomUserInfo> seatUsers;

    /**
     * Read once in each SeatViewHolder constructor, so it must be set before the seat holders are
     * created.
     */
    private View.OnClickListener seatClickListener;

    /**
     * 礼物集合
     */
    private ArrayList<GiftCount> gifts = new ArrayList<>();
    /**
     * 礼物唯一标识
     */
    private List<String> giftSessions = new ArrayList<>();

    /**
     * Running tally for one combo gift stream, keyed "senderUid_session": count is how many have
     * arrived, comboCount the next number to display, timeMillis when the tally was created.
     */
    class GiftCount {
        public String key;
        public int count;
        public int comboCount;
        public long timeMillis;
    }

    public SeatAdapter(Context context) {
        this.context = context;
        seatUsers = new SparseArray<>();
    }

    @Override
    public int getItemCount() {
        // The grid always has eight seats, whether or not they are occupied.
        return 8;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SeatViewHolder seatViewHolder = (SeatViewHolder) holder;

        // Remembers the holder for this seat so the uid-based methods below can reach its views
        // without a rebind.
        seats[position] = seatViewHolder;

        KRoomUserInfo userInfo = seatUsers.get(position, null);
        if (userInfo != null) {//有人
            //禁麦
            seatViewHolder.canTalkBox.setVisibility(userInfo.getPropers().getMic_switch() == 1 ? View.GONE : View.VISIBLE);

            // Sex 0 gets the blue ring, checked box and talking2 image; any other value gets pink,
            // unchecked and talking.
            if (userInfo.getPropers().getSex() == 0) {//male
                seatViewHolder.portraitView.setRing(1.33f, context.getResources().getColor(R.color.blue_y));
                seatViewHolder.canTalkBox.setChecked(true);
                seatViewHolder.talkView.setImage(R.drawable.talking2, ScreenUtils.dipToPx(80.67f), ScreenUtils.dipToPx(80.67f));
            } else {//female
                seatViewHolder.portraitView.setRing(1.33f, context.getResources().getColor(R.color.pink_y));
                seatViewHolder.canTalkBox.setChecked(false);
                seatViewHolder.talkView.setImage(R.drawable.talking, ScreenUtils.dipToPx(80.67f), ScreenUtils.dipToPx(80.67f));
            }
            // The portrait tag holds the occupant's uid, or 0 for an empty seat, for the click
            // listener to read.
            seatViewHolder.portraitView.setTag(userInfo.getUid());
            seatViewHolder.charmText.setVisibility(View.VISIBLE);
            seatViewHolder.charmText.setText(userInfo.getPropers().getMic_charm() + "");
            seatViewHolder.nameText.setAlpha(1.0f);
            seatViewHolder.nameText.setText(userInfo.getName());

            ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), seatViewHolder.portraitView, HSingApplication.optionsDefault);
            // uid and charm are copied into the holder because showGift, updateVolumes and
            // setMicSwitch match and update seats through these fields.
            seatViewHolder.uid = userInfo.getUid();
            seatViewHolder.charm = userInfo.getPropers().getMic_charm();
        } else {//无人
            seatViewHolder.talkView.setVisibility(View.GONE);//说话view
            seatViewHolder.giftLayout.setVisibility(View.GONE);//gift layout
            seatViewHolder.giftImage.setVisibility(View.GONE);
            seatViewHolder.canTalkBox.setVisibility(View.GONE);

            seatViewHolder.portraitView.setImageResource(R.drawable.seat_more);
            seatViewHolder.portraitView.resetRing();
            seatViewHolder.portraitView.setTag(0);
            seatViewHolder.charmText.setVisibility(View.INVISIBLE);
            seatViewHolder.nameText.setAlpha(0.5f);
            // Empty seats are labelled by number, position + 1, so seat 0 reads as seat 1.
            seatViewHolder.nameText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.seat_num_d), (position + 1)));
            seatViewHolder.uid = 0;
            seatViewHolder.charm = 0;
            seatViewHolder.maskView.setVisibility(View.GONE);

            // Ends any gift animation still running for the former occupant.
            seatViewHolder.stopGiftWorker();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SeatViewHolder(LayoutInflater.from(context).inflate(R.layout.item_radio_seat, parent, false));
    }

    public void setUserAtSeat(KRoomUserInfo userInfo) {
        // The mic position chooses both the map key and the row to rebind, so it must lie in 0 to
        // 7.
        seatUsers.put(userInfo.getPropers().getMic_position(), userInfo);
        notifyItemChanged(userInfo.getPropers().getMic_position());
    }

    public void removeUserFromSeat(KRoomUserInfo userInfo) {
        // Removing and rebinding turns the row into an empty seat, which also stops its gift
        // worker.
        seatUsers.remove(userInfo.getPropers().getMic_position());
        notifyItemChanged(userInfo.getPropers().getMic_position());
    }

    /**
     * Besides caching views, each holder owns a gift queue, a worker thread that feeds it to the
     * main-thread handler, and the counters that drive the number animation.
     */
    class SeatViewHolder extends RecyclerView.ViewHolder implements Runnable {
        SeatSpeakView talkView;
        RoundImageView portraitView;
        CheckBox canTalkBox;
        TextView nameText, charmText;
        ImageView giftImage;
        LinearLayout giftLayout;
        GiftNum giftNumView;
        RoundImageView1 maskView;
        ImageView speakIcon;

        /**
         * Guarded by the holder's monitor: enqueueGift adds and the worker removes under
         * synchronized(this).
         */
        private ArrayList<GiftMessage> queue = new ArrayList<>();
        private volatile Thread worker;
        private volatile boolean stopped = false;
        private int uid = 0;
        private int charm;
        /**
         * Counts worker loop passes, used to run the stale-tally purge every 10000 passes.
         */
        private int loopCount = 0;
        /**
         * 礼物展示标识
         */
        private String giftSession;
        /**
         * 送礼人的uid
         */
        private int senderUid;
        /**展示过的礼物个数*/
        private int shownCount;
        /**需要展示的礼物个数*/
        private int targetCount;
        /**礼物单价*/
        private int giftPrice;
        /**礼物是否展示完毕*/
        private volatile boolean ready;

        public SeatViewHolder(View view) {
            super(view);
            talkView = (SeatSpeakView) view.findViewById(R.id.item_radio_seat_talking);
            // ready starts true so the first queued gift can be sent at once.
            talkView.setInfo(58.67f);
            portraitView = (RoundImageView) view.findViewById(R.id.item_radio_seat_portrait);
            canTalkBox = (CheckBox) view.findViewById(R.id.item_radio_seat_cantalk);
            nameText = (TextView) view.findViewById(R.id.item_radio_seat_name);
            charmText = (TextView) view.findViewById(R.id.item_radio_seat_charm);
            giftImage = (ImageView) view.findViewById(R.id.item_radio_seat_gift);
            giftLayout = (LinearLayout) view.findViewById(R.id.item_radio_seat_gift_ll);
            giftNumView = (GiftNum) view.findViewById(R.id.item_radio_seat_gift_num);
            maskView = (RoundImageView1) view.findViewById(R.id.item_radio_seat_mask_iv);
            speakIcon = (ImageView) view.findViewById(R.id.item_radio_seat_speak_iv);
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Stops the worker when the row leaves the window, so no thread keeps polling
                    // for a detached seat.
                    stopGiftWorker();
                }
            });


            ready = true;

            // Captures the listener as it is now; a later setSeatClickListener does not reach
            // existing holders.
            portraitView.setOnClickListener(seatClickListener);

            /**
             * 动画
             */
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Shows numbers from shownCount up to targetCount inclusive. Example: a plain
                    // gift of 5 sets both to 5, shows "5", and the next tick finds 6 > 5 and hides
                    // the layout.
                    if (shownCount <= targetCount && !stopped) {
                        giftNumView.setNumText(shownCount + "");
                        shownCount++;
                        shrinkAnimation(giftLayout);
                    } else {
                        // Clearing senderUid and giftSession stops showGift from extending this
                        // finished display, and setting ready lets the worker send the next gift.
                        senderUid = -1;
                        giftSession = null;
                        giftLayout.clearAnimation();
                        giftLayout.setVisibility(View.GONE);
                        // The mask is shared with the speaking indicator, so it stays while
                        // speakIcon is visible.
                        if (speakIcon.getVisibility() == View.GONE)
                            maskView.setVisibility(View.GONE);
                        giftImage.setImageBitmap(null);
                        ready = true;
                    }
                }
            };
        }

        //启动显示动画的线程
        @Override
        public void run() {
            // The identity check makes an old worker exit once enqueueGift has started a
            // replacement thread.
            while (!stopped && worker == Thread.currentThread()) {
                synchronized (this) {
                    // ready is false while a gift is animating, so at most one message is in
                    // flight per seat.
                    if (!queue.isEmpty() && ready) {
                        ready = false;
                        Message msg = Message.obtain();
                        msg.obj = queue.remove(0);
                        handler.sendMessage(msg);
                    }
                }
                //线程休眠
                try {
                    // Polls the queue about every 30 ms.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loopCount++;
                // 10000 passes of at least 30 ms each is at least 300 s between purges.
                if (loopCount % 10000 == 0) {
                    // Runs on the handler's thread, the same thread that reads and updates gifts.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            long currentTimeMillis = System.currentTimeMillis();
                            ArrayList<GiftCount> tempList = (ArrayList<GiftCount>) gifts.clone();
                            ArrayList<GiftCount> removeList = new ArrayList<>();
                            for (int j = tempList.size() - 1; j >= 0; j--) {
                                GiftCount giftCount = tempList.get(j);
                                // Drops tallies created 300000 ms (5 minutes) or more ago; the
                                // loop reads a clone so removal does not disturb iteration.
                                if (currentTimeMillis - giftCount.timeMillis >= 300000) {
                                    removeList.add(giftCount);
                                }
                            }
                            gifts.removeAll(removeList);
                            tempList.clear();
                            removeList.clear();
                        }
                    });
                }
            }
            synchronized (this) {
                // Only the thread still registered as worker clears the queue and pending handler
                // messages, so an exiting old thread leaves a newer worker's state alone.
                if (worker == Thread.currentThread()) {
                    handler.removeCallbacksAndMessages(null);
                    queue.clear();
                    worker = null;
                }
            }
        }

        public void stopGiftWorker() {
            // The worker ends on its next loop check; ready is set so a later restart can send at
            // once, and the running tick then goes to its hide branch.
            stopped = true;
            ready = true;
        }

        /**
         * Created with the no-argument Handler constructor, so it posts to the looper of the
         * thread that builds the holder.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                GiftMessage message = (GiftMessage) msg.obj;
                giftPrice = message.gift.getPrice();
                giftSession = message.gift.getSession();
                senderUid = message.sender.getUid();
                giftLayout.setVisibility(View.VISIBLE);
                giftImage.setVisibility(View.VISIBLE);
                giftImage.setImageBitmap(null);
                maskView.setVisibility(View.VISIBLE);
                targetCount = message.count;
                // Non-combo gifts show their count once; for combo gifts the values below replace
                // these.
                shownCount = targetCount;
                if (message.gift.getType() == 2) {
                    for (GiftCount giftCount : gifts) {
                        if (giftCount.key.equals(message.sender.getUid() + "_" + message.gift.getSession())) {
                            // Example: the first combo gift of a stream has comboCount 1 and count
                            // 1, so "1" is shown and comboCount becomes 2 for the next number.
                            shownCount = giftCount.comboCount;
                            targetCount = giftCount.count;
                            giftCount.comboCount = targetCount + 1;//连击礼物target+1
                        }
                    }
                    // Once the stream starts showing, its session no longer blocks enqueueing in
                    // showGift.
                    giftSessions.remove(message.gift.getSession());
                }
                ImageLoader.getInstance().displayImage(message.gift.getUrl(), giftImage, HSingApplication.optionsGift);
                // Starts the tick chain: tick, shrink, grow, settle, then tick again after a
                // delay.
                handler.post(tickRunnable);
            }
        };

        Runnable tickRunnable;

        /**
         * 礼物动画-数字缩小
         * @param view gift layout
         */
        private void shrinkAnimation(final View view) {
            // Scales around the centre from 1.8 to 0.8 over 100 ms; fillAfter keeps the last frame
            // until the next animation starts.
            Animation animation = new ScaleAnimation(1.8f, 0.8f, 1.8f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(100);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Chaining through the end callback keeps the three steps in order.
                    growAnimation(view);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }

        /**
         * 礼物动画-数字放大
         * @param view gift layout
         */
        private void growAnimation(final View view) {
            // Grows from 0.8 to 1.3 over 50 ms.
            Animation animation = new ScaleAnimation(0.8f, 1.3f, 0.8f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(50);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    settleAnimation(view);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
        /**
         * 礼物动画-数字稳定
         * @param view gift layout
         */
        private void settleAnimation(final View view){
            // Returns from 1.3 to normal size over 100 ms.
            Animation animation = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(100);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // shownCount has already moved past the number just shown, so target + 1 means
                    // it was the last; it lingers 2000 ms if giftPrice is 500 or more, else 1000
                    // ms.
                    if(shownCount == targetCount + 1) {//最后一个礼物
                        view.postDelayed(tickRunnable, giftPrice >= 500 ? 2000 : 1000);
                    } else {//中间礼物
                        // Intermediate numbers follow each other every 150 ms after settling.
                        view.postDelayed(tickRunnable, 150);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }

        /**
         * 礼物进入展示队列
         */
        public synchronized void enqueueGift(GiftMessage giftMessage) {
            // The worker starts lazily on the first gift and again after it has ended or been
            // stopped. stopped is reset first so the new loop runs.
            if (worker == null || stopped) {
                // stopped is cleared before the new thread starts so its loop does not exit at
                // once.
                stopped = false;
                worker = new Thread(this);
                worker.start();//执行run方法
            }
            // Synchronized with the worker's removal from the same queue.
            queue.add(giftMessage);
        }
    }

    /**
     * Filled by onBindViewHolder; a slot stays null until its seat has been bound.
     */
    private SeatViewHolder[] seats = new SeatViewHolder[8];

    public void setMySpeaking(boolean talking) {
        for (int j = 0; j < 8; j++) {
            // Matches the local user by uid and returns after the first matching seat.
            if (seats[j] != null && seats[j].uid == KRoomJNI.getMyUid()) {
                if (talking) {
                    seats[j].talkView.setVisibility(View.VISIBLE);
                    seats[j].talkView.start();
                    seats[j].maskView.setVisibility(View.VISIBLE);
                    seats[j].speakIcon.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) seats[j].speakIcon.getDrawable()).start();
                } else {
                    seats[j].talkView.stop();
                    seats[j].talkView.setVisibility(View.GONE);
                    // Keeps the mask while a gift is on show, since the gift display uses it too.
                    if(seats[j].giftLayout.getVisibility() == View.GONE)
                    seats[j].maskView.setVisibility(View.GONE);
                    if(seats[j].speakIcon.getDrawable() != null)
                        ((AnimationDrawable) seats[j].speakIcon.getDrawable()).stop();
                    seats[j].speakIcon.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    public void clearSeats() {
        // notifyDataSetChanged rebinds every seat as empty, which also stops each gift worker.
        seatUsers.clear();
        gifts.clear();
        giftSessions.clear();
        notifyDataSetChanged();
    }

    /**
     * 根据uid找到对应下标的座位，并设置禁麦状态
     * @param uid 设置禁麦的用户id
     * @param mic_switch 0/1
     */
    public void setMicSwitch(int uid, int mic_switch) {
        for (int j = 0; j < 8; j++) {
            // Seats without an occupant or without a bound holder are skipped.
            if (seatUsers.get(j) == null || seats[j] == null)
                continue;
            if (seats[j].uid == uid) {
                // The model stores the switch as a string, so the int is converted.
                seatUsers.get(j).getPropers().setMic_switch(String.valueOf(mic_switch));
                seats[j].canTalkBox.setVisibility(mic_switch == 1 ? View.GONE : View.VISIBLE);
                return;
            }
        }
    }

    /**
     * 根据uid找到对应下标的座位，设置说话view的显示或者隐藏
     * @param volume AudioVolumeInfo[] 音量信息
     */
    public void updateVolumes(IRtcEngineEventHandler.AudioVolumeInfo[] volume) {
        for (int j = 0; j < 8; j++) {
            // The local user's seat is skipped here and driven by setMySpeaking instead.
            if (seats[j] != null && seats[j].uid != KRoomJNI.getMyUid()) {
                if (volume != null) {
                    boolean talking = false;
                    for (IRtcEngineEventHandler.AudioVolumeInfo v : volume) {
                        // An entry with uid 0 is rewritten in place to GRoomJNI.getMyUid() before
                        // matching.
                        if(v.uid == 0) v.uid = GRoomJNI.getMyUid();
                        if (v.uid == seats[j].uid) {//list里有，就一直显示说话view
                            talking = true;
                            break;
                        }
                    }
                    if (talking) {
                        seats[j].talkView.setVisibility(View.VISIBLE);
                        seats[j].talkView.start();
                    } else {
                        seats[j].talkView.stop();
                        seats[j].talkView.setVisibility(View.GONE);
                    }
                } else {
                    // A null volume array stops the talking indicator on every other seat.
                    seats[j].talkView.stop();
                    seats[j].talkView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Must be called before holders are created to take effect on portraits.
     */
    public void setSeatClickListener(View.OnClickListener listener) {
        this.seatClickListener = listener;
    }

    /**
     * One queued gift display: the gift, its count, and the sender whose uid keys the combo tally.
     */
    class GiftMessage {
        /**礼物*/
        public GiftBean gift;
        /**礼物个数*/
        public int count;
        /**送礼者信息*/
        public KRoomUserInfo sender;
    }

    public void showGift(GiftBean gift, int count, KRoomUserInfo sender, KRoomUserInfo receiver, int charm) {//gift-礼物 count-数量 sender-送礼人 receiver-收礼人 charm-魅力
        // Only single-unit gifts of type 2 are tallied as combos; anything else is queued as one
        // display.
        if (gift.getType() == 2 && count == 1) {
            int comboCount = 1;
            boolean isPlay = false;
            // A session already queued but not yet shown counts as playing, so only the tally
            // grows and the queued display later counts up to it.
            isPlay = giftSessions.contains(gift.getSession());
            boolean canFound = false;
            GiftCount giftCount = null;
            for (GiftCount temp : gifts) {//1.判断礼物id在不在集合内 2.送礼相同礼物数量+1
                if (temp.key.equals(sender.getUid() + "_" + gift.getSession())) {
                    canFound = true;
                    giftCount = temp;
                    // Example: a third gift in a stream finds count 2 and raises it to 3.
                    comboCount = giftCount.count + 1;
                    giftCount.count = comboCount;
                    break;
                }
            }
            if (!canFound) {//礼物不在集合内，新建giftCount
                giftCount = new GiftCount();
                giftCount.count = count;//礼物数量
                giftCount.comboCount = 1;//礼物combo
                giftCount.timeMillis = System.currentTimeMillis();
                giftCount.key = sender.getUid() + "_" + gift.getSession();
                // New tallies go to the front of gifts.
                gifts.add(0, giftCount);
            }


            for (int j = 0; j < 8; j++) {//遍历座位，找到正在展示该礼物的座位
                // A seat is still showing this stream when its receiver, sender and session all
                // match; giftSession is cleared when a display ends.
                if (seats[j] != null && seats[j].uid == receiver.getUid() && seats[j].senderUid == sender.getUid() && gift.getSession().equals(seats[j].giftSession)) {
                    // Raising targetCount lets the running tick chain keep counting; comboCount
                    // moves one past it for the next display.
                    seats[j].targetCount = comboCount; //需要展示的数量
                    giftCount.comboCount = (comboCount + 1);
                    isPlay = true;
                    break;
                }
            }

            if (!isPlay) {
                GiftMessage giftMessage = new GiftMessage();
                giftMessage.gift = gift;
                giftMessage.count = count;
                giftMessage.sender = sender;
                // Records the session as queued until the handler starts showing it.
                giftSessions.add(gift.getSession());

                for (int j = 0; j < 8; j++) {//遍历座位，找到收到礼物的座位
                    if (seats[j] != null && seats[j].uid == receiver.getUid()) {
                        // Only the first seat holding the receiver's uid gets the gift.
                        seats[j].enqueueGift(giftMessage);
                        break;
                    }
                }
            }

        } else {//不是combo礼物或者combo礼物数量不为1，直接弹出来。
            GiftMessage giftMessage = new GiftMessage();
            giftMessage.gift = gift;
            giftMessage.count = count;
            giftMessage.sender = sender;

            for (int j = 0; j < 8; j++) {//遍历座位，找到收到礼物的座位
                if (seats[j] != null && seats[j].uid == receiver.getUid()) {
                    seats[j].enqueueGift(giftMessage);
                    break;
                }
            }
        }

        for (int j = 0; j < 8; j++) {//遍历座位，找到收到礼物的座位
            if (seats[j] != null && seats[j].uid == receiver.getUid()) {
                // Stores the receiver object for this seat in seatUsers.
                seatUsers.put(j, receiver);
                // charm -1 means reload the total from the receiver's mic_charm; any other value
                // is added, so 120 plus 30 shows 150.
                if (charm == -1) {
                    seats[j].charm = receiver.getPropers().getMic_charm();
                    seats[j].charmText.setText(seats[j].charm + "");
                } else {
                    seats[j].charm += charm;
                    seats[j].charmText.setText(seats[j].charm + "");
                }
                break;
            }
        }
    }
}
