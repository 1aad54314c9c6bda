/*
 * Shows a fixed-size, non-cancelable microphone prompt in one of two modes chosen by showHint,
 * with the caller's click listener attached to both buttons. The constructor inflates and wires
 * the views. The first show triggers onCreate, which installs that content in a centered, dimmed
 * window. In the non-hint mode the caller refreshes the give-up countdown through updateCountdown,
 * and it can read the chosen mode back through isInkRoomMode when handling a click.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

import java.util.Locale;

public class MicToastDialog extends BaseDialog {
	private View contentView;
	private TextView hintText;
	private RelativeLayout button1Layout;
	private TextView warnLaterText;
	private TextView timeText;
	private TextView confirmText;
	private LinearLayout buttonLayout;
	/**
	 * Records the flag passed to the last showHint call, so the shared click listener can tell
	 * which mode the buttons belong to.
	 */
	private boolean inkRoomMode;
	
	public MicToastDialog(Context context, View.OnClickListener listener) {
		super(context);

		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_mic_toast, null);
		hintText = (TextView) contentView.findViewById(R.id.mic_toast_hint);
		button1Layout = (RelativeLayout) contentView.findViewById(R.id.mic_toast_bt1);
		warnLaterText = (TextView) contentView.findViewById(R.id.mic_toast_tv1);
		timeText = (TextView) contentView.findViewById(R.id.mic_toast_tv1_time);
		confirmText = (TextView) contentView.findViewById(R.id.mic_toast_tv2);
		buttonLayout = (LinearLayout)contentView.findViewById(R.id.mic_toast_bt_ll);

		TextView titleText = (TextView) contentView.findViewById(R.id.tv_mic_toast_title);
		titleText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_title));
		
		// Both buttons share one listener, so the receiver must distinguish them by view id.
		button1Layout.setOnClickListener(listener);
		confirmText.setOnClickListener(listener);

		// The dialog cannot be dismissed by back or outside touch, so it closes only through the
		// caller's handling of the button clicks.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// For this app name the two buttons stack vertically, each full width and 44.67dp tall,
		// with a 0.33dp divider between them; onCreate pairs this with a wrap-content window
		// height so the taller stack fits.
		if(ApiConfig.appName.equals("wekara")){
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dipToPx(0.33f));
			contentView.findViewById(R.id.line).setLayoutParams(layoutParams);
			button1Layout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			button1Layout.getLayoutParams().height = ScreenUtils.dipToPx(44.67f);
			confirmText.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
			confirmText.getLayoutParams().height = ScreenUtils.dipToPx(44.67f);
		}
	}
	
	public void showHint(boolean hint) {
		// Showing first runs onCreate on the first call, so the window has its content before the
		// texts are filled.
		super.show();
		inkRoomMode = hint;

		if (hint) {
			timeText.setVisibility(View.GONE);
			hintText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_hint1));
			warnLaterText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_warn_later));
			confirmText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_inkroom1));
		} else {
			timeText.setVisibility(View.VISIBLE);
			hintText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_hint2));
			warnLaterText.setText(ResourceManager.getInstance().getString(R.string.give_up_sing));
			// The countdown starts at 10. Locale.US keeps the formatted number in ASCII digits
			// whatever the device locale.
			timeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.mic_toast_give_up_d), 10));
			confirmText.setText(ResourceManager.getInstance().getString(R.string.mic_toast_inkroom2));
		}
	}
	
	public void updateCountdown(int countdown) {
		// Only the number changes, so this is meaningful only in the non-hint mode, where timeText
		// is visible.
		timeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.mic_toast_give_up_d), countdown));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		window.setContentView(contentView);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ScreenUtils.dipToPx(288f);
		// Other app names get a fixed 170dp height, which fits the default side-by-side button
		// row.
		if(ApiConfig.appName.equals("wekara")){
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		}else{
			params.height = ScreenUtils.dipToPx(170f);
		}
		params.gravity = Gravity.CENTER;
		params.dimAmount = 0.6f;
		window.setAttributes(params);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	public boolean isInkRoomMode() {
		return inkRoomMode;
	}
}
