/*
 * Shows a bottom share popup whose channel grid comes from ShareProvider and whose clicks go to a
 * caller-supplied IShareCallback. The constructor inflates the layout, fills a four-column grid
 * and sets the title, and reloadItems can later refill the same list, optionally without friend
 * entries. Picking a channel calls ShareItem.share with the current callback and then closes the
 * popup. The cancel button or a tap above the panel only closes it.
 */
package com.quavovo.hsing.ui.songfriends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ShareAdapter;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ShareProvider;
import com.quavovo.hsing.views.card.BasePopupWindow;

import java.util.ArrayList;

/**
 * 分享选择弹出窗口
 */
public class ShareChannelDialog extends BasePopupWindow implements
        View.OnTouchListener, View.OnClickListener, ShareAdapter.OnShareItemClickListener {
    private View popView;

    private RecyclerView shareGrid;
    private TextView titleView;
    private ShareItem.IShareCallback callback;

    private ShareAdapter adapter;
    /**
     * Final so that reloadItems rebuilds this same list in place; the constructor hands this list
     * to the adapter.
     */
    private final ArrayList<ShareItem> items;

    public ShareChannelDialog(Activity activity, ShareItem.IShareCallback callback, String title) {
        super(activity);
        this.callback = callback;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = layoutInflater.inflate(R.layout.friends_song_share_pop, null);
        setContentView(popView);
        popView.setOnTouchListener(this);

        TextView cancelButton = (TextView) popView.findViewById(R.id.pop_layout_cancel);
        cancelButton.setText(ResourceManager.getInstance().getString(R.string.cancel));
        cancelButton.setOnClickListener(this);

        items = ShareProvider.create().getShareItems(0);

        adapter = new ShareAdapter(activity.getApplicationContext(), items);
        adapter.setOnShareItemClickListener(this);
        shareGrid = (RecyclerView) popView.findViewById(R.id.friend_song_share_pop_gridview);

        shareGrid.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(HSingApplication.getInstance(), 4);
        shareGrid.setLayoutManager(layoutManager);
        shareGrid.setItemAnimator(null);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Positions 0 to 3 fill the first row of the four-column grid, so only later rows
                // get the 19.33dp top gap.
                if (position > 3) {
                    outRect.top = ScreenUtils.dipToPx(19.33f);
                }
            }
        };
        shareGrid.addItemDecoration(itemDecoration);

        titleView = (TextView) popView.findViewById(R.id.window_title);
        // This default text is replaced by a non-empty title, and it is hidden along with the view
        // when the title is empty, so it never shows as set.
        titleView.setText(ResourceManager.getInstance().getString(R.string.share_to));
        if(!TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the callback that onShareItemClick passes to ShareItem.share for clicks made after
     * this call.
     */
    public void setCallback(ShareItem.IShareCallback callback) {
        this.callback = callback;
    }

    /**
     * 分享项是否隐藏好友分享项
     */
    public void reloadItems(boolean hideFriends) {
        // Refetches the full list first, so a call with hideFriends false restores friend entries
        // removed by an earlier call.
        items.clear();
        items.addAll(ShareProvider.create().getShareItems(0));
        if(hideFriends) {
            // Walks a copy because items.remove shifts the remaining entries; removing while
            // indexing items itself would skip the entry after each removed one.
            ArrayList<ShareItem> temp = new ArrayList<>();
            temp.addAll(items);
            for(int i = 0 ; i < temp.size(); i++) {
                ShareItem item = temp.get(i);
                if(item.mType == 0) {
                    items.remove(item);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_layout_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A release above the panel's top edge dismisses the popup, and returning true consumes
        // every touch on the root view.
        int height = popView.findViewById(R.id.pop_layout).getTop();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < height) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public void onShareItemClick(ShareItem item) {
        ShareItem.share(item.mType, callback);
        dismiss();
    }

}
