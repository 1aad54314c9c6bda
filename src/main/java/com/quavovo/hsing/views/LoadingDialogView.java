/*
 * Overlay that shows a frame-animated loading icon, optionally with a message on a dark panel, and
 * absorbs taps while visible. Its children come from R.layout.loading_dialog. The context-only
 * constructor inflates it when the view is built in code, and onFinishInflate inflates it when the
 * view is declared in XML.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;

public class LoadingDialogView extends RelativeLayout implements View.OnClickListener {
	private AnimationDrawable frameAnimation;
	private View loadingLayout;
	private ImageView loadingIcon;
	private TextView loadingText;

	public LoadingDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingDialogView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog, this);
		loadingLayout = findViewById(R.id.loading_layout);
		// Starts with no panel background; setText adds one together with the message.
		loadingLayout.setBackgroundDrawable(null);
		loadingIcon = (ImageView) findViewById(R.id.loading_iv);
		loadingText = (TextView) findViewById(R.id.loading_tv);
		// The icon's background must be an AnimationDrawable, or this cast throws.
		frameAnimation = (AnimationDrawable) loadingIcon.getBackground();
		// Setting a click listener makes the overlay clickable, so touches stop here instead of
		// reaching the views beneath it.
		this.setOnClickListener(this);
	}

	public void hide() {
		this.setVisibility(View.GONE);
		if (null != frameAnimation) {
			frameAnimation.stop();
		}
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		frameAnimation.start();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	public void setText(String string) {
		loadingLayout.setBackgroundResource(R.drawable.shape_loading_bg_black);
		loadingText.setVisibility(View.VISIBLE);
		loadingText.setText(string);
	}
}
