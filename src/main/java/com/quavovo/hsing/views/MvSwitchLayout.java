/*
 * A row of three tabs (filter, sound, volume), each a RelativeLayout holding a label and an
 * indicator icon. A click on any tab first forwards the clicked view to the listener set by
 * setOnClick. Then all labels are reset to white and all icons hidden, and the clicked tab's label
 * turns orange and its icon is shown. The child views are looked up in onFinishInflate, so they
 * must exist in the inflated layout.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;

public class MvSwitchLayout extends LinearLayout implements View.OnClickListener {
	private RelativeLayout filterLayout;
	private RelativeLayout soundLayout;
	private RelativeLayout volumeLayout;

	private TextView filterText;
	private TextView soundText;
	private TextView volumeText;

	private ImageView filterIcon;
	private ImageView soundIcon;
	private ImageView volumeIcon;

	/**
	 * This listener is set through setOnClick and receives every tab click before the highlight
	 * changes.
	 */
	private View.OnClickListener externalClickListener;

	public MvSwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		filterLayout = (RelativeLayout) findViewById(R.id.edit_mv_filter_rl);
		soundLayout = (RelativeLayout) findViewById(R.id.edit_mv_sound_rl);
		volumeLayout = (RelativeLayout) findViewById(R.id.edit_mv_volumn_rl);

		filterText = (TextView) findViewById(R.id.edit_mv_filter_tv);
		filterText.setText(ResourceManager.getInstance().getString(R.string.filter));
		soundText = (TextView) findViewById(R.id.edit_mv_sound_tv);
		soundText.setText(ResourceManager.getInstance().getString(R.string.sound));
		volumeText = (TextView) findViewById(R.id.edit_mv_volumn_tv);
		volumeText.setText(ResourceManager.getInstance().getString(R.string.volume));

		filterIcon = (ImageView) findViewById(R.id.edit_mv_filter_iv);
		soundIcon = (ImageView) findViewById(R.id.edit_mv_sound_iv);
		volumeIcon = (ImageView) findViewById(R.id.edit_mv_volumn_iv);

		filterLayout.setOnClickListener(this);
		soundLayout.setOnClickListener(this);
		volumeLayout.setOnClickListener(this);
	}

	public void resetSelection() {

	}

	/**
	 * Clears every tab's highlight, so at most one tab looks selected after selectTab.
	 */
	private void resetTabs() {
		filterText.setTextColor(HSingApplication.getResColor(R.color.pure_white));
		soundText.setTextColor(HSingApplication.getResColor(R.color.pure_white));
		volumeText.setTextColor(HSingApplication.getResColor(R.color.pure_white));

		filterIcon.setVisibility(View.INVISIBLE);
		soundIcon.setVisibility(View.INVISIBLE);
		volumeIcon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Public, so a caller can set the highlighted tab directly, without a click and without
	 * notifying the external listener.
	 */
	public void selectTab(TextView textView, ImageView imageView) {
		resetTabs();
		textView.setTextColor(HSingApplication.getResColor(R.color.orange));
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// The external listener runs first, so while it runs the previously selected tab is still
		// highlighted.
		if (externalClickListener != null) {
			externalClickListener.onClick(view);
		}

		// Only the three tab containers are registered with this listener; any other id changes
		// nothing.
		switch (view.getId()) {
		case R.id.edit_mv_filter_rl:
			selectTab(filterText, filterIcon);
			break;
		case R.id.edit_mv_sound_rl:
			selectTab(soundText, soundIcon);
			break;
		case R.id.edit_mv_volumn_rl:
			selectTab(volumeText, volumeIcon);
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

	public void setOnClick(View.OnClickListener listener) {
		this.externalClickListener = listener;
	}
}
