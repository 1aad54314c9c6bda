/*
 * Drives the stage panel of a live singing room in two layouts: a PK mode with two seats (red at
 * index 0, blue at index 1) that show portraits, names, ticket counts, a score bar and a fire
 * marker, and a plain mode with a lyric strip and a countdown. Callers toggle the layout with
 * setPkMode, feed the current singer through bindMicItem, and pass seat lists through updateSeats
 * and updateTickets. onFinishInflate must run first, because it looks up every child view the
 * other methods use. A background lyric thread posts millisecondUpdater every 50 ms, which runs
 * updateTime on the main thread with the position from getMillisecond, read from the top layout's
 * player or recorder. Each ticket total is compared with the previous one, and the gain drives the
 * rising plus-number animation and the animated fire margin.
 */
package com.quavovo.hsing.views;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.fragment.KRoomFragment;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.listener.EffectListener;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.request.PhotoSampler;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.KRoomHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KroomPKLayout extends RelativeLayout
        implements View.OnClickListener, LyricView2.PlaybackClock, KroomPKView.WidthListener
{
    /**
     * Per-seat views, with index 0 for the red seat and index 1 for the blue seat; onFinishInflate
     * fills them all.
     */
    private RoundImageView[] portraitViews = new RoundImageView[2];
    private TextView[] nameViews = new TextView[2];
    private TextView[] ticketViews = new TextView[2];
    private ImageView[] micAnimViews = new ImageView[2];
    private SeatSpeakView[] speakViews = new SeatSpeakView[2];
    /**
     * Uid that holds each seat, or 0 when the seat is empty; setSpeakingSeat and showTime match
     * the current singer against these.
     */
    private int[] seatUids = new int[2];
    private ImageView startView;
    private ImageView pkIconView;
    /**
     * isPkStarted is set when the PK icon animation starts and cleared by updateSeats with start
     * 0, so startPkAnimation runs once per round.
     */
    private boolean isPkMode;
    private boolean isPkStarted;
    /**
     * Loop flag for the lyric thread; it is volatile because stopLyricThread and the thread itself
     * write it from different threads.
     */
    private volatile boolean isLyricRunning;
    private KMicItem currentMicItem;
    private KroomPKView pkView;
    private volatile Thread liveLyricThread;
    private ImageView fireView;
    /**
     * Ticket totals from the previous updateTickets call; the difference to the new totals is the
     * number shown in the plus animation.
     */
    private int lastRedTicket;
    private int lastBlueTicket;
    private RelativeLayout lyricLayout;
    private StrokeTextView songNameText;
    private StrokeTextView timeText;
    /**
     * Last position passed to updateTime from a non-main thread; getMillisecond falls back to it
     * when this device is not the singer or has no player.
     */
    private int currentMillisecond;
    /**
     * Song length in ms; updateTime subtracts the position from it to get the remaining time.
     */
    private int totalMillisecond;
    private LyricViewLive lyricView;
    private LyricView2 lyricDrawer;
    private ImageView closeView;
    private ImageView changeKeyView;
    private ImageView changeCamView;
    private ImageView faceEffectButton;
    private StrokeTextView clockText;
    private StrokeTextView tipText;
    private KRoomTopLayout topLayout;
    private CardMuteListener subViewClickListener;
    private KRoomDialogManager presenter;
    private RelativeLayout[] plusTicketLayouts = new RelativeLayout[2];
    /**
     * Digit drawables indexed by digit value, so redNumberRes[7] is the image for 7; blueNumberRes
     * follows the same order.
     */
    private final int[] redNumberRes = {R.drawable.red_0, R.drawable.red_1, R.drawable.red_2, R.drawable.red_3, R.drawable.red_4,
            R.drawable.red_5, R.drawable.red_6, R.drawable.red_7, R.drawable.red_8, R.drawable.red_9};
    private final int[] blueNumberRes = {R.drawable.blue_0, R.drawable.blue_1, R.drawable.blue_2, R.drawable.blue_3, R.drawable.blue_4,
            R.drawable.blue_5, R.drawable.blue_6, R.drawable.blue_7, R.drawable.blue_8, R.drawable.blue_9};
    /**
     * The running fire animation and the margin it last applied; animateFire resumes from
     * fireMargin when it replaces a running animation.
     */
    private ValueAnimator fireAnimator;
    private int fireMargin;
    /**
     * Posted to the main thread by the lyric thread and by updateTime; it calls updateTime again
     * with the current playback position.
     */
    private Runnable millisecondUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            updateTime((int)getMillisecond());
        }
    };

    /**
     * Builds a horizontal row of a plus image followed by one image per decimal digit of ticket,
     * so 305 gives plus, red_3, red_0, red_5. For each digit the inner loop scans all ten indices
     * and adds the drawable whose index equals that digit. ticket must not be negative, because a
     * minus sign would make Integer.parseInt throw; showRedPlus only passes positive values.
     */
    private View createRedTicketView(int ticket)
    {
        LinearLayout ticketLayout = new LinearLayout(getContext());
        ticketLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.red_plus);
        ticketLayout.addView(imageView);
        char[] chars = new String(ticket + "").toCharArray();
        ImageView chImg;
        for (int i = 0; i < chars.length; i++)
        {
            for (int j = 0; j < redNumberRes.length; j++)
            {
                if(j == Integer.parseInt(chars[i] + ""))
                {
                    chImg = new ImageView(getContext());
                    chImg.setImageResource(redNumberRes[j]);
                    ticketLayout.addView(chImg);
                }
            }
        }
        return ticketLayout;
    }

    /**
     * Total length for the singer's countdown: the rtmp player's audio byte count for video, or
     * the recorder's playback position for audio, each times 1000. It returns 0 when the top
     * layout has no player or recorder. currentMicItem must not be null, which updateTime checks
     * before it calls this.
     */
    private long getDuration()
    {
        if (currentMicItem.isVideo())
        {
            if (topLayout.rtmpPlayer == null)
                return 0;
            return topLayout.rtmpPlayer.getAudioBytes() * 1000L;
        }
        else
        {
            if (topLayout.audioRecorder == null)
                return 0;
            return topLayout.audioRecorder.getPlaybackPosition() * 1000L;
        }
    }

    /**
     * Returns a new one-second set that fades from transparent to opaque while moving up 21.67 dp;
     * fill-after keeps the end state until the view is removed. Each call makes a new instance, so
     * every plus view gets its own animation.
     */
    private Animation getPlusAnimation()
    {
        //加分动画
        AnimationSet alphaAnimationSet = new AnimationSet(getContext(), null);

        AlphaAnimation alpha = new AlphaAnimation(0, 1.0f);
        alphaAnimationSet.addAnimation(alpha);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -ScreenUtils.dipToPx(21.67f)); // 平移
        alphaAnimationSet.addAnimation(translateAnimation);
        alphaAnimationSet.setDuration(1000); // 动画时间
        alphaAnimationSet.setFillAfter(true);
        alphaAnimationSet.setFillEnabled(true);

        return alphaAnimationSet;
    }

    /**
     * Starts the speaking and mic animations on the seat whose uid matches and stops and hides
     * them on the other seat. Both seats light up if both hold that uid. The mic views'
     * backgrounds must be AnimationDrawable, or the casts throw.
     */
    private void setSpeakingSeat(int uid)
    {
        for (int i = 0; i < 2; i++)
        {
            if (seatUids[i] == uid)
            {
                speakViews[i].setVisibility(VISIBLE);
                micAnimViews[i].setVisibility(VISIBLE);
                speakViews[i].start();
                ((AnimationDrawable)micAnimViews[i].getBackground()).start();
            }
            else
            {
                speakViews[i].stop();
                ((AnimationDrawable) micAnimViews[i].getBackground()).stop();
                speakViews[i].setVisibility(GONE);
                micAnimViews[i].setVisibility(GONE);
            }
        }
    }
    /**
     * A null item is ignored. The song-name tip is set when this device holds the mic or the
     * item's start value is 1; otherwise the confirm tip is set. Only the text changes here; the
     * caller controls visibility.
     */
    private void setTip(KMicItem micItem)
    {
        if (micItem == null)
        {
            return;
        }
        if (micItem.isMyMic() || micItem.getStart() == 1)
        {
            showSongTip(true, micItem.getSongName());
        } else {
            String text = ResourceManager.getInstance().getString(R.string.kroom_tip_confirm);
            tipText.setText(text);
        }
    }

    /**
     * Clock read by the lyric drawer and by updateTime. When this device holds the mic, it returns
     * the rtmp player's video byte count for video or the recorder position for audio. In every
     * other case, including a missing player or recorder, it returns currentMillisecond.
     */
    @Override
    public long getMillisecond()
    {
        if (currentMicItem != null && currentMicItem.isMyMic())
        {
            if (currentMicItem.isVideo())
            {
                if (topLayout.rtmpPlayer != null) {
                    return topLayout.rtmpPlayer.getVideoBytes();
                }
            } else
            {
                if (topLayout.audioRecorder != null) {
                    return topLayout.audioRecorder.getRecordPosition();
                }
            }
        }
        
        return currentMillisecond;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Starting a PK needs at least two PK mic items from the native layer; with fewer, a
            // toast is shown and nothing starts.
            case R.id.kroom_pk_start:
                List<KMicItem> pkMicItems = KMicJNI.fetchPkMicItems();
                if (pkMicItems != null && pkMicItems.size() >= 2)
                {
                    KMicJNI.start(0);
                } else {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.pk_mode_not_enough));
                }
                break;
            case R.id.kroom_pk_portrait1:
            case R.id.kroom_pk_portrait2:
                // The tag is the seat's user info set in updateSeats, or null for an empty seat,
                // in which case the click is ignored.
                KRoomUserInfo kRoomUserInfo = (KRoomUserInfo)v.getTag();
                if (kRoomUserInfo != null) {
                    subViewClickListener.onAction(v.getId(), kRoomUserInfo);
                }
                break;
            case R.id.kroom_close:
                if (presenter != null)
                    presenter.showCancelDialog(R.string.sure_stop_show);
                break;
            case R.id.change_key:
                // The top layout is cast to EffectListener, so it must implement that interface.
                if (presenter != null)
                    presenter.showEffectDialog((EffectListener) topLayout);
                break;
            case R.id.change_cam:
                if (topLayout.cameraView != null)
                    topLayout.cameraView.switchCamera();
                break;
            case R.id.face_effect:
                // Switches the room fragment to filter 2, only when the handler currently has a
                // fragment.
                KRoomFragment fragment = KRoomHandler.getInstance().getRoomFragment();
                if (fragment != null) {
                    fragment.switchFilter(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every child by id and wires the click listeners; the other methods depend on these
     * fields. It then hides the singing controls and ends with setPkMode(false), so a newly
     * inflated layout starts in plain mode with the PK views hidden.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        pkView = findViewById(R.id.kroom_pk_view);
        pkView.setListener(this);

        portraitViews[0] = findViewById(R.id.kroom_pk_portrait1);
        portraitViews[1] = findViewById(R.id.kroom_pk_portrait2);
        nameViews[0] = findViewById(R.id.kroom_pk_name1);
        nameViews[1] = findViewById(R.id.kroom_pk_name2);
        ticketViews[0] = findViewById(R.id.kroom_pk_num1);
        ticketViews[1] = findViewById(R.id.kroom_pk_num2);

        fireView = findViewById(R.id.kroom_pk_fire);
        startView = findViewById(R.id.kroom_pk_start);
        pkIconView = findViewById(R.id.kroom_pk_pkic);
        songNameText = findViewById(R.id.kroom_song_name);
        lyricView = findViewById(R.id.kroom_lrc);
        clockText = findViewById(R.id.kroom_clock);
        timeText = findViewById(R.id.kroom_time);
        lyricLayout = findViewById(R.id.kroom_lrc_rl);
        tipText = findViewById(R.id.kroom_tip);
        plusTicketLayouts[0] = findViewById(R.id.rl_plusTicket1);
        plusTicketLayouts[1] = findViewById(R.id.rl_plusTicket2);

        startView.setOnClickListener(this);
        speakViews[0] = findViewById(R.id.kroom_pk_s1);
        speakViews[1] = findViewById(R.id.kroom_pk_s2);
        micAnimViews[0] = findViewById(R.id.kroom_pk_m1);
        micAnimViews[1] = findViewById(R.id.kroom_pk_m2);

        // Each seat gets a thin white ring on its portrait and a speak image 55.3 dp square.
        for (int i = 0; i < 2; i++)
        {
            portraitViews[i].setRing(0.67f, getResources().getColor(R.color.pure_white));
            portraitViews[i].setOnClickListener(this);
            speakViews[i].setInfo(42);
            speakViews[i].setImage(R.drawable.pk_speak, ScreenUtils.dipToPx(55.3f), ScreenUtils.dipToPx(55.3f));
        }
        ((AnimationDrawable)fireView.getBackground()).start();

        timeText.setStrokeColor(getResources().getColor(R.color.black33));
        timeText.setStrokeWidth(ScreenUtils.dipToPx(1.8f));
        clockText.setStrokeColor(getResources().getColor(R.color.black33));
        clockText.setStrokeWidth(ScreenUtils.dipToPx(1.8f));
        tipText.setStrokeColor(getResources().getColor(R.color.black33));
        tipText.setStrokeWidth(ScreenUtils.dipToPx(1.8f));

        closeView = findViewById(R.id.kroom_close);
        closeView.setOnClickListener(this);

        changeKeyView = findViewById(R.id.change_key);
        changeKeyView.setOnClickListener(this);

        changeCamView = findViewById(R.id.change_cam);
        changeCamView.setOnClickListener(this);

        faceEffectButton = findViewById(R.id.face_effect);
        faceEffectButton.setOnClickListener(this);

        songNameText.setStrokeColor(getResources().getColor(R.color.black33));
        songNameText.setStrokeWidth(ScreenUtils.dipToPx(1.8f));
        songNameText.setVisibility(GONE);

        lyricLayout.setVisibility(GONE);
        closeView.setVisibility(GONE);
        changeCamView.setVisibility(GONE);
        changeKeyView.setVisibility(GONE);
        timeText.setVisibility(GONE);
        lyricView.setVisibility(GONE);
        clockText.setVisibility(GONE);
        tipText.setVisibility(GONE);

        // The drawer uses this view as its clock, so lyric highlighting follows getMillisecond.
        lyricDrawer = lyricView.getDrawer();
        lyricDrawer.setClock(this);
        lyricDrawer.setCompactMode(true);

        setPkMode(false);
    }

    public KroomPKLayout(Context context)
    {
        super(context);
    }

    public void setKRoomTopLayout(KRoomTopLayout topLayout)
    {
        this.topLayout = topLayout;
    }

    public KroomPKLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPresenter(KRoomDialogManager presenter)
    {
        this.presenter = presenter;
    }

    public void setSubViewOnClickListener(CardMuteListener listener)
    {
        subViewClickListener = listener;
    }

    /**
     * Works like showRedPlus, but on the blue seat's plus layout with blue digits.
     */
    private void showBluePlus(int plus)
    {
        final View blueNumberLayout = createBlueTicketView(plus);
        plusTicketLayouts[1].addView(blueNumberLayout);
        final Animation showAnim = getPlusAnimation();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)blueNumberLayout.getLayoutParams();
        lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        blueNumberLayout.startAnimation(showAnim);
        plusTicketLayouts[1].postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                blueNumberLayout.clearAnimation();
                plusTicketLayouts[1].removeView(blueNumberLayout);
            }
        }, 2000);
    }

    /**
     * Adds a plus-number row to the red seat's layout, pins it to the bottom, animates it upward,
     * and removes it 2000 ms later, after the one-second animation has ended. The layout params
     * are read after addView, so they are the RelativeLayout params the parent created, and the
     * bottom rule is added to them in place. Rows overlap when new tickets arrive within two
     * seconds.
     */
    private void showRedPlus(int plus)
    {
        final View redNumberLayout = createRedTicketView(plus);
        plusTicketLayouts[0].addView(redNumberLayout);
        final Animation showAnim = getPlusAnimation();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)redNumberLayout.getLayoutParams();
        lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        redNumberLayout.startAnimation(showAnim);
        plusTicketLayouts[0].postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                redNumberLayout.clearAnimation();
                plusTicketLayouts[0].removeView(redNumberLayout);
            }
        }, 2000);
    }

    private View createBlueTicketView(int ticket)
    {
        LinearLayout ticketLayout = new LinearLayout(getContext());
        ticketLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.blue_plus);
        ticketLayout.addView(imageView);
        char[] chars = new String(ticket + "").toCharArray();
        ImageView chImg;
        for (int i = 0; i < chars.length; i++)
        {
            for (int j = 0; j < blueNumberRes.length; j++)
            {
                if(j == Integer.parseInt(chars[i] + ""))
                {
                    chImg = new ImageView(getContext());
                    chImg.setImageResource(blueNumberRes[j]);
                    ticketLayout.addView(chImg);
                }
            }
        }
        return ticketLayout;
    }

    /**
     * Stops the lyric thread and drops the presenter, so clicks on close and change key do nothing
     * after this.
     */
    public void release()
    {
        stopLyricThread();
        presenter = null;
    }

    /**
     * Sets the fire marker's start margin, or left margin before API 17, to position minus 7.3 dp.
     * The PK view calls this through onWidthChanged when its width changes.
     */
    public void setFirePosition(int position)
    {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fireView.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            lp.setMarginStart(position - ScreenUtils.dipToPx(7.30f));
            lp.setMarginEnd(0);
        }
        else
        {
            lp.leftMargin = position - ScreenUtils.dipToPx(7.30f);
            lp.rightMargin = 0;
        }
        fireView.requestLayout();
    }

    /**
     * In PK mode the lyric strip sits 97.67 dp above the PK view with a background and padding,
     * and the start button is disabled before the seats are reset. Outside PK mode the strip is
     * pinned to the bottom on a transparent background. Both branches hide the speaking
     * indicators, the PK icon and the lyric strip. The PK view becomes INVISIBLE rather than GONE,
     * so it keeps its space in the layout.
     */
    public void setPkMode(boolean isPkMode)
    {
        this.isPkMode = isPkMode;
        if (isPkMode)
        {
            RelativeLayout.LayoutParams lp = (LayoutParams)lyricLayout.getLayoutParams();
            lp.bottomMargin = ScreenUtils.dipToPx(97.67f);
            lp.addRule(ABOVE, R.id.kroom_pk_view);
            lyricLayout.setBackgroundResource(R.drawable.shape_bg_audience4);
            lyricLayout.setPadding(ScreenUtils.dipToPx(11.3f), ScreenUtils.dipToPx(5.67f), ScreenUtils.dipToPx(11.3f), ScreenUtils.dipToPx(5.67f));
            startView.setEnabled(false);
            // updateSeats(0, null) fills both seats with placeholders, re-enables the start button
            // only for an admin or owner, and through updateTickets with an empty list sets
            // lastRedTicket and lastBlueTicket to 0.
            updateSeats(0, null);
        } else {
            RelativeLayout.LayoutParams lp = (LayoutParams)lyricLayout.getLayoutParams();
            lp.bottomMargin = ScreenUtils.dipToPx(0);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            lp.addRule(ABOVE);
            lyricLayout.setBackgroundResource(R.drawable.transparent);
            lyricLayout.setPadding(0, 0, 0, ScreenUtils.dipToPx(9.3f));
        }

        for (int i = 0; i < 2; i++)
        {
            speakViews[i].setVisibility(GONE);
            micAnimViews[i].setVisibility(GONE);
            portraitViews[i].setVisibility(isPkMode ? VISIBLE : GONE);
            nameViews[i].setVisibility(isPkMode ? VISIBLE : GONE);
            ticketViews[i].setVisibility(isPkMode ? VISIBLE : GONE);
        }
        fireView.setVisibility(isPkMode ? VISIBLE : GONE);

        startView.setVisibility(isPkMode ? VISIBLE : GONE);
        pkIconView.setVisibility(GONE);
        pkIconView.setBackground(null);

        pkView.setVisibility(isPkMode ? VISIBLE : INVISIBLE);

        lyricLayout.setVisibility(GONE);
    }

    /**
     * A zero position is ignored. Off the main thread, the value is stored and millisecondUpdater
     * is posted, which calls back here on the main thread with getMillisecond. On the main thread
     * the remaining time, total minus ms, goes to showTime: in hours form above one hour, in
     * minutes form while positive, otherwise 00:00. For total 240000 and ms 60000, 180 seconds go
     * to splitMinutes.
     */
    public void updateTime(int ms)
    {
        if (ms == 0)
            return;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            currentMillisecond = ms;
            post(millisecondUpdater);
            return;
        }

        // When another user sings video, the total is recomputed on each tick from the item's time
        // in seconds.
        if (currentMicItem != null && !currentMicItem.isMyMic() && currentMicItem.isVideo())
            totalMillisecond = currentMicItem.getTime() * 1000;

        String [] times = null;
        if (totalMillisecond - ms > 3600000)
        {
            times = TimeFormatter.splitHours((totalMillisecond - ms) / 1000);
            showTime(times[0] + ":" + times[1] + ":" + times[2]);
        } else
        if ((totalMillisecond - ms) > 0)
        {
            times = TimeFormatter.splitMinutes((totalMillisecond - ms) / 1000);
            showTime(times[0] + ":" + times[1]);
        } else{
            showTime("00:00");
        }
        // The singer also gets a countdown in clockText, from getDuration minus getMillisecond and
        // clamped at 0, and the lyrics are redrawn.
        if (currentMicItem != null && currentMicItem.isMyMic())
        {
            long msR = getDuration() - getMillisecond();
            if (msR < 0)
                msR = 0;
            if (msR > 3600000)
            {
                times = TimeFormatter.splitHours(msR / 1000);
                clockText.setText(times[0] + ":" + times[1] + ":" + times[2]);
            }
            else if (msR > 0) {
                times = TimeFormatter.splitMinutes(msR / 1000);
                clockText.setText(times[0] + ":" + times[1]);
            }
            else {
                clockText.setText("00:00");
            }
            lyricView.invalidate();
        }
    }

    /**
     * Runs only in PK mode, and only once until updateSeats with start 0 clears isPkStarted. The
     * start button is replaced by the PK icon, and stopping before starting makes the frame
     * animation begin again from its first frame.
     */
    public void startPkAnimation()
    {
        if (!isPkStarted && isPkMode)
        {
            isPkStarted = true;
            startView.setVisibility(GONE);
            pkIconView.setVisibility(VISIBLE);
            pkIconView.setBackgroundResource(R.drawable.anim_pk);
            ((AnimationDrawable)pkIconView.getBackground()).stop();
            ((AnimationDrawable)pkIconView.getBackground()).start();
        }
    }

    public void showTip()
    {
        tipText.setVisibility(VISIBLE);
        tipText.setText(ResourceManager.getInstance().getString(R.string.kroom_tip_confirm2));
    }

    public void hideTip()
    {
        tipText.setVisibility(GONE);
    }

    /**
     * Clears the loop flag and interrupts the thread without waiting for it to finish.
     */
    public void stopLyricThread()
    {
        isLyricRunning = false;
        if (liveLyricThread != null)
            liveLyricThread.interrupt();
    }

    /**
     * Any previous thread is stopped first. The new thread sets the flag itself once it runs, then
     * posts millisecondUpdater every 50 ms, about 20 times a second, until the flag is cleared or
     * the thread is interrupted.
     */
    public void startLyricThread()
    {
        stopLyricThread();
        liveLyricThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                isLyricRunning = true;
                while (isLyricRunning && !Thread.currentThread().isInterrupted())
                {
                    Log.i("javathread", "liveLyricThread " + (currentMicItem == null ? 0 : currentMicItem.getId()));
                    try
                    {
                        post(millisecondUpdater);
                        Thread.sleep(50);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // Clears the flag only while this is still the current lyric thread, and
                        // restores the interrupt status, so the loop condition ends.
                        if (liveLyricThread == Thread.currentThread())
                            isLyricRunning = false;
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        liveLyricThread.setName("liveLyricThread");
        liveLyricThread.start();
    }

    /**
     * A null list counts as empty. start 0 resets the round: the start button is shown, the PK
     * icon is cleared, and the button is enabled only for an admin or owner. start 1 starts the PK
     * animation, and other values only refresh the seats. Seats past the end of the list get the
     * red or blue placeholder name, ticket 0 and no tag. If user info for a listed seat is
     * missing, the method returns at once, and the later seat and the ticket totals stay as they
     * were.
     */
    public void updateSeats(int start, List<KMicItem> pkMicItems)
    {
        if (pkMicItems == null)
            pkMicItems = new ArrayList<>();

        if (start == 0)
        {
            isPkStarted = false;
            startView.setVisibility(VISIBLE);
            pkIconView.setVisibility(GONE);
            pkIconView.setBackground(null);
            // The role is read without a null check, so the native layer must return user info for
            // this user's own uid.
            KRoomUserInfo me = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
            if (me.getRole() == KRoomUserInfo.ROLE_ADMIN || me.getRole() == KRoomUserInfo.ROLE_OWNER)
            {
                startView.setEnabled(true);
            } else {
                startView.setEnabled(false);
            }
            // Passing -1 stops and hides the indicators on both seats, as long as neither seat
            // holds uid -1.
            setSpeakingSeat(-1);
        } else
            if (start == 1) {
                startPkAnimation();
            }

        for (int i = 0; i < 2; i++)
        {
            if (i < pkMicItems.size())
            {
                KMicItem kMicItem = pkMicItems.get(i);
                seatUids[i] = kMicItem.getUid();
                KRoomUserInfo info = KRoomJNI.fetchKRoomUserInfo(kMicItem.getUid());
                if (info == null)
                    return;

                nameViews[i].setText(info.getName());
                ImageLoader.getInstance().displayImage(info.getSmallHeadImg(), portraitViews[i]);
                ticketViews[i].setText(kMicItem.getPropers().getTicket() + "");
                portraitViews[i].setTag(info);
            } else {
                seatUids[i] = 0;
                nameViews[i].setText(ResourceManager.getInstance().getString(i == 0 ? R.string.pk_red : R.string.pk_blue));
                portraitViews[i].setImageBitmap(null);
                ticketViews[i].setText("0");
                portraitViews[i].setTag(null);
            }
        }
        updateTickets(pkMicItems);
    }

    /**
     * Each item's ticket is written into its seat's text, and items 0 and 1 give the red and blue
     * totals. The list may hold at most two items, because ticketViews has only two entries.
     */
    public void updateTickets(List<KMicItem> pkMicItems)
    {
        if (pkMicItems != null)
        {
            int red = 0;
            int blue = 0;
            for (int i = 0; i < pkMicItems.size(); i++)
            {
                ticketViews[i].setText(pkMicItems.get(i).getPropers().getTicket() + "");
                if (i == 0)
                    red = pkMicItems.get(0).getPropers().getTicket();
                else if (i == 1)
                    blue = pkMicItems.get(1).getPropers().getTicket();
            }

            // Gains since the previous call: if the last red total was 5 and the new one is 8,
            // plusRed is 3 and a +3 animation follows. The new totals are stored for the next
            // call.
            int plusRed = red - lastRedTicket;
            int plusBlue = blue - lastBlueTicket;
            lastRedTicket = red;
            lastBlueTicket = blue;

            // Once either score is positive, the narrower of the two rendered ticket strings plus
            // 7.3 dp and 6.67 dp becomes the PK view's minimum width.
            float redWidth = ticketViews[0].getPaint().measureText(ticketViews[0].getText().toString());
            float blueWidth = ticketViews[1].getPaint().measureText(ticketViews[1].getText().toString());

            int widthLeft = 0;
            if (red > 0 || blue > 0)
            {
                if (redWidth < blueWidth)
                    pkView.setMinWidth((int) (redWidth + ScreenUtils.dipToPx(7.3f) + ScreenUtils.dipToPx(6.67f)));
                else
                    pkView.setMinWidth((int) (blueWidth + ScreenUtils.dipToPx(7.3f) + ScreenUtils.dipToPx(6.67f)));
                // updateScores returns the width left. When it is positive, the fire moves from
                // its current x to that width minus 7.3 dp, the same offset setFirePosition uses.
                widthLeft = pkView.updateScores(red, blue, true);
            } else {
                widthLeft = pkView.updateScores(red, blue, false);
            }
            if (widthLeft > 0)
            {
                animateFire((int)fireView.getX(), widthLeft - ScreenUtils.dipToPx(7.3f));
            }

            // A call shows at most one plus animation, and red wins when both seats gained.
            if (plusRed > 0)
            {
                showRedPlus(plusRed);
            } else if (plusBlue > 0) {
                showBluePlus(plusBlue);
            }
        }
    }

    /**
     * Moves the fire's start margin linearly from startValue to endValue over one second and
     * stores each value in fireMargin. When an animator already exists, it is cancelled and the
     * new run starts at fireMargin instead of startValue. The field is not cleared when an
     * animation ends, so after the first call every later call starts from the last applied
     * margin.
     */
    public void animateFire(int startValue, int endValue)
    {
        if (fireAnimator != null)
        {
            // continue from where the running animation currently is
            startValue = fireMargin;
            fireAnimator.cancel();
            fireAnimator = null;
        }
        fireAnimator = ValueAnimator.ofInt(startValue, endValue);
        fireAnimator.setDuration(1000);// 总时长1000ms
        fireAnimator.setInterpolator(new LinearInterpolator());
        fireAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fireMargin = (int)animation.getAnimatedValue();
                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)fireView.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    lp.setMarginStart(fireMargin);
                    lp.setMarginEnd(0);
                }
                else
                {
                    lp.leftMargin = fireMargin;
                    lp.rightMargin = 0;
                }
                fireView.requestLayout();
                animation.clone();
            }
        });
        fireAnimator.start();
    }

    public boolean isPkStarted()
    {
        return isPkStarted;
    }

    @Override
    public void onWidthChanged(int widthLeft)
    {
        setFirePosition(widthLeft);
    }

    /**
     * With show false nothing changes; otherwise the song name is formatted into the in-song
     * string using the US locale.
     */
    public void showSongTip(boolean show, String songName)
    {
        if (show) {
            tipText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.kroom_in_song), songName));
        }
    }

    /**
     * Stores the item and first hides every singing control, so a null item leaves them all
     * hidden. In PK mode the matching seat's speaking indicator starts. The singer gets the lyric
     * strip, clock, close and key buttons, plus the camera and face-effect buttons for video, and
     * setupChorus loads the lyrics. Other users see the song name in PK mode, or the tip and time
     * text otherwise. For audio-only items a PhotoSampler task for the singer's uid goes to the
     * long-task pool. The tip and total time are set last.
     */
    public void bindMicItem(KMicItem item, Song song)
    {
        currentMicItem = item;
        lyricView.setVisibility(GONE);
        clockText.setVisibility(GONE);
        closeView.setVisibility(GONE);
        changeCamView.setVisibility(GONE);
        changeKeyView.setVisibility(GONE);
        lyricLayout.setVisibility(GONE);
        tipText.setVisibility(GONE);
        timeText.setVisibility(GONE);
        songNameText.setVisibility(GONE);
        faceEffectButton.setVisibility(GONE);
        if (item == null)
            return;
        if (isPkMode)
            setSpeakingSeat(currentMicItem.getUid());
        if (item.isMyMic())
        {
            lyricLayout.setVisibility(VISIBLE);
            clockText.setVisibility(VISIBLE);
            closeView.setVisibility(VISIBLE);
            changeKeyView.setVisibility(VISIBLE);
            if (item.isVideo())
            {
                changeCamView.setVisibility(VISIBLE);
                faceEffectButton.setVisibility(VISIBLE);
            }
            lyricView.setVisibility(VISIBLE);
            timeText.setVisibility(GONE);
            tipText.setVisibility(GONE);
            lyricDrawer.setLyricMode(true);

            setupChorus(item.getSong(), song);

            if (isPkMode) {
                songNameText.setVisibility(VISIBLE);
                songNameText.setText(item.getSongName());
            }
        } else {
            if (isPkMode) {
                songNameText.setVisibility(VISIBLE);
                songNameText.setText(item.getSongName());
            } else {
                lyricLayout.setVisibility(VISIBLE);
                tipText.setVisibility(VISIBLE);
                timeText.setVisibility(VISIBLE);
            }
            lyricView.setVisibility(GONE);
            if (!item.isVideo()) {
                ThreadPoolManager.getInstance().executeLong(new PhotoSampler(item.getUid()));
            }
            lyricDrawer.setLyricMode(false);
        }
        setTip(item);

        updateTotalTime(item);
    }

    /**
     * In PK mode the time replaces the name of the seat the current singer holds, but only while
     * another user sings and the PK has started; in any other PK case nothing is shown. Outside PK
     * mode the text goes to timeText.
     */
    private void showTime(String text)
    {
        if (isPkMode)
        {
            if (currentMicItem != null && !currentMicItem.isMyMic() && isPkStarted)
            {
                for (int i = 0; i < 2; i++)
                {
                    if (seatUids[i] == currentMicItem.getUid())
                    {
                        nameViews[i].setText(text);
                        return;
                    }
                }
            }
        } else
            timeText.setText(text);
    }

    /**
     * Shows the full song length, taking the item's time as seconds, before playback updates
     * arrive, in hours form above one hour.
     */
    private void updateTotalTime(KMicItem item)
    {
        totalMillisecond = item.getTimeLong() * 1000;
        String[] times;
        if (totalMillisecond > 3600000)
        {
            times = TimeFormatter.splitHours(totalMillisecond / 1000);
            showTime(times[0] + ":" + times[1] + ":" + times[2]);
        } else
        {
            times = TimeFormatter.splitMinutes(totalMillisecond / 1000);
            showTime(times[0] + ":" + times[1]);
        }
    }

    private void setupChorus(int level, Song song)
    {
        if (song == null)
            return;

        boolean hasChorus = false;
        if (song.mChorusId != 0)
            hasChorus = true;

        lyricDrawer.loadLyricsById(level, hasChorus, LyricView2.LARGE_TEXT_SIZE, song.area);
        lyricDrawer.updateCurrentLine(0);

        lyricDrawer.setBaseY(ScreenUtils.dipToPx(getContext(), 20));
        lyricDrawer.setFontSizeMedium();

        if (currentMicItem.isMyMic() && hasChorus)
            lyricDrawer.saveLyrics();

        lyricView.invalidate();
    }
}
