/*
 * Small popup showing a horizontal row of round audience avatars under a fixed title. The
 * constructor builds a fixed-height window with no background dim and a RecyclerView backed by the
 * dialog's own list. show displays the popup at the given position, then copies the supplied users
 * into that list and refreshes the adapter. The adapter loads each user's small head image through
 * the shared image loader.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.card.BasePopupWindow;

import java.util.ArrayList;

public class SpyAudienceDialog extends BasePopupWindow {

    private Context context;
    /**
     * Owned by the dialog; show replaces its contents, so later changes to the caller's list are
     * not seen.
     */
    private ArrayList<GRoomUserInfo> audienceList;
    private AudienceAdapter adapter;
    private RecyclerView recyclerView;

    public SpyAudienceDialog(Context context) {
        super(context);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_spy_audience, null);
        ((TextView)contentView.findViewById(R.id.tv_spy_audience)).setText(ResourceManager.getInstance().getString(R.string.spy_audience));
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // The height is fixed at 61.3 dp while the width wraps the row.
        setHeight(ScreenUtils.dipToPx(61.3f));
        setAnimationStyle(-1);
        setDimBackground(false);

        audienceList = new ArrayList<>();
        adapter = new AudienceAdapter();

        recyclerView = contentView.findViewById(R.id.dialog_spy_audience_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item except the first gets a 9.33 dp gap on its left, so three avatars
                // have two gaps.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.left = ScreenUtils.dipToPx(9.33f);
                } else {
                    outRect.left = 0;
                }
            }
        });
    }

    /**
     * audiences must not be null, because addAll on a null list throws. The list is copied after
     * the popup is shown, and an empty list gives an empty row.
     */
    public void show(ArrayList<GRoomUserInfo> audiences, View anchor, int gravity, int x, int y) {
        super.showAtLocation(anchor, gravity, x, y);

        audienceList.clear();
        audienceList.addAll(audiences);
        adapter.notifyDataSetChanged();
    }

    class AudienceViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView avatarView;

        public AudienceViewHolder(View itemView) {
            super(itemView);
            // The root of the item layout must be a RoundImageView, or this cast fails.
            avatarView = (RoundImageView)itemView;
        }
    }

    class AudienceAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return audienceList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudienceViewHolder audienceViewHolder = (AudienceViewHolder)holder;
            // Uses each user's small head image with the app's default display options.
            ImageLoader.getInstance().displayImage(audienceList.get(position).getSmallHeadImg(), audienceViewHolder.avatarView, HSingApplication.optionsDefault);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_dialog_spy_audience, parent, false);
            return new AudienceViewHolder(itemView);
        }
    }
}
