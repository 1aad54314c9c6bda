/*
 * Shows a user's avatar and a running call timer, and a tap asks KRoomDialogManager to kick that
 * user. A Handler bound to the inflating thread's looper ticks once a second, adding to seconds,
 * refreshing the text and rescheduling itself while the view is visible. show() sets the user and
 * start time and starts the ticks, hide() and detaching stop them, and re-attaching restarts them
 * if a user was shown and the view is visible.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.TimeFormatter;

/**
 * 广播电台直播间在麦序上标示正在通话的view
 */
public class RadioCallingView extends LinearLayout implements View.OnClickListener {
    private RoundImageView icon;
    private TextView timeText;
    private Handler timer;
    private KRoomUserInfo userInfo;
    private int seconds;
    public RadioCallingView(Context context) {
        super(context);
    }

    public RadioCallingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        KRoomDialogManager.getInstance().kickUser(userInfo);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (RoundImageView) findViewById(R.id.radio_calling_icon);
        timeText = (TextView) findViewById(R.id.radio_calling_time);
        this.setOnClickListener(this);
        // A Handler created without a Looper uses the current thread's looper, here the one that
        // inflates the view.
        timer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                seconds++;
                updateTimeText();
                // The loop stops rescheduling once the view is not visible, so hiding ends it even
                // without clearing messages.
                if(getVisibility() == View.VISIBLE) {
                    timer.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(timer != null && userInfo != null && getVisibility() == View.VISIBLE) {
            // Pending ticks are cleared before a new one is sent, so two loops never count the
            // same second twice.
            timer.removeCallbacksAndMessages(null);
            timer.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(timer != null) {
            timer.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void updateTimeText() {
        // Above 3600 seconds the display is h:m:s; exactly 3600 still uses the minute form.
        if(seconds > 3600) {
            String[] hours = TimeFormatter.splitHours(seconds);
            timeText.setText(hours[0] + ":" + hours[1] + ":" + hours[2]);
        } else {
            String[] minutes = TimeFormatter.splitMinutes(seconds);
            timeText.setText(minutes[0] + ":" + minutes[1]);
        }
    }

    /**
     * 显示通话中的麦上
     * @param userInfo 上麦用户信息
     * @param seconds 进入时已通话时长
     */
    public void show(KRoomUserInfo userInfo, int seconds) {
        this.seconds = seconds;
        this.userInfo = userInfo;
        ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), icon, HSingApplication.optionsDefault);
        updateTimeText();
        // Clears any pending tick, so calling show again does not start a second loop.
        timer.removeCallbacksAndMessages(null);
        timer.sendEmptyMessageDelayed(0, 1000);
        setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏麦上
     */
    public void hide(){
        setVisibility(View.INVISIBLE);
        timer.removeCallbacksAndMessages(null);
    }
}
