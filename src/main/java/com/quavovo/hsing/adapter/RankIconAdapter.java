/*
 * Turns a list of RankIconItem entries into grid_item_share cells with an icon and title, reusing
 * convertView when the grid passes one. getItemId and the click path both report each item's own
 * id rather than its position. Every cell carries its item as a tag and shares this adapter as
 * click listener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.List;

/**
 * One page of entry icons (RankIconLayout). A tap reports the item's id, not its grid position,
 * as the position argument of the click listener, so the listener can switch on the id.
 */
public class RankIconAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * An entry: id, title string and icon drawable. setTitle replaces the title text; null goes
     * back to the title resource.
     */
    public static class RankIconItem {
        public int id;
        public int titleRes;
        public int iconRes;
        /**
         * Null means getTitle falls back to titleRes.
         */
        private String title;

        public RankIconItem(int id, int titleRes, int iconRes) {
            this.id = id;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            if (title != null) {
                return title;
            }
            // Resolved on each call, so the text follows the current resources.
            return ResourceManager.getInstance().getString(titleRes);
        }
    }

    private Context context;
    private List<RankIconItem> items;
    private AdapterView.OnItemClickListener clickListener;

    public RankIconAdapter(Context context, List<RankIconItem> items, AdapterView.OnItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RankIconItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item's id, not the position: an item with id 7 at position 0 returns 7.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are reused, and their views are found by id on every call rather than through a
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_share, parent, false);
        }
        RankIconItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.grid_item_share_iv)).setImageResource(item.iconRes);
        ((TextView) convertView.findViewById(R.id.grid_item_share_tv)).setText(item.getTitle());
        // The item, not the position, is stored so onClick can read its id.
        convertView.setTag(item);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        RankIconItem item = (RankIconItem) v.getTag();
        if (clickListener != null) {
            // No AdapterView is passed, so the listener gets null as parent, and the id fills both
            // position and id: id 7 arrives as position 7 and id 7.
            clickListener.onItemClick(null, v, item.id, item.id);
        }
    }
}
