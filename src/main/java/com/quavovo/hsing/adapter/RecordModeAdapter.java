/*
 * Shows the record-mode names from a string array as a row of tabs, each one fifth of the screen
 * wide, and colours one tab orange and the rest white. The highlighted position is selectedIndex
 * plus 2, so the default of 1 highlights position 3.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RecordModeAdapter extends RecyclerView.Adapter {
	private Context context;
	private int selectedIndex = 1;
	private ArrayList<String> modes;

	public RecordModeAdapter(Context context) {
		super();
		this.context = context;
		String[] array = ResourceManager.getInstance().getStringArray(R.array.record_mode);
		modes = new ArrayList<String>(Arrays.asList(array));
	}

	/**
	 * notifyDataSetChanged rebinds every tab, so the old highlight turns white and the new one
	 * turns orange.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return modes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TabViewHolder vh = (TabViewHolder) holder;
		vh.titleView.setText(modes.get(position));
		if (selectedIndex + 2 == position) {
			vh.titleView.setTextColor(context.getResources().getColor(R.color.orange));
		} else {
			vh.titleView.setTextColor(context.getResources().getColor(R.color.pure_white));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_custom_scroll_tap, parent, false);
		return new TabViewHolder(view);
	}

	class TabViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		public TabViewHolder(View view) {
			super(view);
			// The width is set on the inflated layout params before layout, so five tabs fill the
			// screen width; a 1080 px screen, for example, gives 216 px tabs.
			view.getLayoutParams().width = ScreenUtils.getScreenWidth() / 5;
			view.requestLayout();
			titleView = (TextView) view.findViewById(R.id.tap);
		}
	}
}
