/*
 * Fills a list of strings in one of two modes. In mode 1 each row shows plain text with a start
 * margin and no icon. In mode 2 the rows show search history newest first, each with an icon,
 * followed by one extra centered row for clearing the history. For any other mode value, the count
 * still equals the item count, but getView leaves the inflated rows unfilled. getItem returns
 * null, so callers work from the position.
 */
package com.quavovo.hsing.adapter;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * 热门搜索适配器
 *
 */
public class HotSearchAdapter extends BaseAdapter{

    private String[] items;
    /**
     * Only 1 and 2 change how rows look.
     */
    private int mode;

    public HotSearchAdapter(String[] items, int mode){
        this.items = items;
        this.mode = mode;
    }

    public void setItems(String[] items){
        this.items = items;
    }

    @Override
    public int getCount() {
        if(items != null){
            // 搜索历史模式多一项“清空搜索历史”
            if(mode == 2){
                // Example: 3 history items in mode 2 give 4 rows, and position 3 is the clear row.
                return items.length + 1;
            }else {
                return items.length;
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchHolder holder;
        // Each inflated row keeps its SearchHolder as a tag, so recycled rows skip the
        // findViewById lookups.
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_search_list_item,parent,false);
            holder = new SearchHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.search_iv);
            holder.labelView = (TextView) convertView.findViewById(R.id.search_tv);
            convertView.setTag(holder);
        }else {
            holder = (SearchHolder) convertView.getTag();
        }

        if(mode == 1){
            holder.iconView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.labelView.getLayoutParams();
            // setMarginStart exists only from API 17 on, so older devices set leftMargin instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                layoutParams.setMarginStart(ScreenUtils.dipToPx(11.33f));
            }else {
                layoutParams.leftMargin = ScreenUtils.dipToPx(11.33f);
            }
            holder.labelView.setText(items[position]);
        }else if(mode == 2){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.labelView.getLayoutParams();
            // Only the extra last row can have position equal to items.length.
            if(position == items.length){
                // 清空搜索历史
                holder.iconView.setVisibility(View.GONE);
                // A recycled row may come back as either kind, so the icon, centering rule, color,
                // size and text are set on both branches. addRule with 0 removes the centering
                // again.
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.labelView.setTextColor(parent.getResources().getColor(R.color.orange));
                holder.labelView.setTextSize(13.33f);
                holder.labelView.setText(ResourceManager.getInstance().getString(R.string.clear_search_history));
            }else {
                holder.iconView.setVisibility(View.VISIBLE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                holder.labelView.setTextColor(parent.getResources().getColor(R.color.black));
                holder.labelView.setTextSize(15.33f);
                // 倒序显示搜索历史
                holder.labelView.setText(items[items.length - position - 1]);
            }
        }
        return convertView;
    }

    class SearchHolder{
        ImageView iconView;
        TextView labelView;
    }
}
