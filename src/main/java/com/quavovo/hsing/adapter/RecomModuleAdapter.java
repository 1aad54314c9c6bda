/*
 * The adapter keeps one grid layout manager and one RecommendAdapter per holder, and on later
 * binds it only changes the span count and the song data. It is also the click listener of every
 * inner grid. Because each grid is given its module's position, a click comes back with both the
 * song index and the module, and onItemClick opens FriendsSongActivity with all of that module's
 * song ids. A row's "more" link opens BaseWebViewActivity at the module's detail URL.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Each row is a module with a title, a "more" link and a nested grid of songs. Grid clicks come
 * back through onItemClick.
 */
public class RecomModuleAdapter extends BaseLoadMoreAdapter implements RecommendAdapter.OnItemClickListener {

    private Context context;
    private ArrayList<RecomModule> modules;

    public RecomModuleAdapter(Context context, ArrayList<RecomModule> modules, ItemClickListener listener) {
        this.context = context;
        this.modules = modules;
        setItems(modules);
    }

    @Override
    public int getItemCount() {
        // The count is just the number of modules.
        return modules.size();
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup p, int viewType) {
        // Left and right padding of 5.33dp is added in code to every module row.
        View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.include_recom_module, p, false);
        view.setPadding(ScreenUtils.dipToPx(5.33f), 0, ScreenUtils.dipToPx(5.33f), 0);
        return new RecomModuleViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder( RecyclerView.ViewHolder holder, final int position) {
        RecomModuleViewHolder holder_ = (RecomModuleViewHolder) holder;

        final RecomModule module = modules.get(position);
        holder_.moduleName.setText(module.getModuleName());

        holder_.moreText.setTag(position);
        holder_.moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the module captured when the row was bound. It passes that module's rank
                // item detail URL and sets both web view flags to true.
                Intent more = new Intent(context, BaseWebViewActivity.class);
                more.putExtra("base_webview_url", module.getRankItem().mDetailUrl);
                more.putExtra("isJump2FirstPage", true);
                more.putExtra("isNoShowBottomTool", true);
                context.startActivity(more);
            }
        });

        // perLine becomes the grid's column count; for example, 3 lays the songs out three to a
        // row.
        int perLine = module.getPerline();
        // The grid is created once per holder. On a later bind its span count is set to the
        // per-line count of the module now bound.
        if (holder_.recycler.getLayoutManager() == null) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, perLine);
            holder_.recycler.setLayoutManager(layoutManager);
        } else {
            ((GridLayoutManager) holder_.recycler.getLayoutManager()).setSpanCount(perLine);
        }
        // The inner adapter is created only once per holder and registered with this adapter as
        // its click listener. Each bind gives it the current module's songs and position, and that
        // position comes back as pos in onItemClick.
        if (holder_.recycler.getAdapter() == null) {
            RecommendAdapter adapter = new RecommendAdapter(context);
            adapter.setOnItemClickListener(this);
            holder_.recycler.setAdapter(adapter);
            adapter.setSongData(module.getSongList(), position, 3, true);
        } else {
            RecommendAdapter adapter = (RecommendAdapter) holder_.recycler.getAdapter();
            adapter.setSongData(module.getSongList(), position, 3, true);
        }
    }

    @Override
    public void onItemClick(View v, int index, int pos) {
        // ids keeps the song order, so index points at the tapped song inside extra_ids. For songs
        // A, B and C with B tapped, extra_ids holds the ids of A, B and C and extra_position is 1.
        // A null song list sends an empty id list with the index unchanged.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<SongFriendsCircleItem> circleItems = modules.get(pos).getSongList();
        if (circleItems != null) {
            for (int i = 0; i < circleItems.size(); i++) {
                ids.add(circleItems.get(i).mSong.SongId);
            }
        }
        Intent intent = new Intent(context, FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", index);
        context.startActivity(intent);
        Analytics.reportTypedEvent("home_recommned_gdv_detail", "");
    }

    @Override
    protected int getItemType(int pos) {
        // Every module row reports the same item type, -101, to the base adapter.
        return -101;
    }

    public class RecomModuleViewHolder extends RecyclerView.ViewHolder {

        private TextView moduleName;
        private TextView moreText;
        private RecyclerView recycler;

        public RecomModuleViewHolder(View itemView) {
            super(itemView);

            moduleName = (TextView) itemView.findViewById(R.id.recom_module_name);
            moreText = (TextView) itemView.findViewById(R.id.recom_module_more_tv);
            recycler = (RecyclerView) itemView.findViewById(R.id.recom_module_recycler);
            // Turning off nested scrolling leaves the scrolling to the outer list, so the inner
            // grid does not consume scroll gestures itself.
            recycler.setNestedScrollingEnabled(false);
            // Added once when the holder is built, so rebinding does not stack decorations. It
            // gives each grid cell 2.67dp of space on its left and right.
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    //得到position
                    int position = parent.getChildLayoutPosition(view);
                    outRect.left = ScreenUtils.dipToPx(2.67f);
                    outRect.right = ScreenUtils.dipToPx(2.67f);
                }

                @Override
                public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDrawOver(c, parent, state);
                    Paint mDividerPaint = new Paint();
                    mDividerPaint.setAntiAlias(true);
                    mDividerPaint.setColor(context.getResources().getColor(R.color.divider_color));
                }
            });
        }
    }

}
