/*
 * Vertical progress indicator built in code: an animated icon centered above a line of text,
 * hidden until show is called. The context-only constructor builds the children directly, while
 * inflation from XML builds them in onFinishInflate. The setters forward to the icon and the text.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class LoadingTextView extends LinearLayout{

	private TextView textView;
	private ImageView iconView;
		
	public LoadingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoadingTextView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		this.setOrientation(LinearLayout.VERTICAL);
		// Starts GONE, so isLoading is false until show is called.
		this.setVisibility(View.GONE);
		iconView = new ImageView(getContext());
		LayoutParams iconParmas = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconParmas.gravity = Gravity.CENTER_HORIZONTAL;
		iconView.setLayoutParams(iconParmas);
		addView(iconView);
		
		textView = new TextView(getContext());
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Converted to pixels so the gap is 12 dp at every screen density.
		textParams.topMargin = ScreenUtils.dipToPx(getContext(), 12);
		textView.setLayoutParams(textParams);	
		addView(textView);
	}
	
	public void hide(){
		this.setVisibility(View.GONE);
		iconView.clearAnimation();
	}

	public boolean isLoading(){
		// Visibility doubles as the loading state; nothing else is tracked.
		return this.getVisibility() == View.VISIBLE;
	}
	
	public void show(){
		this.setVisibility(View.VISIBLE);
		// Loads a fresh set_progressbar animation on every show; hide clears it from the icon.
		Animation animation = AnimationUtils.loadAnimation(LoadingTextView.this.getContext(), R.anim.set_progressbar);
		iconView.startAnimation(animation);
	}
	
	public TextView getTextView(){
		return textView;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	public void setImageSrc(int id) {
		iconView.setImageResource(id);
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}
	
	public void setText(int id) {
		textView.setText(id);
	}
	
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}
	
	public void setTextSize(float size){
		textView.setTextSize(size);
	}
	
}
