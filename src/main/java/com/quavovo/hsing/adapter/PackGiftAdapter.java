/*
 * Fills a grid of pack gifts for an AdapterView. getView inflates grid_item_user_pack_gifts only
 * when no view is recycled, caches the child views in a GiftViewHolder kept as the view's tag, and
 * then rebinds day count, quantity, image, name, charm, VIP tag and noble badge from the item at
 * that position.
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
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.StrokeTextView;

import java.util.ArrayList;
import java.util.Locale;

public class PackGiftAdapter extends BaseAdapter {
    /**
     * Stored as given; getCount treats null as an empty grid.
     */
    private ArrayList<PackGiftItem> gifts;

    public PackGiftAdapter(ArrayList<PackGiftItem> gifts) {
        this.gifts = gifts;
    }

    /**
     * 返回数组中元素总个数
     *
     * @return
     */
    @Override
    public int getCount() {
        return gifts == null ? 0 : gifts.size();
    }

    /**
     * 获取数组中索引的元素
     *
     * @param position
     * @return
     */
    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing.
        if (position < gifts.size())
            return gifts.get(position);
        else {
            return null;
        }
    }

    /**
     * 获取元素在数组中的ID
     *
     * @param position
     * @return
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    /**
     * 加载视图
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftViewHolder holder = new GiftViewHolder();
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(HSingApplication.getInstance());
            convertView = inflater.inflate(R.layout.grid_item_user_pack_gifts, parent, false);
            TextView giftVipTagView = (TextView) convertView.findViewById(R.id.gift_vip_tag);
            // The VIP label does not depend on the item, so it is set once when the cell is
            // inflated.
            giftVipTagView.setText(ResourceManager.getInstance().getString(R.string.vip_tag));
            holder.iconView = (ImageView) convertView.findViewById(R.id.gift_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.gift_name);
            holder.charmView = (TextView) convertView.findViewById(R.id.gift_charm);
            holder.vipTagView = (TextView) convertView.findViewById(R.id.gift_vip_tag);
            holder.nobleIconView = (ImageView) convertView.findViewById(R.id.iv_noble_type);
            holder.nobleTagView = (ImageView) convertView.findViewById(R.id.iv_noble_tag);
            holder.dayView = (TextView) convertView.findViewById(R.id.day_tv);
            holder.numView = (StrokeTextView) convertView.findViewById(R.id.num_tv);
            // The stroke on the quantity text is also set up once per inflated cell: 1 dp wide, in
            // the orange color.
            holder.numView.setStrokeWidth(ScreenUtils.dipToPx(1.0F));
            holder.numView.setStrokeColor(HSingApplication.getResColor(R.color.orange));

            convertView.setTag(holder);
        } else {
            // A recycled cell reuses the holder stored in its tag, skipping every findViewById.
            holder = (GiftViewHolder) convertView.getTag();
        }
        PackGiftItem item = gifts.get(position);
        // day_d is formatted with Locale.US so the day count uses ASCII digits on any device
        // locale.
        holder.dayView.setText(String.format(Locale.US, HSingApplication.getResString(R.string.day_d), item.mDay));
        // Spaces pad the quantity inside the stroked text, e.g. mNum 3 shows " x3 ".
        holder.numView.setText(" x"+item.mNum+" ");
        ImageLoader.getInstance().displayImage(item.mImage, holder.iconView, HSingApplication.optionsGift);
        holder.nameView.setText(item.mName);
        holder.charmView.setText("+" + item.mCharm);
        // Only isVip == 1 shows the VIP tag; any other value hides it, which also resets recycled
        // cells.
        if(item.isVip == 1) {
            holder.vipTagView.setVisibility(View.VISIBLE);
        } else {
            holder.vipTagView.setVisibility(View.GONE);
        }
        // Both noble views are hidden first so a recycled cell drops an earlier badge; only
        // nobleType 100 to 600 in steps of 100 picks an icon and shows both views, and any other
        // value leaves them hidden.
        holder.nobleIconView.setVisibility(View.GONE);
        holder.nobleTagView.setVisibility(View.GONE);
        switch(item.nobleType) {
            case 100:
                holder.nobleIconView.setImageResource(R.drawable.nanjue);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
            case 200:
                holder.nobleIconView.setImageResource(R.drawable.zijue);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
            case 300:
                holder.nobleIconView.setImageResource(R.drawable.bojue);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
            case 400:
                holder.nobleIconView.setImageResource(R.drawable.houjue);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
            case 500:
                holder.nobleIconView.setImageResource(R.drawable.gongjue);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
            case 600:
                holder.nobleIconView.setImageResource(R.drawable.huangdi);
                holder.nobleIconView.setVisibility(View.VISIBLE);
                holder.nobleTagView.setVisibility(View.VISIBLE);
                break;
        }
        return convertView;
    }

    /**
     * Child views of one grid cell, looked up once at inflation.
     */
    private static class GiftViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView charmView;
        TextView vipTagView;
        ImageView nobleTagView;
        ImageView nobleIconView;
        TextView dayView;
        StrokeTextView numView;
    }
}
