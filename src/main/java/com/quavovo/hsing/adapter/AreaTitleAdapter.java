/*
 * Puts a fixed title row in front of a recommendation grid. Position 0 is the title (view type
 * 101), and every later position is a grid item (type 1) drawn by the superclass with its index
 * shifted down by one. The title shows the chosen area name, or the all_area string when no name
 * is set. It also holds a change-zone text, whose clicks go to the superclass's itemClickListener,
 * and an icon that drops down a ChartsDialog. setAreaName updates the title and rebinds
 * everything, and getItemCount keeps the title row counted even when the list is empty.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.dialog.ChartsDialog;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * 带有更换地区title条的适配器
 */
public class AreaTitleAdapter extends RecommendGridAdapter {

    private String areaName;
    /**
     * The dialog is created once per adapter and reused for every tap on the title icon.
     */
    private ChartsDialog areaPopup;

    public AreaTitleAdapter(Context context, ArrayList<SongFriendsCircleItem> songerList) {
        super(context, songerList);
        areaPopup = new ChartsDialog(context);
    }

    @Override
    public int getItemCount() {
        // With an empty list only the title row is counted, so the title stays visible while there
        // is no data.
        if (getListSize() == 0) {
            return getHeaderCount();
        } else {
            return super.getItemCount();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the change-zone text go to itemClickListener; every other click goes to the
        // superclass.
        if (v.getId() != R.id.color_tv) {
            // 没有更换频道的按钮的点击
            super.onClick(v);
        } else {
            // itemClickListener belongs to the superclass and may be unset; in that case the click
            // is dropped.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if(holder.getItemViewType() == 101) {
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if(holder.getItemViewType() == 101) {
        }
    }
    
    
    /**
     * @param areaName 地区title页面
     */
    public void setAreaName(String areaName) {
        this.areaName = areaName;
        // A null name means all areas. showZone becomes true, and on the next bind the title falls
        // back to the all_area string.
        showZone = this.areaName == null;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only types 1 and 101 build a holder. getItemType produces no other value, and the base
        // adapter creates the footer type -100 itself before this method is reached.
        switch (viewType) {
            case 1: {
                holder = super.createItemViewHolder(parent, viewType);
                break;
            }
            case 101: {
                View convertView = inflater.inflate(R.layout.include_title_left_color_with_btn, parent, false);
                holder = new AreaTitleViewHolder(convertView);
                break;
            }
            default:
                break;
        }
        return holder;
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 1: {
                // One is subtracted for the title row, so adapter position 3 binds list entry 2.
                bindRecommendItem(holder, position - 1);
                break;
            }
            case 101: {
                AreaTitleViewHolder titleHolder = (AreaTitleViewHolder) holder;

                ViewGroup.LayoutParams layoutParams = titleHolder.rootView.getLayoutParams();
                // In a staggered grid the title is made full-span, so it stretches across all
                // columns instead of taking a single cell.
                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams sGLayoutParams = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                    sGLayoutParams.setFullSpan(true);
                }

                if (areaName != null) {
                    titleHolder.titleText.setText(areaName);
                } else {
                    titleHolder.titleText.setText(ResourceManager.getInstance().getString(R.string.all_area));
                }
                titleHolder.colorText.setText(ResourceManager.getInstance().getString(R.string.change_zone));
                titleHolder.colorText.setOnClickListener(this);

                // A new listener is attached on each bind. It opens the shared areaPopup anchored
                // to the icon, with a horizontal offset of -146 dp when
                // ApiConfig.isGosingChannel() is true and -37 dp otherwise, and a vertical offset
                // of 2.67 dp.
                titleHolder.toastIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ApiConfig.isGosingChannel()){
                            areaPopup.showAsDropDown(v, ScreenUtils.dipToPx(-146), ScreenUtils.dipToPx((float) 2.67));
                        } else {
                            areaPopup.showAsDropDown(v, ScreenUtils.dipToPx(-37), ScreenUtils.dipToPx((float) 2.67));
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public int getItemType(int position) {
        // Position 0 is always the title row, and every other position is a grid item.
        if (position == 0) {
            return 101;
        } else {
            return 1;
        }
    }

    /**
     * 获取头部item个数，地区title条固定占一个头部
     */
    @Override
    public int getHeaderCount() {
        // The count is fixed at 1 whether or not there is data, matching the title row that
        // getItemType places at position 0.
        return 1;
    }

    public static class AreaTitleViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        private TextView titleText, colorText;
        private ImageView toastIcon;

        public AreaTitleViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText = (TextView) itemView.findViewById(R.id.include_title_tv);
            colorText = (TextView) itemView.findViewById(R.id.color_tv);
            // When ApiConfig.appName equals gosing, the change-zone text is removed from the
            // layout, leaving only the title and the icon.
            if (ApiConfig.appName.equals("gosing")){
                colorText.setVisibility(TextView.GONE);
            }
            toastIcon = (ImageView) itemView.findViewById(R.id.include_title_toast);
        }
    }

}
