/*
 * Shows a treasure icon with a stroked countdown label pinned to its bottom edge, and runs that
 * countdown on the UI thread. updateTreasure stores the coin count and remaining seconds and
 * mirrors them into KRoomHandler. It then shows "m:ss" and queues a one-second message, shows the
 * get_treasure string once seconds reach zero, or dims the icon when there are no coins. The
 * Handler built in initViews answers each message by calling updateTreasure with one second less,
 * so the countdown drives itself. stopCountdown and release end that loop by dropping the handler.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;

public class TreasureLayout extends RelativeLayout {

	private ImageView treasureIcon;
	private StrokeTextView countdownText;
	private int coins;
	private int seconds;
	private Context context;
    private Handler countdownHandler;

	public TreasureLayout(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	/**
	 * Returns a new two-element array: coins at index 0, remaining seconds at index 1.
	 */
	public int[] getTreasureInfo() {
		return new int[] { this.coins, this.seconds };
	}

	/**
	 * Clears queued ticks and nulls the handler, so later updateTreasure calls update the text but
	 * never schedule again. Returns the seconds left when stopped. release checks the handler
	 * first; a direct call assumes it has not been stopped yet.
	 */
	public int stopCountdown() {
        countdownHandler.removeCallbacksAndMessages(null);
        countdownHandler = null;
        return seconds;
    }
    
    /** Stops the countdown, if it still runs. */
    public void release() {
        if (countdownHandler != null) {
            stopCountdown();
        }
    }

    public void initViews() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        treasureIcon = new ImageView(context);
        treasureIcon.setBackgroundResource(R.drawable.kroom_treasure);
        treasureIcon.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);
        // A negative margin pushes the label one dip past the layout's bottom edge.
        params.bottomMargin = -ScreenUtils.dipToPx(1.0f);
        countdownText = new StrokeTextView(context);
        countdownText.setTextColor(getResources().getColor(R.color.pure_white));
        countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        countdownText.setStrokeColor(getResources().getColor(R.color.treasure_txt));
        countdownText.setStrokeTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
        countdownText.setStrokeWidth(ScreenUtils.dipToPx(1.333f));
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        countdownText.setLayoutParams(params);
        this.addView(treasureIcon);
        this.addView(countdownText);
        // Ticks once per second, counting the remaining seconds down
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // This uses a pre-decrement. A tick at 5 seconds calls updateTreasure(coins, 4),
                // which queues the next tick. At 1 it passes 0, which shows the get_treasure text
                // and queues nothing.
                updateTreasure(coins, --seconds);
            }
        };
    }

    public void updateTreasure(int coins, int seconds) {
        // Both values are published before any check, so zero coins or zero seconds are recorded
        // as well.
        KRoomHandler.getInstance().setPrimaryId(coins);
        KRoomHandler.getInstance().setSecondaryId(seconds);
        this.seconds = seconds;
        this.coins = coins;
        if (this.coins > 0) {
            treasureIcon.setAlpha(1.0f);
			if (this.seconds > 0) {
				// The first two parts returned by splitMinutes are joined with a colon.
				String time[] = TimeFormatter.splitMinutes(this.seconds);
                countdownText.setText(time[0] + ":" + time[1]);
                if (countdownHandler != null) {
                    // Dropping pending messages first keeps a single tick queued, even when this
                    // is called from outside while a countdown runs.
                    countdownHandler.removeCallbacksAndMessages(null);
                    countdownHandler.sendEmptyMessageDelayed(0, 1000);
                }
            } else {
                countdownText.setText(ResourceManager.getInstance().getString(R.string.get_treasure));
            }
        } else {
            // Without coins the icon is half transparent and the label is blank, and no tick is
            // queued whatever the seconds are.
            treasureIcon.setAlpha(0.5f);
            countdownText.setText("");
        }
    }

	public TreasureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

}
