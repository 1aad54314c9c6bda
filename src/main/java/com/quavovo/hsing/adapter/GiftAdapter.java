/*
 * Fills a list or grid view with gift entries. Each row shows the gift image, its name, a ×
 * amount, a VIP tag and, for six nobleType values, a noble icon with its tag. getView inflates
 * grid_item_user_gifts only when no recycled view is offered, and it caches the child views in a
 * GiftViewHolder stored as the view's tag. It then resets every visible field from the gift at
 * that position, so nothing carries over from the row's previous gift.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

/**
 * 礼物列表适配器
 */
public class GiftAdapter extends BaseAdapter {

    private ArrayList<FriendsSongMenuGiftItem> gifts;

    public GiftAdapter(Context context, ArrayList<FriendsSongMenuGiftItem> list) {
        this.gifts = list;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        if (gifts == null) {
            return 0;
        } else {
            return gifts.size();
        }
    }

    @Override
    public Object getItem(int position) {

        // Positions past the end yield null rather than throwing.
        if (position < gifts.size()) {
            return gifts.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever gifts are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiftViewHolder holder = new GiftViewHolder();
        // Views are inflated and their children looked up only for a new row; a recycled row
        // carries its holder in its tag.
        if (convertView == null) {
            // 初始化礼物项布局
            convertView = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.grid_item_user_gifts, parent, false);
            // 设置VIP标签的标题
            TextView vip = (TextView) convertView.findViewById(R.id.gift_vip_tag);
            // The VIP label text is constant, so it is set once at inflation rather than on each
            // bind.
            vip.setText(ResourceManager.getInstance().getString(R.string.vip_tag));

            holder.image = (ImageView) convertView.findViewById(R.id.gift_image);
            holder.nameText = (TextView) convertView.findViewById(R.id.gift_name);
            holder.amountText = (TextView) convertView.findViewById(R.id.gift_amount);
            holder.vipTag = (TextView) convertView.findViewById(R.id.gift_vip_tag);
            holder.nobleIcon = (ImageView) convertView.findViewById(R.id.iv_noble_type);
            holder.nobleTag = (ImageView) convertView.findViewById(R.id.iv_noble_tag);
            convertView.setTag(holder);

        } else {
            holder = (GiftViewHolder) convertView.getTag();
        }

        FriendsSongMenuGiftItem gift = gifts.get(position);
        ImageLoader.getInstance().displayImage(gift.mImage, holder.image, HSingApplication.optionsGift);
        holder.nameText.setText(gift.mName);
        // For example, an amount of 5 shows as ×5.
        holder.amountText.setText("×" + gift.mAmount);
        // The tag shows only when isVip is exactly 1; any other value hides it.
        if (gift.isVip == 1) {
            holder.vipTag.setVisibility(View.VISIBLE);
        } else {
            holder.vipTag.setVisibility(View.GONE);
        }
        // Both noble views are hidden first, so a reused row does not keep the previous gift's
        // noble icon. Only the six listed nobleType values show them again.
        holder.nobleIcon.setVisibility(View.GONE);
        holder.nobleTag.setVisibility(View.GONE);
        // Each listed value picks its own icon drawable and shows both views; any other value
        // leaves them hidden.
        switch (gift.nobleType) {
            case 100:
                holder.nobleIcon.setImageResource(R.drawable.nanjue);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;
            case 200:
                holder.nobleIcon.setImageResource(R.drawable.zijue);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;
            case 300:
                holder.nobleIcon.setImageResource(R.drawable.bojue);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;
            case 400:
                holder.nobleIcon.setImageResource(R.drawable.houjue);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;
            case 500:
                holder.nobleIcon.setImageResource(R.drawable.gongjue);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;
            case 600:
                holder.nobleIcon.setImageResource(R.drawable.huangdi);
                holder.nobleIcon.setVisibility(View.VISIBLE);
                holder.nobleTag.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        return convertView;
    }


    /**
     * Caches the row's child views so a reused row needs no further findViewById calls.
     */
    private static class GiftViewHolder {
        ImageView image;
        TextView nameText;
        TextView amountText;
        TextView vipTag;
        ImageView nobleTag;
        ImageView nobleIcon;
    }
}
