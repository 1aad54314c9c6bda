/*
 * Shows the lyrics passed in the launching intent in a sliding lyric view so the user can mark a
 * span to record, then hands that span back over the event bus. While the screen lives it
 * subscribes to events -45 and -46. Their payloads keep the chosen line indexes, the start and end
 * times and an over-length flag in fields. Tapping the record button posts those values as event
 * -44 and closes the screen, unless the flag blocks it with a toast.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.SlideLyricView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SelectLyricActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber{

	private TextView recordButton;
	private RelativeLayout rootLayout;
	private Bitmap background;
	private boolean overSixtySeconds;
	private long startTime;
	private long endTime;
	private ArrayList<LyricObject> lyrics;
	private SlideLyricView lyricView;
	private int lyricStart;
	private int lyricEnd;
	
	private void readExtras(){
		Intent intent = getIntent();
		Song song = (Song)intent.getSerializableExtra("extra_song");
		// Read before initView runs, because initLyricView hands this list straight to the lyric
		// view.
		lyrics = (ArrayList<LyricObject>)intent.getSerializableExtra("extra_lyric");
	}
	private void initBackground() {
		rootLayout = (RelativeLayout) findViewById(R.id.total_rl);
		background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bg_record, null);
		Drawable backgroundDrawable = new BitmapDrawable(getResources(), background);
		rootLayout.setBackgroundDrawable(backgroundDrawable);
	}
	private void initRecordButton() {
		recordButton = (TextView) this.findViewById(R.id.start_record_tv);
		recordButton.setText(ResourceManager.getInstance().getString(R.string.start_recording));
		recordButton.setOnClickListener(this);
	}
	private void initLyricView() {
		lyricView = (SlideLyricView) this.findViewById(R.id.slide_lyric);
		lyricView.setLyrics(lyrics);
	}
	private void initTitleBar() {
		ToolbarHelper.setTitleWithNavIconAndStyle(getToolbar(), this, ResourceManager.getInstance().getString(R.string.choose_lyric), getResources().getDrawable(R.drawable.selector_back_btn_write), backListener, R.style.WhiteTitleStyle);
		getToolbar().setBackgroundColor(0xffffff);
		this.hideToolbarLine();
	}
	private void initView() {
		initTitleBar();
		
		initBackground();
		
		initLyricView();
		
		initRecordButton();
		
		TextView tip = (TextView) this.findViewById(R.id.tip_tv);
		tip.setText(ResourceManager.getInstance().getString(R.string.select_lyric_tip));
	}
	@Override
	public void onEvent(EventBus.EventMessage msg) {
		switch (msg.code) {
		// Event -46 carries a Boolean in payloadH. A null payload leaves the previous value, so
		// the flag stays false until such a message sets it.
		case -46:
			Object b = msg.payloadH;
			if (b != null) {
				overSixtySeconds = (Boolean) b;
			}
			break;
		case -45: {
			Object iObject = msg.data;;
			if(iObject != null){
				// The event's line numbers are 1-based and are stored 0-based, so data 3 becomes
				// lyricStart 2. A null keeps the previous value.
				lyricStart = (Integer)iObject - 1;
			}
			
			Object kObject = msg.extra;
		    if(kObject != null){
		    	lyricEnd = (Integer)kObject - 1;
		    }
		    // Both times are unboxed from Long without a null check, so every -45 message must
		    // fill payloadH and payloadI.
		    startTime = (Long) msg.payloadH;
		    endTime = (Long) msg.payloadI;
		    break;
		}
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_record_tv:
			if (overSixtySeconds) {
				ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.lyric_cant_over_60_second));
			} else {
				
				// If no -45 message has arrived yet, the posted values are the field defaults of
				// 0.
				EventBus.EventMessage eventMessage = new EventBus.EventMessage(-44);
				eventMessage.payloadH = startTime;
				eventMessage.payloadI = endTime;
				eventMessage.data = lyricStart;
				eventMessage.extra = lyricEnd;
				EventBus.getInstance().post(eventMessage);
				finish();
			}
			
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_lyric);
		// Subscribes only to codes -46 and -45. The unregister in onDestroy takes this activity
		// off the bus again.
		EventBus.getInstance().register(this, new int[]{-46, -45});
		readExtras();
		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

}
