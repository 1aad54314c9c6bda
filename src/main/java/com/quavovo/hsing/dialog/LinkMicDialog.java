/*
 * Shows a bottom-sheet card for a mic-link call with the other user's avatar and name, and drives
 * the call's on-screen state. The first show() starts the call through KRoomJNI and runs a dot
 * animation. setCallState(2) swaps that animation for a call timer that ticks once per second. The
 * hang-up button closes the link, mutes the Agora mic and clears all state. One Handler carries
 * both loops, message 0 for the timer and message 1 for the dots, and each loop reschedules itself
 * only while callState still matches, so changing the state is enough to stop it.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.BaseDialog;
import com.quavovo.hsing.views.RoundImageView;

/**
 * 连麦弹框
 */

public class LinkMicDialog extends BaseDialog implements View.OnClickListener {

    private View rootView;
    private RoundImageView avatar;
    private TextView nameText;
    private ImageView miniButton;
    private ImageView hangupButton;
    private TextView callTimeText;
    private TextView callTimeAniText;
    private Handler handler;

    /**
     * Also gates show(): only state 0 starts a new call, so reopening the dialog after the mini
     * button resumes the same call instead of calling again.
     */
    private int callState = 0; //0未连接，1等待连接，2连接中
    /**
     * Reset only on hang-up or setCallState(0); moving to state 2 keeps counting from the current
     * value.
     */
    private int callSeconds = 0; // 连接直呼计时
    /**
     * Seven frames shown one every 650 ms, so a full dot cycle lasts 4550 ms.
     */
    private String[] dotFrames = {"", ".", "..", "...", "....", ".....", "......"};
    private int dotIndex = 0;

    public LinkMicDialog(Context context) {
        super(context, R.style.dialog);
        rootView = View.inflate(context, R.layout.dialog_link_mic, null);
        avatar = (RoundImageView) rootView.findViewById(R.id.link_mic_icon);
        avatar.setRing(2.0f, context.getResources().getColor(R.color.blue_light));
        nameText = (TextView) rootView.findViewById(R.id.link_mic_name);
        miniButton = (ImageView) rootView.findViewById(R.id.link_mic_mini);
        miniButton.setOnClickListener(this);
        hangupButton = (ImageView) rootView.findViewById(R.id.link_mic_hangup);
        hangupButton.setOnClickListener(this);
        callTimeText = (TextView) rootView.findViewById(R.id.link_mic_calltime);
        callTimeAniText = (TextView) rootView.findViewById(R.id.link_mic_calltime_ani);
        // Built with no Looper argument, so messages run on the looper of the thread that
        // constructs the dialog, and the view updates below rely on that being the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) { //计时器
                    callSeconds++;
                    // The count is bumped before formatting, so the first tick, one second after
                    // connecting, already shows one second of call time.
                    String[] times = TimeFormatter.splitHours(callSeconds);
                    callTimeText.setText(times[0] + ":" + times[1] + ":" + times[2]);
                    if (callState == 2) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                } else if (msg.what == 1) { //等待接听文字动画
                    dotIndex++;
                    // Wraps after index 6 back to the empty frame, so "......" is followed by "".
                    if (dotIndex >= dotFrames.length) {
                        dotIndex = 0;
                    }
                    callTimeAniText.setText(dotFrames[dotIndex]);
                    if (callState == 1) {
                        handler.sendEmptyMessageDelayed(1, 650);
                    }
                }
            }
        };

        ((TextView) rootView.findViewById(R.id.tv_cancel)).setText(ResourceManager.getInstance().getString(R.string.cancel));
        ((TextView) rootView.findViewById(R.id.tv_link_mic_mini)).setText(ResourceManager.getInstance().getString(R.string.link_mic_mini));
    }

    @Override
    public void onClick(View v) {
        // Only hang-up has extra work; the mini button falls through to dismiss(), leaving the
        // call and its Handler loops running while the dialog is hidden.
        switch (v.getId()) {
            case R.id.link_mic_hangup:
                KRoomJNI.closeLive();
                AgoraImpl.getInstance().setMicMuted(true);
                callState = 0;
                callSeconds = 0;
                // Stops the timer and dot loops at once, since the null token matches every
                // pending message.
                handler.removeCallbacksAndMessages(null);
                break;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = this.getWindow();
        dialogWindow.setContentView(rootView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Fixed height; the card is anchored to the bottom and spans the full width.
        lp.height = ScreenUtils.dipToPx(319.3f);
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.6f;
        lp.windowAnimations = R.style.popWindow_animation;// 设置窗口弹出动画
        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void show() {
        super.show();
        // show() runs on every reopen, so this branch is the only place the call is placed.
        if (callState == 0) { // 第一次显示状态
            callTimeText.setText(ResourceManager.getInstance().getString(R.string.wait_for_answer));
            KRoomJNI.callLive();
            callState = 1;
            callTimeAniText.setVisibility(View.VISIBLE);
            // Drops any pending dot message first so that repeated entry cannot start two
            // interleaved animation loops.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 650);
        }
    }

    /**
     * 更新当前的连麦状态
     * @param state
     */
    public void setCallState(int state) {
        callState = state;
        // State 1 only stores the value; the dot animation is started by show(), not here.
        if (callState == 2) { //连接成功
            callTimeAniText.setVisibility(View.GONE);
            // Removing everything cancels the dot loop before the timer's first tick is queued one
            // second later.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, 1000);
        } else if (callState == 0) { // 等待连接时被挂断
            callTimeAniText.setVisibility(View.GONE);
            callSeconds = 0;
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void bindUser(KRoomUserInfo userInfo){
        // A null user leaves the previous avatar and name in place.
        if(userInfo == null){
            return;
        }
        ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), avatar, HSingApplication.optionsDefault);
        nameText.setText(userInfo.getName());
    }

    public int getCallState() {
        return callState;
    }
}
