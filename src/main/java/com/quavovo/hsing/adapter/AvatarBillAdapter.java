/*
 * A RecyclerView adapter that lists clothing items with a thumbnail, name, expiry text, price with
 * a currency icon, and a badge when the user already owns the item. setClothes replaces the rows
 * and reloads the owned-dress map for the adapter's userId before refreshing. The list starts
 * empty, so no row is bound before setClothes has filled dressMap. onBindViewHolder reads both the
 * row list and that map.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.model.MyOwnDress;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AvatarBillAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The adapter owns this list. setClothes copies the caller's entries into it, so later changes
     * to the caller's list do not show until setClothes is called again.
     */
    private ArrayList<Clothes> clothes;
    /**
     * 0 gives a pink row background and any other value gives blue.
     */
    private int colorStyle;
    /**
     * Owned dresses keyed by item id, reloaded on every setClothes call.
     */
    private HashMap<Integer, MyOwnDress> dressMap;
    private int userId;

    public AvatarBillAdapter(Context context, int colorStyle, int userId) {
        this.context = context;
        clothes = new ArrayList<Clothes>();
        this.colorStyle = colorStyle;
        this.userId = userId;
    }

    public void setClothes(ArrayList<Clothes> clothes) {
        this.clothes.clear();
        this.clothes.addAll(clothes);
        // The map is reloaded together with the rows, so owned badges match the data at the time
        // of the refresh.
        dressMap = AvatarManager.getMyDressesOf(userId);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return clothes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder2, int position) {
        AvatarBillHolder holder = (AvatarBillHolder) holder2;
        Clothes data = clothes.get(position);

        holder.icon.setImageBitmap(AvatarManager.loadThumbAvatar(data.id));

        holder.nameText.setText(data.name);
        // The expiry_date format string is filled with validDays. Locale.US keeps number
        // formatting the same whatever the device locale.
        holder.timeText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.expiry_date), data.validDays));
        holder.costText.setText("" + data.price);
        if (colorStyle == 0) {
            holder.background.setBackgroundResource(R.drawable.shape_bg_av_pink);
        } else {
            holder.background.setBackgroundResource(R.drawable.shape_bg_av_blue);
        }
        // The badge shows only when the map holds this id, the entry's own item id matches, and
        // its left time is nonzero. An entry with mLeftTime 0 hides the badge.
        MyOwnDress dress = dressMap.get(data.id);
        if (dress != null && dress.mAvatarItemId == data.id && dress.mLeftTime != 0L) {
            holder.ownedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.ownedBadge.setVisibility(View.GONE);
        }
        // priceType 1 uses the bean icon and any other value uses the coin icon.
        Drawable moneyIcon;
        if (data.priceType == 1)
            moneyIcon = HSingApplication.getInstance().getResources().getDrawable(R.drawable.bill_bean);
        else
            moneyIcon = HSingApplication.getInstance().getResources().getDrawable(R.drawable.bill_coin);
        // setCompoundDrawables draws with the drawable's own bounds, so a 14.67dp square is set
        // first or the icon would not size correctly.
        moneyIcon.setBounds(0, 0, ScreenUtils.dipToPx(context, 14.67f), ScreenUtils.dipToPx(context, 14.67f));
        holder.costText.setCompoundDrawables(null, null, moneyIcon, null);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dialog_avatar_bill, parent, false);
        return new AvatarBillHolder(view);
    }

    /**
     * Caches the row views once per inflated layout so binds skip findViewById.
     */
    class AvatarBillHolder extends RecyclerView.ViewHolder {
        RelativeLayout background;
        ImageView icon;
        ImageView ownedBadge;
        TextView nameText;
        TextView timeText;
        TextView costText;
        public AvatarBillHolder(View itemView) {
            super(itemView);
            background = (RelativeLayout) itemView.findViewById(R.id.item_avatar_bill_icon_bg);
            icon = (ImageView) itemView.findViewById(R.id.item_avatar_bill_icon);
            ownedBadge = (ImageView) itemView.findViewById(R.id.item_avatar_bill_icon_own);
            nameText = (TextView) itemView.findViewById(R.id.item_avatar_bill_name);
            timeText = (TextView) itemView.findViewById(R.id.item_avatar_bill_time);
            costText = (TextView) itemView.findViewById(R.id.item_avatar_bill_cost);
        }
    }
}
