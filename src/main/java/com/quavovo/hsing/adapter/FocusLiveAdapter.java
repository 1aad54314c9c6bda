/*
 * Turns a mixed list of items into three kinds of rows: String titles, LiveModule rows that hold a
 * nested two-column staggered grid of rooms, and UserModule rows that hold a nested vertical list
 * of users. getItemViewType maps each item's class to a type code, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder copies the module's list into that holder's own list and
 * refreshes the nested adapter. Clicks reach the caller's ItemClickListener through onClick, which
 * reads the row position from a view tag. GridSpacingDecoration gives the room grid wide outer
 * gutters, narrow inner gutters and a smaller bottom margin on its last row.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.LiveKRoom;
import com.quavovo.hsing.model.LiveModule;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.model.UserModule;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class FocusLiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, ItemClickListener {

    /**
     * The caller's list is kept by reference, so whoever changes it must also notify this adapter.
     */
    private ArrayList<Object> items;
    private ItemClickListener listener;
    private Context context;

    public FocusLiveAdapter(ArrayList<Object> items, Context context, ItemClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 1003: 标题, 1004: 在线直播, 1005: 离线用户
    @Override
    public int getItemViewType(int position) {
        // Every class other than LiveModule and UserModule maps to the title code 1003, and
        // onBindViewHolder then casts the item to String, so items must be one of these three
        // types.
        Object model = items.get(position);
        if (model instanceof LiveModule) {
            return 1004;
        } else if (model instanceof UserModule) {
            return 1005;
        } else if (model instanceof String) {
            return 1003;
        } else {
            return 1003;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object model = items.get(position);
        switch (getItemViewType(position)) {
            case 1003:
                String title = (String) model;
                HeadViewHolder headViewHolder = (HeadViewHolder) holder;
                headViewHolder.titleText.setText(title);
                break;
            case 1004:
                LiveModule module = (LiveModule) model;
                ArrayList<LiveKRoom> rooms = module.getLiveList();
                if (!rooms.isEmpty()) {
                    OnlineLiveViewHolder liveViewHolder = (OnlineLiveViewHolder) holder;
                    // The list is cleared and refilled in place because the nested adapter was
                    // built around this same list instance; assigning a new list here would leave
                    // the nested adapter showing the old one.
                    liveViewHolder.rooms.clear();
                    liveViewHolder.rooms.addAll(rooms);
                    liveViewHolder.adapter.notifyDataSetChanged();
                }
                break;
            case 1005:
                UserModule userModule = (UserModule) model;
                ArrayList<UserItem> users = userModule.getUserList();
                if (!users.isEmpty()) {
                    OfflineUserViewHolder followViewHolder = (OfflineUserViewHolder) holder;
                    followViewHolder.users.clear();
                    followViewHolder.users.addAll(users);
                    followViewHolder.adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1003:
                View headView = LayoutInflater.from(context).inflate(R.layout.item_focus_live_head, parent, false);
                return new HeadViewHolder(headView);
            case 1004:
                View liveView = LayoutInflater.from(context).inflate(R.layout.item_focus_live_online, parent, false);
                return new OnlineLiveViewHolder(liveView);
            case 1005:
                View userView = LayoutInflater.from(context).inflate(R.layout.item_focus_live_offline, parent, false);
                return new OfflineUserViewHolder(userView);
        }
        // getItemViewType only returns 1003, 1004 or 1005, so this return is not reached through
        // this adapter's own type mapping.
        return null;
    }

    @Override
    public void onItemClick(int botton, int position) {

    }

    @Override
    public void onClick(View view) {
        // Room tiles store their position under the keyed tag item_kroom_total_layout, while other
        // views use the plain tag; in both cases the tag must hold an Integer, or the cast fails.
        int id = view.getId();
        if (id == R.id.item_kroom_total_layout) {
            listener.onItemClick(view.getId(), (Integer) view.getTag(R.id.item_kroom_total_layout));
        } else {
            listener.onItemClick(view.getId(), (Integer) view.getTag());
        }
    }

    public class HeadViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;

        public HeadViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.head_tv);
            // This text is only a default, because onBindViewHolder replaces it with the item's
            // title string.
            titleText.setText(ResourceManager.getInstance().getString(R.string.inshow));
        }
    }

    public static class OnlineLiveViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        ArrayList<LiveKRoom> rooms;
        FocusLiveAdapter2 adapter;

        public OnlineLiveViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.focus_live_online_rv);
            rooms = new ArrayList<>();
            // The nested adapter and this holder share the rooms list, which onBindViewHolder
            // refills for each bind.
            adapter = new FocusLiveAdapter2(rooms, itemView.getContext(), false);
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            //RecyclerView添加自定义大小item分割线
            recyclerView.addItemDecoration(new GridSpacingDecoration());
            // GridSpacingDecoration casts this layout manager and its layout params to the
            // staggered-grid types, so the two must stay paired.
            RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    public static class OfflineUserViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;
        ArrayList<UserItem> users;
        FocusAnchorAdapter adapter;

        public OfflineUserViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.focus_live_offline_rv);
            users = new ArrayList<>();
            adapter = new FocusAnchorAdapter(users);
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            // The layout manager is built from the application instance, not from the item view's
            // context.
            recyclerView.setLayoutManager(new LinearLayoutManager(HSingApplication.getInstance()));
            recyclerView.setAdapter(adapter);
        }
    }

    //RecyclerView添加自定义大小item分割线
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * All four spacings are pixel values, converted once from dp when the decoration is
         * constructed; the int cast truncates, so at density 3.0, 5.33dp becomes 15.99 and then 15
         * px, and 14.67dp becomes 44 px.
         */
        protected int smallSpacing;
        protected int largeSpacing;
        protected int topSpacing;
        protected int bottomSpacing;


        public GridSpacingDecoration() {
            Context context = HSingApplication.getInstance();
            smallSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.33f, context.getResources().getDisplayMetrics());
            largeSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.67f, context.getResources().getDisplayMetrics());
            topSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.getResources().getDisplayMetrics());
            bottomSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.67f, context.getResources().getDisplayMetrics());

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) parent.getLayoutManager();
            int currentPosition = params.getViewAdapterPosition();
            int lane = params.getSpanIndex();
            int count_ = lm.getItemCount();
            // When the grid has no items, outRect keeps whatever super.getItemOffsets set and no
            // spacing is added.
            if (count_ == 0) {
                return;
            }
            //最后一行使用较小的底部间距
            int itemMargin_ = bottomSpacing;
            // With an even count the last two positions share the final row, and with an odd count
            // only the last one does. For example, with 6 items, positions 4 and 5 get 7.33dp;
            // with 5 items, only position 4 does.
            if (count_ % 2 == 0) {
                if (currentPosition == count_ - 1) {
                    itemMargin_ = ScreenUtils.dipToPx(7.33f);
                } else if (currentPosition == count_ - 2) {
                    itemMargin_ = ScreenUtils.dipToPx(7.33f);
                }
            } else {
                if (currentPosition == count_ - 1) {
                    itemMargin_ = ScreenUtils.dipToPx(7.33f);
                }
            }
            // Positions 0 and 1 form the first row. topSpacing is 0dp, so this currently adds
            // nothing.
            int top_ = currentPosition == 0 || currentPosition == 1 ? topSpacing : 0;
            int left_;
            int right_;
            // Span 1 is the right column, so its small gap faces inward and its large gap faces
            // the screen edge; span 0 is the reverse. This makes the gap between the two columns
            // twice smallSpacing, about 10.66dp, and each outer edge 14.67dp.
            if (lane % 2 != 0) {
                left_ = smallSpacing;
                right_ = largeSpacing;
            } else {
                left_ = largeSpacing;
                right_ = smallSpacing;
            }

            outRect.set(left_, top_, right_, itemMargin_);
        }

    }

}
