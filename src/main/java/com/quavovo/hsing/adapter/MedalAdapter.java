/*
 * Supplies medal rows to an AdapterView using the view-holder tag pattern: a new row inflates
 * medal_item and stores its views in a MedalViewHolder tag, and a recycled row takes them back
 * from the tag. Owned medals show their validity end date. Medals not yet owned show a detail link
 * instead, whose clicks reach the ItemClickListener with the link's view id and the row position.
 */
package com.quavovo.hsing.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Medal;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.TimeFormatter;

import java.util.ArrayList;

public class MedalAdapter extends BaseAdapter {
    private ArrayList<Medal> medals;

    private ItemClickListener clickListener;

    public MedalAdapter(ArrayList<Medal> medals, ItemClickListener clickListener) {
        this.medals = medals;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list is shown as an empty list rather than failing.
        if (medals != null) {
            return medals.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        if (medals != null && position < medals.size()) {
            return medals.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MedalViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.medal_item, viewGroup, false);
            TextView detailView = (TextView) view.findViewById(R.id.medal_item_detail);
            // The detail text is the same on every row, so it is set once when the row is
            // inflated.
            detailView.setText(ResourceManager.getInstance().getString(R.string.check_detail));
            holder = new MedalViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.medal_item_name);
            holder.iconView = (ImageView) view.findViewById(R.id.medal_item_icon);
            holder.detailView = (TextView) view.findViewById(R.id.medal_item_detail);
            holder.timeView = (TextView) view.findViewById(R.id.medal_item_time);
            view.setTag(holder);
        } else {
            holder = (MedalViewHolder) view.getTag();
        }

        Medal medal = medals.get(position);
        holder.nameView.setText(medal.mName);
        ImageLoader.getInstance().displayImage(medal.mUrl, holder.iconView, HSingApplication.optionsMedal);
        // Both branches set the visibility of both the detail and time views, so a recycled row
        // switches correctly between owned and unowned.
        if (medal.mHasOwn) {
            holder.detailView.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.VISIBLE);
            // Shows the validity label, a colon and the medal's end time formatted by
            // formatDotDate.
            holder.timeView.setText(ResourceManager.getInstance().getString(R.string.validity_date) + ":" + TimeFormatter.formatDotDate(medal.mTo));
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
            // A new listener per bind fixes the position of the medal whose detail was tapped.
            holder.detailView.setOnClickListener(new MedalDetailClickListener(position));
            holder.timeView.setVisibility(View.GONE);
        }

        return view;
    }

    private static class MedalViewHolder {
        TextView nameView;

        ImageView iconView;

        TextView detailView;

        TextView timeView;
    }

    private class MedalDetailClickListener implements View.OnClickListener {
        private int position;

        public MedalDetailClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps on the detail link are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(view.getId(), position);
            }
        }
    }
}
