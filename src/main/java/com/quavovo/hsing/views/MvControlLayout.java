/*
 * A control bar for video playback with a play toggle, elapsed and total time labels, and a seek
 * bar. User actions are posted to the app's EventBus rather than handled here. A play click posts
 * message -35 carrying the requested play state, and releasing the seek bar posts -34 carrying its
 * progress. The userSeeking flag blocks external progress updates while the user drags.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.ResourceManager;

public class MvControlLayout extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

	private ImageView playButton;
	private TextView inTimeText;
	private TextView allTimeText;
	private SeekBar progressBar;
	private boolean userSeeking = false;
	public MvControlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	private void initViews() { 

		playButton = (ImageView) findViewById(R.id.mv_control_play_iv);	
		inTimeText = (TextView) findViewById(R.id.mv_control_recorded_intime);
		inTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		allTimeText = (TextView) findViewById(R.id.mv_control_recorded_alltime);
		allTimeText.setText(ResourceManager.getInstance().getString(R.string.re_start_time));
		progressBar = (SeekBar) findViewById(R.id.mv_control_progtessBar);
		
		playButton.setOnClickListener(this);
		progressBar.setOnSeekBarChangeListener(this);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mv_control_play_iv:
			EventBus.EventMessage msg = new EventBus.EventMessage(-35);
			// The payload is the opposite of the button's current selected state. The button
			// itself changes only when setPlayState is called.
			msg.payloadH = !playButton.isSelected();
			EventBus.getInstance().post(msg);
			break;


		default:
			break;
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// This stays true from the first user-driven change until the touch ends in
			// onStopTrackingTouch.
			userSeeking = true;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		userSeeking = false;
		if (seekBar != null) {
			EventBus.EventMessage msg = new EventBus.EventMessage(-34);
			msg.payloadH = seekBar.getProgress();
			EventBus.getInstance().post(msg);
		}
	}
	public void setAllTime(String time) {
		if (allTimeText != null) {
			allTimeText.setText(time);
		}
	}

	public void setInTime(String time) {
		if (inTimeText != null) {
			inTimeText.setText(time);
		}
	}

	public void setMaxProgress(int max) {
		if (progressBar != null) {
			progressBar.setMax(max);
		}
	}

	/**
	 * The selected state marks playing. playButton is null until onFinishInflate has run.
	 */
	public void setPlayState(boolean isPlay) {
		if (isPlay) {
			//播放
			playButton.setSelected(true);
			
		} else {
			playButton.setSelected(false);
		}
	}

	public void setSeekLinstener(SeekBar.OnSeekBarChangeListener listener) {
		// Passing a listener here replaces this layout as the seek bar's listener, so the -34
		// event and the userSeeking guard stop working.
		progressBar.setOnSeekBarChangeListener(listener);
	}

	public void setSeekProgress(int progress) {
		// While the user drags, updates from playback are ignored, so the thumb does not jump back
		// under the finger.
		if (userSeeking) {
			return;
		}
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}
	public void setOnClick(View.OnClickListener listener) {
		
	}
	
}
