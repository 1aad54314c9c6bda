/*
 * Shows a small centered popup with a "+N" reward that fades out and closes itself. showReward
 * displays the amount and schedules dismissRunnable after 1.5 seconds. That runnable runs a 0.4
 * second fade and dismisses when the fade ends. The dismiss override clears the fade and cancels
 * the pending runnable, so an early close by touch or back leaves no late fade behind.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

public class OpenBoxDialog extends BaseDialog {
	private View contentView;
	private TextView titleText;
	private TextView contentText;
	private Handler handler;
	
	public OpenBoxDialog(Context context) {
		super(context, R.style.loading_dialog);
		// Unlike the automatic close, these let the user close the popup at once, which goes
		// through the dismiss override below.
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
		contentView = View.inflate(context, R.layout.dialog_open_box, null);
		titleText = (TextView) contentView.findViewById(R.id.dialog_open_box_title);
		titleText.setText(ResourceManager.getInstance().getString(R.string.online_treasure));
		contentText = (TextView) contentView.findViewById(R.id.dialog_open_box_content);
		handler = new Handler();
	}

	public void showReward(int reward) {
		super.show();
		// For example, a reward of 50 shows "+50" and stays fully visible for about 1.5s before
		// fading.
		contentText.setText("+" + reward);
		handler.postDelayed(dismissRunnable, 1500);
	}
	
	Runnable dismissRunnable = new Runnable() {
		
		@Override
		public void run() {
			Animation animationOut = new AlphaAnimation(1f, 0f);
			animationOut.setDuration(400);
			// Keeps the view transparent after the 400ms fade until the dismiss in onAnimationEnd
			// takes effect, avoiding a one-frame flash back to full opacity.
			animationOut.setFillAfter(true);
			animationOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					OpenBoxDialog.this.dismiss();
				}
			});
			contentView.startAnimation(animationOut);
		}
	};
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Clearing the animation resets the view's opacity so a later showReward starts fully
		// visible, and removing the callback stops a pending fade from firing after an early
		// close.
		contentView.clearAnimation();
		handler.removeCallbacks(dismissRunnable);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.setContentView(contentView);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width  = ScreenUtils.dipToPx(115f);
		lp.height = ScreenUtils.dipToPx(115f);
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
}
