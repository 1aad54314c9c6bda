/*
 * Shows star rankings in a load-more list, one row per entry with a rank badge, an avatar, a name
 * and a star count. Items are handed to the base class through setItems; the base class supplies
 * getItem and calls the create and bind hooks here. Every row reports the same item type.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.ResourceHelper;
import com.quavovo.hsing.model.StarRanking;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class StarRankingAdapter extends BaseLoadMoreAdapter<StarRanking> {
    /**
     * A value of 1 selects a rounded-corner avatar with radius 2; any other value uses type 0.
     */
    private int displayType;

    public StarRankingAdapter(ArrayList<StarRanking> items, int displayType) {
        this.displayType = displayType;
        setItems(items);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int i) {
        // Inflates with the application context rather than the parent's context.
        Context context = HSingApplication.getInstance();
        LayoutInflater inflater =  LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.list_item_star_ranking, parent, false);
        return new StarRankingHolder(convertView);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        StarRankingHolder holder = (StarRankingHolder) viewHolder;

        StarRanking item = getItem(i);
        // Ranks from 4 onward show their number as text with no background. The top three show no
        // text and a drawable named gift_list_1 to gift_list_3; for example, i = 0 loads
        // gift_list_1.
        if (i >= 3) {
            holder.rankNumView.setText(String.valueOf(i + 1));
            // Clearing the background matters because a recycled holder may still carry a
            // top-three badge.
            holder.rankNumView.setBackground(null);
        } else {
            holder.rankNumView.setText("");
            int id = ResourceHelper.getDrawableId("gift_list_" + (i + 1));
            holder.rankNumView.setBackgroundResource(id);
        }

        // Set on every bind, since recycled holders may come from a different setting.
        if (displayType == 1) {
            holder.headView.setType(1);
            holder.headView.setBorderRadius(2.0f);
        } else {
            holder.headView.setType(0);
        }
        ImageLoader.getInstance().displayImage(item.mHeadImg, holder.headView);
        holder.nameView.setText(item.mName);
        holder.valueView.setText(String.valueOf(item.mStar));
    }

    @Override
    protected int getItemType(int position) {
        // One constant type for every position, so any holder can be reused for any row.
        return -101;
    }

    /**
     * Caches the four views of one ranking row so binding does not search the layout again.
     */
    class StarRankingHolder extends RecyclerView.ViewHolder {
        TextView rankNumView;
        RoundImageView1 headView;
        TextView nameView;
        TextView valueView;

        public StarRankingHolder(View convertView) {
            super(convertView);
            rankNumView = (TextView) convertView.findViewById(R.id.star_ranking_num_tv);
            headView = (RoundImageView1) convertView.findViewById(R.id.star_ranking_head_iv);
            nameView = (TextView) convertView.findViewById(R.id.star_ranking_name_tv);
            valueView = (TextView) convertView.findViewById(R.id.star_ranking_value_tv);

        }
    }
}
