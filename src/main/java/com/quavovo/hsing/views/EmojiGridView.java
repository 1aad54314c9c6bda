/*
 * An 8-column grid that shows one page of emoji, each drawn as a 32dp cell from a drawable named
 * "emoji_" plus its id. Page p holds ids p*31 through p*31+30, except that page 4 stops before id
 * 141. Id 141 is then appended as the last cell of every page. Item clicks go to the listener
 * passed in, and getEmojis exposes the same list the adapter reads.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quavovo.hsing.utils.EmojiUtils.SmileTag;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class EmojiGridView extends GridView {
	
	public int pageSize = 0;
	private ArrayList<SmileTag> emojis;
	private int page;

	public EmojiGridView(Context context, int page, AdapterView.OnItemClickListener listener) {
		super(context);
		this.page = page;
		// Page 4 holds ids 124 to 140, which is 17 entries, while other pages hold 31. The list
		// capacity adds one slot for the trailing id 141.
		pageSize = page == 4 ? 17 : 31;
		emojis = new ArrayList<SmileTag>(pageSize + 1);
		this.populateEmojis();
		setPadding(8, 0, 8, 0);
		setNumColumns(8);
		setColumnWidth(ScreenUtils.dipToPx(context, 32));
		setVerticalSpacing(ScreenUtils.dipToPx(context, 14));
		setHorizontalSpacing(ScreenUtils.dipToPx(context, 14));
		setStretchMode(GridView.STRETCH_SPACING);
		setAdapter(new EmojiAdapter());
        setOnItemClickListener(listener);
	}
	
	public ArrayList<SmileTag> getEmojis() {
		return emojis;
	}
	
	private void populateEmojis() {
		// For example, page 1 adds ids 31 to 61, and page 4 adds ids 124 to 140 before the break.
		for (int i = page * 31; i < (page + 1) * 31; i++) {
			if (page == 4 && i >= 141) {
				break;
			}
			SmileTag tag = new SmileTag(i);
			emojis.add(tag);
		}
		// The appended id 141 makes getCount return 32 for pages 0 to 3 and 18 for page 4.
		SmileTag tag = new SmileTag(141);
		emojis.add(tag);
	}
	
	private final class EmojiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			if (emojis == null || emojis.size() <= position) {
				return null;
			}
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmojiViewHolder viewHolder;
			// Recycled views keep their holder in the tag, so only new cells get the fixed 32dp
			// size.
			if (convertView == null) {
				convertView = new ImageView(getContext());
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                		ScreenUtils.dipToPx(getContext(), 32),
                		ScreenUtils.dipToPx(getContext(), 32)));
                viewHolder = new EmojiViewHolder();
                viewHolder.imageView = convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EmojiViewHolder) convertView.getTag();
            }
            SmileTag tag = emojis.get(position);
            // The drawable is found by name at run time and set as the cell's background.
            int id = getContext().getResources().getIdentifier("emoji_" + tag.smileId,
                        "drawable", getContext().getPackageName());
            viewHolder.imageView.setBackgroundResource(id);
			return convertView;
		}
		
		private class EmojiViewHolder {
			View imageView;
		}
	}
}
