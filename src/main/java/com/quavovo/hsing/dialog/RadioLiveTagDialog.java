/*
 * Shows a dialog with a three-column grid of topic tags, where tapping a tag marks it as the
 * selection and closes the dialog shortly afterwards. onCreate inflates the layout, finds the
 * grid, and creates the empty tag list. setTags then replaces that list and rebuilds the grid, so
 * it depends on onCreate having run first. Each tag view keeps its RadioLiveTag in its view tag.
 * onClick reads it back into selectedTag, which the caller gets through getSelectedTag after the
 * dialog closes.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.RadioLiveTag;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.BaseDialog2;

import java.util.ArrayList;

public class RadioLiveTagDialog extends BaseDialog2 implements View.OnClickListener {
	static {
		ScreenUtils.dipToPx(32f);
		ScreenUtils.dipToPx(80f);
	}
	private RadioLiveTag selectedTag;
	private ArrayList<RadioLiveTag> tagList;
	private GridLayout tagGrid;

	public RadioLiveTagDialog(Context context) {
		super(context);
	}

	private void initView() {
		tagList = new ArrayList<RadioLiveTag>();
		tagGrid.setColumnCount(3);
		layoutTags();
		((TextView) findViewById(R.id.tv_please_select_topic_tag)).setText(ResourceManager.getInstance().getString(R.string.please_select_topic_tag));
	}

	private void layoutTags() {
		tagGrid.removeAllViews();
		int dpTag = ScreenUtils.dipToPx(13.33f);
		int dpV = ScreenUtils.dipToPx(17.33f);

		int count = tagList.size();
		for (int i = 0; i < count; i++) {
			RadioLiveTag tag = tagList.get(i);
			TextView btnTag = createTagView(tag);
			GridLayout.LayoutParams params = (GridLayout.LayoutParams) btnTag.getLayoutParams();
			// The horizontal gap is left out of the third column, and the top gap is left out of
			// the first row. For example, i=2 gives (2+1)%3==0, so no side gap, and i=3 starts the
			// second row with a dpV top margin.
			int getHMargin = (i + 1) % 3 == 0 ? 0 : dpTag;
			int getTopMargin = i < 3 ? 0 : dpV;
			// The channel check decides which side of each tag the gap goes on: left in this
			// branch, right otherwise.
			if(ApiConfig.isGosingChannel()){
				params.setMargins(getHMargin, getTopMargin, 0, 0);
			}else{
				params.setMargins(0, getTopMargin, getHMargin, 0);
			}
			tagGrid.addView(btnTag, params);
		}
	}

	public void setTags(ArrayList<RadioLiveTag> tags) {
		tagList.clear();
		tagList.addAll(tags);
		layoutTags();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

		selectedTag = (RadioLiveTag) v.getTag();

		// activate the clicked tag, deactivate the others
		for (int i = 0; i < tagGrid.getChildCount(); i++) {
			View item = tagGrid.getChildAt(i);
			if(item == v){
				// Activated state marks the single current choice, so a new tap deactivates the
				// previously chosen tag.
				v.setActivated(true);
			}else{
				item.setActivated(false);
			}
		}

		// wait a moment, then dismiss
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, 300);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater mInflater = LayoutInflater.from(getContext());
		View root = mInflater.inflate(R.layout.pop_radio_live_tag, null);
		// Sets a 308dp floor on the content width so the three-column grid is not squeezed.
		root.setMinimumWidth(ScreenUtils.dipToPx(308f));

		setContentView(root);

		tagGrid = (GridLayout) root.findViewById(R.id.gridlayout);

		initView();
		setupDefaults();
	}

	private void setupDefaults() {
	}

	private TextView createTagView(RadioLiveTag tag) {
		// Inflating against tagGrid with attachToRoot false gives the view
		// GridLayout.LayoutParams, which layoutTags casts and adjusts before adding it.
		TextView btnTag = (TextView) LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.grid_item_radio_live_tag, tagGrid, false);
		btnTag.setText(tag.mName);
		btnTag.setTag(tag);
		btnTag.setOnClickListener(this);
		return btnTag;
	}

	public RadioLiveTag getSelectedTag() {
		return selectedTag;
	}

}
