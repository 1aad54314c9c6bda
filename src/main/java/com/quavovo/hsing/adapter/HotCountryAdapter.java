/*
 * Lists countries with flag, name and a tag icon in a RecyclerView with a single view type;
 * tapping a row opens HotCountryRoomActivity with the adapter's countryType and the tapped
 * country's code. Each bind stores the HotCountry as the row tag, and onClick reads it back.
 */
package com.quavovo.hsing.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.HotCountryRoomActivity;
import com.quavovo.hsing.model.HotCountry;
import com.quavovo.hsing.utils.ActivityNavigator;

import java.util.ArrayList;

public class HotCountryAdapter extends BaseLoadMoreAdapter<HotCountry> {

    /**
     * Read when a row is tapped, not when it is bound, so setCountryType changes later taps
     * without rebinding.
     */
    private int countryType;

    public HotCountryAdapter(ArrayList<HotCountry> items, int countryType) {
        setItems(items);
        this.countryType = countryType;
    }

    public void setCountryType(int type) {
        this.countryType = type;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(HSingApplication.getInstance());
        View view = inflater.inflate(R.layout.include_hot_country_item_layout, parent, false);
        return new HotCountryViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        HotCountry item = getItem(position);
        HotCountryViewHolder countryHolder = (HotCountryViewHolder) holder;
        countryHolder.bindCountry(item);
    }

    @Override
    protected int getItemType(int position) {
        // Every row shares this one constant type, so only HotCountryViewHolder is created and the
        // cast in bindItemViewHolder holds.
        return -101;
    }

    private class HotCountryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flagView;
        TextView nameView;
        ImageView tagView;
        public HotCountryViewHolder(View itemView) {
            super(itemView);
            flagView = (ImageView) itemView.findViewById(R.id.country_flag_iv);
            nameView = (TextView) itemView.findViewById(R.id.country_name_tv);
            tagView = (ImageView) itemView.findViewById(R.id.country_tag_iv);
        }

        public void bindCountry(HotCountry item) {
            // The tag and listener are set on every bind so a recycled row opens the country it
            // now shows.
            itemView.setTag(item);
            itemView.setOnClickListener(this);
            ImageLoader.getInstance().displayImage(item.mCountry.url, flagView);
            nameView.setText(item.mCountry.name);
            // Hot takes precedence over the own-country mark; the drawable is cleared otherwise so
            // a recycled row does not keep an old tag.
            if(item.isHot()) {
                tagView.setImageResource(R.drawable.live_cou_icon_hot);
            } else if(item.isMyCountry()) {
                tagView.setImageResource(R.drawable.live_cou_icon_wz);
            } else {
                tagView.setImageDrawable(null);
            }
        }

        @Override
        public void onClick(View v) {
            HotCountry tag = (HotCountry) v.getTag();
            Intent intent = new Intent(HSingApplication.getInstance(), HotCountryRoomActivity.class);
            intent.putExtra("extra_type_room", countryType);
            intent.putExtra("extra_country", tag.mCode);
            ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
        }
    }
}
