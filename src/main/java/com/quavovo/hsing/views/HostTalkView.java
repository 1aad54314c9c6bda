/*
 * Lets the host speak on a mic. startTalk shows the view, starts the mic, a one-second countdown
 * and a worker thread, then opens an AudioRecorder that fills audioBuffer. The worker in run pulls
 * fixed-size frames, converts them, adds reverb, Opus-encodes them to the network and posts the
 * peak volume to the handler about every 200 ms. Visibility is the shared on/off switch: the
 * worker loops only while VISIBLE, and stop sets GONE, halts the recorder, stops the mic and calls
 * the dismiss listener. The child views and handler are set in onFinishInflate, so the view must
 * be inflated from XML before startTalk.
 */
package com.quavovo.hsing.views;

import JNI.pack.AudioJNI;
import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;
import JNI.pack.OpusEncoderJNI;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;

import app.audio.RingBuffer;
import app.audio2.AudioRecorder;

import java.util.Locale;

public class HostTalkView extends RelativeLayout
        implements AudioRecorder.SettingsStore, AudioRecorder.RecordListener, Runnable {
    /**
     * Written by the recorder and read by the worker thread in run.
     */
    private RingBuffer audioBuffer = new RingBuffer(20480);

    /**
     * Number of bytes taken from audioBuffer for each encode step.
     */
    private int frameSize = 1764;
    private byte[] pcmFrame; // 从录音缓存读取的数据
    private byte[] processedFrame; // 处理后的缓存
    private int micId;
    private int speakTime; // 发言最长限时
    private int remainingTime;

    private TextView timeText;
    private ImageView speakIcon;
    private PopupWindow.OnDismissListener dismissListener;
    private Handler handler;

    private AudioRecorder recorder;

    /**
     * Turns a running byte count (despite the parameter name) into an encoder timestamp by
     * dividing by 176 and truncating, e.g. 1764 gives 10 and 3528 gives 20.
     */
    public long toTimestamp(int milliseconds) {
        double timestamp = 1.0 * milliseconds;
        return (long) (timestamp / 176);
    }

    public HostTalkView(final Context context) {
        super(context);
        pcmFrame = new byte[frameSize];
        // Twice the input size, to hold the converted frame.
        processedFrame = new byte[frameSize * 2];
    }

    public HostTalkView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        pcmFrame = new byte[frameSize];
        processedFrame = new byte[frameSize * 2];
    }

    /**
     * Only halts recording; unlike stop, it leaves visibility, the mic, the timer and the dismiss
     * listener untouched.
     */
    public void release() {
        if (recorder != null) {
            recorder.halt();
            recorder = null;
        }
    }

    /**
     * 参照麦克风音量计算麦克风图标png显示振幅大小
     */
    private void setVolume(int value) {
        if (getVisibility() == VISIBLE) {
            // The peak sample is scaled against the 16-bit maximum, e.g. 20000 gives about 0.61,
            // which selects speak_3.
            float volume = value * 1.0f / 32767;
            if (volume > 0.8f) {
                speakIcon.setBackgroundResource(R.drawable.speak_4);
            } else if (volume > 0.6f) {
                speakIcon.setBackgroundResource(R.drawable.speak_3);
            } else if (volume > 0.4f) {
                speakIcon.setBackgroundResource(R.drawable.speak_2);
            } else if (volume > 0.2f) {
                speakIcon.setBackgroundResource(R.drawable.speak_1);
            } else {
                speakIcon.setBackgroundResource(R.drawable.speak_0);
            }
        }
    }

    @Override
    public Object get(String key) {
        return null;
    }

    @Override
    public void onEnd() { // 录音出错时回调
        // The callback may arrive off the UI thread, so the toast and stop are posted to it.
        post(new Runnable() {
            public void run() {
                ToastUtils.showText(getContext(),
                        ResourceManager.getInstance().getString(R.string.record_error_kroom));
                stop();
            }
        });
    }

    @Override
    public void put(String key, Object value) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        speakIcon = (ImageView) findViewById(R.id.kroom_host_talk_iv);
        timeText = (TextView) findViewById(R.id.kroom_host_talk_time);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 0:
                        // Message 0 is the per-second countdown tick. It reschedules itself only
                        // while the view is visible, and dropping below zero ends the talk.
                        remainingTime--;
                        if (remainingTime < 0) {
                            stop();
                        } else if (getVisibility() == VISIBLE) {
                            // Seconds are shown only during the last minute; until then the text
                            // set by startTalk stays.
                            if (remainingTime <= 60) {
                                String time = String.format(Locale.US,
                                        ResourceManager.getInstance().getString(R.string.left_time),
                                        remainingTime);
                                timeText.setText(time);
                            }
                            handler.sendEmptyMessageDelayed(0, 1000);
                        }
                        break;
                    case 1:
                        // Message 1 carries the peak volume that run boxed as a Short.
                        setVolume((Short) msg.obj);
                        break;
                }
            }
        };
    }

    public void run() {
        // Uses the room's bit rate when it is above 10 * 1024, otherwise 96 * 1024.
        long handle = OpusEncoderJNI.create(
                48000, 2, KRoomJNI.getBitRate() > 10 * 1024 ? KRoomJNI.getBitRate() : 96 * 1024); // 立体声
        long time = System.currentTimeMillis();
        AudioJNI.startReverb(0, 0.5f, frameSize, 44100);
        short maxVolume = 0;
        int totalReadSize = 0; // 累计读取数据长度，用于计算时间戳
        while (getVisibility() == VISIBLE) {
            // About every 200 ms the peak so far is sent to the UI thread, and tracking restarts
            // from 0.
            if (System.currentTimeMillis() - time > 200) {
                Message.obtain(handler, 1, maxVolume).sendToTarget();
                time = System.currentTimeMillis();
                maxVolume = 0;
            }
            int availableBytes = audioBuffer.availableBytes();
            if (availableBytes >= frameSize) {
                // The count is raised before reading, so the first frame's timestamp is already
                // toTimestamp(1764) = 10.
                totalReadSize += frameSize;
                audioBuffer.readInto(pcmFrame);
                AudioJNI.convertToStereo(pcmFrame, processedFrame);
                AudioJNI.applyReverb(processedFrame);
                long timestamp = toTimestamp(totalReadSize);
                OpusEncoderJNI.encodeToNetwork(micId, 0, handle, processedFrame, (int) timestamp);
                // The raw frame is scanned as 16-bit little-endian samples, low byte first, giving
                // frameSize / 2 = 882 samples.
                int valueCount = frameSize / 2;
                short volume;
                for (int i = 0; i < valueCount; i++) {
                    volume = (short) (((pcmFrame[2 * i] & 0xFF) |
                            ((pcmFrame[2 * i + 1] & 0xFF) << 8)));
                    volume = (short) Math.abs(volume);
                    if (volume > maxVolume) {
                        maxVolume = volume;
                    }
                }
            } else {
                try {
                    // Waits briefly while less than a full frame is buffered, instead of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached once visibility leaves VISIBLE; the worker thread releases the encoder handle it
        // created itself.
        AudioJNI.stopReverb();
        OpusEncoderJNI.destroy(handle);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setSpeakTime(int speakTime) {
        this.speakTime = speakTime;
        remainingTime = this.speakTime;
    }

    public void startTalk(int micId) {
        // A call while the view is already visible does nothing, so show cannot start a second
        // worker thread.
        if (getVisibility() != VISIBLE) {
            this.micId = micId;
            setVisibility(VISIBLE);
            KMicJNI.start(this.micId);
            timeText.setText(ResourceManager.getInstance().getString(R.string.in_talk));
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, 1000);
            new Thread(this).start();
            // Drops audio left over from an earlier talk so the new one does not begin with stale
            // samples.
            audioBuffer.skip(audioBuffer.availableBytes()); // 清空录音缓存
            recorder = new AudioRecorder(this);

            int openResult = recorder.open(audioBuffer, this);
            // A non-positive result counts as failure: an analytics event is sent and the recorder
            // is halted and dropped.
            if (openResult <= 0) {
                Analytics.reportTypedEvent("record_audio_error", "xx");
                recorder.halt();
                recorder = null;
                return;
            } else {
                recorder.start();
            }
        }
    }

    /**
     * Talks again on the mic it last talked on; nothing while a talk runs.
     */
    public void show() {
        startTalk(micId);
    }

    public void stop() {
        // The guard makes repeated calls from the timer, the error callback or callers take effect
        // once.
        if (getVisibility() != GONE) {
            setVisibility(GONE);
            KMicJNI.stop(micId);
            handler.removeCallbacksAndMessages(null);
            if (recorder != null) {
                recorder.halt();
                recorder = null;
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            // Restores the full speak time so the next startTalk counts down from the start.
            remainingTime = speakTime;
            speakIcon.setBackgroundResource(R.drawable.speak_0);
        }
    }
}
