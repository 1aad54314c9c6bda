/*
 * Lets the user shift the recorded voice against the music and set the music and voice volumes,
 * then saves and broadcasts each change. The forward and backward buttons move progress in steps
 * of 10 within 0..2000. After each step the code updates the MoveVoiceProgressView, stores
 * progress minus 1000 as the offset in AppPrefs, refreshes the colored label and posts event -33
 * on EventBus. When a drag ends, the two seek bars post event -31 (music) or -32 (voice) with the
 * volume as progress divided by 1000. Child views are bound only in onFinishInflate, so the layout
 * must be inflated from XML before setOffset is called or any click arrives.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;

public class MvVolumnLayout extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Button forwardButton, backwardButton;
    private MoveVoiceProgressView moveView;
    // 1000 means no offset; the range is 0..2000
    private int progress = 1000;
    private TextView moveTextView;
    private ForegroundColorSpan grayColorSpan;
    private ForegroundColorSpan orangeColorSpan;

    private SeekBar musicVolumnBar;
    private SeekBar humanVolumnBar;

    /**
     * Last offset, in the same units as progress and shown with the ms label. It is negative when
     * progress is below 1000 and is written by saveOffset and setOffset.
     */
    private int offset;

    /**
     * Volumes are fractions where 1.0f maps to seek bar progress 1000. Each one changes only when
     * a drag on its matching bar ends.
     */
    private float musicVolume = 1.0f;
    private float humanVolume = 1.0f;

    public void setOnClick(View.OnClickListener l) {
    }

    public MvVolumnLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds 10 and clamps at 2000; for example, 1995 becomes 2000 rather than 2005.
     */
    private void increaseProgress() {
        if (progress + 10 >= 2000) {
            progress = 2000;
        } else {
            progress += 10;
        }
    }

    /**
     * Subtracts 10 and clamps at 0; for example, 5 becomes 0.
     */
    private void decreaseProgress() {
        if (progress - 10 <= 0) {
            progress = 0;
        } else {
            progress -= 10;
        }
    }

    /**
     * Runs from onFinishInflate. Spans and buttons are bound before the seek bars get their
     * starting positions and listeners.
     */
    private void setupViews() {
        setOrientation(VERTICAL);
        bindViews();
        initSeekBars();
    }

    private void bindViews() {
        grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
        orangeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));
        forwardButton = (Button) findViewById(R.id.mv_volumn_forward_btn);
        backwardButton = (Button) findViewById(R.id.mv_volumn_backward_btn);
        moveView = (MoveVoiceProgressView) findViewById(R.id.mv_volumn_move_view);
        moveTextView = (TextView) findViewById(R.id.mv_volumn_move_tv);
        // This neutral label stays until the first click or setOffset call replaces it through
        // updateMoveText.
        moveTextView.setText(ResourceManager.getInstance().getString(R.string.move_voice));
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
    }

    private void initSeekBars() {
        humanVolumnBar = (SeekBar) findViewById(R.id.mv_volumn_human_volumn_bar);
        musicVolumnBar = (SeekBar) findViewById(R.id.mv_volumn_music_volumn_bar);
        // Scales the float volume by 1000, so the default 1.0f puts each bar at 1000.
        musicVolumnBar.setProgress((int) (musicVolume * 1000.0f));
        humanVolumnBar.setProgress((int) (humanVolume * 1000.0f));
        musicVolumnBar.setOnSeekBarChangeListener(this);
        humanVolumnBar.setOnSeekBarChangeListener(this);
    }

    private void saveOffset() {
        // For example, after three forward clicks from 1000, progress is 1030 and the value stored
        // under record_audio_offset is 30.
        offset = progress - 1000;
        AppPrefs.getInstance().putInt2("record_audio_offset", offset);
        updateMoveText();
    }

    private void updateMoveText() {
        SpannableStringBuilder ss = new SpannableStringBuilder();
        // Below 1000 the amount is 1000 - progress, and above it the amount is progress - 1000.
        // For example, 950 gives the voice_forward text in gray, then 50 in orange, then the ms
        // text in gray.
        if (progress < 1000) {
            ss.append(ResourceManager.getInstance().getString(R.string.voice_forward));
            int tmpLen = ss.length();
            ss.setSpan(grayColorSpan, 0, tmpLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.append(String.valueOf(1000 - progress));
            ss.setSpan(orangeColorSpan, tmpLen, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tmpLen = ss.length();
            ss.append(ResourceManager.getInstance().getString(R.string.ms));
            // A new span with the same color is needed because calling setSpan again with the
            // attached grayColorSpan would move it off the prefix instead of adding a second gray
            // range.
            ss.setSpan(new ForegroundColorSpan(grayColorSpan.getForegroundColor()), tmpLen, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            moveTextView.setText(ss);
        } else if (progress > 1000) {
            ss.append(ResourceManager.getInstance().getString(R.string.voice_backward));
            int tmpLen = ss.length();
            ss.setSpan(grayColorSpan, 0, tmpLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.append(String.valueOf(progress - 1000));
            ss.setSpan(orangeColorSpan, tmpLen, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tmpLen = ss.length();
            ss.append(ResourceManager.getInstance().getString(R.string.ms));
            ss.setSpan(new ForegroundColorSpan(grayColorSpan.getForegroundColor()), tmpLen, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            moveTextView.setText(ss);
        } else {
            // At exactly 1000 there is no shift, so the plain move_voice text is shown without
            // spans.
            moveTextView.setText(ResourceManager.getInstance().getString(R.string.move_voice));
        }
    }

    /**
     * Applies an offset from outside without clamping, saving or posting an event. For example,
     * -200 sets progress and the view's initial position to 800, and later clicks then clamp
     * within 0..2000.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        progress = offset + 1000;
        moveView.setInitProgress(progress);
        updateMoveText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.mv_volumn_backward_btn:
                decreaseProgress();
                moveView.setProgress(progress);
                saveOffset();
                // The payload equals the offset that saveOffset just stored, so event listeners
                // and the stored preference agree.
                EventMessage tmpMessage = new EventMessage(-33);
                tmpMessage.payloadH = progress - 1000;
                EventBus.getInstance().post(tmpMessage);
                break;
            case R.id.mv_volumn_forward_btn:
                increaseProgress();
                moveView.setProgress(progress);
                saveOffset();
                tmpMessage = new EventMessage(-33);
                tmpMessage.payloadH = progress - 1000;
                EventBus.getInstance().post(tmpMessage);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The bars are told apart by identity. For example, releasing the music bar at 750 posts
        // 0.75 as event -31.
        if (seekBar == musicVolumnBar) {
            musicVolume = seekBar.getProgress() / 1000.0f;
            EventMessage tmpMessage = new EventMessage(-31);
            tmpMessage.payloadH = musicVolume;
            EventBus.getInstance().post(tmpMessage);
        } else if (seekBar == humanVolumnBar) {
            // The voice bar works the same way but posts event -32.
            humanVolume = seekBar.getProgress() / 1000.0f;
            EventMessage tmpMessage = new EventMessage(-32);
            tmpMessage.payloadH = humanVolume;
            EventBus.getInstance().post(tmpMessage);
        }
    }

}
