/*
 * Shows a load-more list of people who listened, one row each with an avatar, a nickname with an
 * identity mark and how long ago they listened. The list goes both to a field here and to the base
 * adapter through setItems. The base class calls createItemViewHolder and bindItemViewHolder. A
 * tap on a row's outer layout comes back to onClick, which reads the position stored under the
 * layout's id and hands the id and position to the listener set by setListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.ListenerItem;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoundImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ListenerAdapter extends BaseLoadMoreAdapter implements View.OnClickListener {
    private ItemClickListener clickListener;
    private ArrayList<ListenerItem> listenerItems;
    private Context context;
    public ListenerAdapter(Context context, ArrayList<ListenerItem> listenerItems) {
        this.context = context;
        this.listenerItems = listenerItems;
        // The base class gets the same list object, so it and listenerItems stay in step.
        setItems(listenerItems);

        new ForegroundColorSpan(0xff999999);
        new ForegroundColorSpan(0xffff8022);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_listen_person, parent, false);
        return new ListenerViewHolder(view);
    }

    @Override
    protected int getItemType(int position) {
        // Every row uses one layout, so the type is always 0.
        return 0;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.total_llayout){
            // The position is read with the same tag key used in bindItemViewHolder. A listener
            // must have been set through setListener before the first tap.
            clickListener.onItemClick(v.getId(),(int) v.getTag(v.getId()));
        }
    }

    /**
     * Inner (non-static) holder for the view_listen_person layout; layout is the row's outer
     * container and the only view that gets a click listener.
     */
    public class ListenerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        RoundImageView avatarView;
        NickLayout nickLayout;
        TextView timeView;

        public ListenerViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.total_llayout);
            avatarView = view.findViewById(R.id.avatar);
            nickLayout = view.findViewById(R.id.nick_layout);
            timeView = view.findViewById(com.facebook.R.id.time);
        }
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes listenerItems directly, the same list given to setItems.
        ListenerItem item = listenerItems.get(position);
        ListenerViewHolder item_holder = (ListenerViewHolder) holder;
        ImageLoader.getInstance().displayImage(item.getUserinfo().getMiddleHeadImg(),item_holder.avatarView);
        item_holder.avatarView.setRing(0.33f,0xFFE4E4E4);
        item_holder.nickLayout.setNick(item.getUserinfo().nick);
        ((LinearLayout.LayoutParams)item_holder.nickLayout.getNickTextView().getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        item_holder.nickLayout.requestLayout();
        item_holder.nickLayout.setIdentity(item.getUserinfo().mIdentity);
        // Caps the nickname block at 104dp and sets a 15.33dp text size on each bind, so recycled
        // rows all look alike.
        item_holder.nickLayout.setMaxWidth(ScreenUtils.dipToPx(104));
        item_holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP,15.33f);

        // The stored listen time is multiplied by 1000 before relative formatting, e.g. 90 becomes
        // 90000.
        long str_time = Long.valueOf(item.getListen_time()) * 1000;
        String str = TimeFormatter.formatRelativeFull(HSingApplication.getInstance(), str_time);
        item_holder.timeView.setText(str);
        item_holder.layout.setOnClickListener(this);
        // The position is stored under the key R.id.total_llayout instead of the plain tag;
        // onClick reads it back with the same key.
        item_holder.layout.setTag(R.id.total_llayout,position);
    }

    public void setListener(ItemClickListener listener) {
        clickListener = listener;
    }
}
