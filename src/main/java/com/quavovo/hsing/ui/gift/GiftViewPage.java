/*
 * Renders one tab of the gift panel by splitting a gift list into GiftGridView pages of pageSize
 * items (8 by default) kept in the inherited pages list. setGifts copies and filters a list and
 * rebuilds the pages. onItemClick maps a tap on the current page to a list index, then either
 * selects the gift through its GiftInputLayout or clears the selection for special gifts. The
 * pkMode flag is pushed to each page's GiftAdapter whenever pages are rebuilt or the mode changes.
 */
package com.quavovo.hsing.ui.gift;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.GiftResManager;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.BaseViewPage;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class GiftViewPage extends BaseViewPage {

    private GiftInputLayout inputLayout;
    private GridView gridView;
    private boolean pkMode = false;
    private NoDataView2 noDataView;
    private ArrayList<FriendsSongMenuGiftItem> gifts;
    private AdapterView.OnItemClickListener mlistener;
    private int pageSize = 8;
    public GiftViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        // The page itself handles item clicks; mlistener is handed to every grid created later in
        // createAdapter.
        setOnItemClickListener(this);
        gifts = new ArrayList<>();
        pages = new ArrayList<>();
        super.initViews();
        noDataView = (NoDataView2) findViewById(R.id.no_data);
        noDataView.setNoDataText(HSingApplication.getAppString(R.string.no_data));
    }

    protected GiftGridView createAdapter(int page, ArrayList<FriendsSongMenuGiftItem> gifts, int pageSize) {
        return new GiftGridView(getContext(), page, mlistener, gifts, pageSize);
    }

    /**
     * Page count is the ceiling of size / pageSize: 19 gifts at 8 per page give 2 + 1 = 3 pages,
     * and 16 give 2. An empty list gives no pages and shows the no-data view, while null changes
     * nothing.
     */
    private void layoutPages(ArrayList<FriendsSongMenuGiftItem> gifts, int pageSize) {
        if(gifts == null) return;
        int size = gifts.size();
        boolean rem = size % pageSize != 0;
        noDataView.setVisibility(size == 0 ? VISIBLE : GONE);
        pageCount = size / pageSize + (rem ? 1 : 0);

        if (pages != null) {
            pages.clear();
        } else {
            pages = new ArrayList<GridView>();
        }
        for (int p = 0; p < pageCount; p++) {
            GridView gridView = createAdapter(p, gifts, pageSize);
            pages.add(gridView);
        }
        rebuildPointers(false, false);

        if (pages != null && pages.size() > 0) {
            for (GridView grid : pages) {
                ((GiftAdapter)grid.getAdapter()).setPKMode(pkMode);
            }
        }
    }

    /**
     * Notifies only the grid last passed to setSelectedView.
     */
    public void refresh() {
        ((GiftAdapter) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Only the first page's adapter is told to redraw.
     */
    public void notifyPageChanged() {
        if (pages != null && pages.size() > 0) {
            ((GiftAdapter) pages.get(0).getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is relative to the visible grid, so pageSize 8, currentPage 2 and position 3
        // give index 19; cells past the end of the list are ignored.
        int index = pageSize * currentPage + position;
        if (index >= gifts.size()) {
            return;
        }
        FriendsSongMenuGiftItem gift = gifts.get(index);

        // A free ticket while the room manager reports not expired is not selected; clearing first
        // makes sendGift post a null gift, announcing an empty selection.
        if(gift.isFreeTicket() && !KRoomManager.getInstance().isExpired()){
            inputLayout.clearSelection();
            inputLayout.sendGift(0);
            return;
        }
        
        // A gift with a resource URL whose resource is not yet downloaded cannot be chosen until
        // it is.
        if (!TextUtils.isEmpty(gift.resource_url) && !GiftResManager.getInstance().hasResource(gift.resource_idx)) {
            ToastUtils.showText(getContext(), ResourceManager.getInstance().getString(R.string.resources_loading));
            inputLayout.clearSelection();
            inputLayout.sendGift(0);
            return;
        }
        
        // Global gifts are announced with event -112 instead of being selected on this page.
        if(gift.isGlobalGift()){
            EventBus.getInstance().post(new EventBus.EventMessage(-112));
            inputLayout.clearSelection();
            inputLayout.sendGift(0);
            return;
        }
        
        // Order matters: highlight first, then record the gift, then resetSelection, which reads
        // that gift to pick presets and posts the first quantity.
        inputLayout.onPageItemSelected(this, parent, position);
        inputLayout.selectGift(index, gift);
        inputLayout.resetSelection();
    }

    public void setGiftInputLayout(GiftInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }
    public void setNoDataText(String label) {
        noDataView.setNoDataText(label);
    }
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mlistener = listener;
    }

    public void setPKMode(boolean mode) {
        pkMode = mode;
        if (pages != null && pages.size() > 0) {
            for (GridView grid : pages) {
                ((GiftAdapter)grid.getAdapter()).setPKMode(mode);
            }
        }
    }

    /**
     * Sets how many gifts are shown on each page.
     * @param pageSize
     */
    public void setPageSize(int pageSize){
        this.pageSize = pageSize;
    }

    /**
     * A null view clears the highlight on every grid; otherwise the matching grid highlights
     * position and all others get -1. The view is also kept for refresh.
     */
    public void setSelectedView(View view, int position) {
        gridView = (GridView)view;
        if (view != null) {
            for (GridView grid : pages) {
                if (grid == view) {
                    ((GiftGridView)grid).setSelection(position);
                } else {
                    ((GiftGridView)grid).setSelection(-1);
                }
            }
        } else if (pages != null){
            for (GiftGridView adapter : ((ArrayList<GiftGridView>) (ArrayList) pages)) {
                adapter.setSelection(-1);
            }
        }
    }

    /**
     * Null is ignored, and the list is copied into this page's own list. For type 1 when the
     * room's pk property is not 1, free tickets are removed. Pages are then rebuilt with the
     * current pageSize.
     */
    public void setGifts(ArrayList<FriendsSongMenuGiftItem> giftList, int type) {
        if (giftList == null) return;
        gifts.clear();
        if (giftList.size() != 0)
            gifts.addAll(giftList);
        if (type == 1 &&
                KRoomJNI.fetchKRoomInfo().getPropers().getPk() != 1) {
            ArrayList<FriendsSongMenuGiftItem> removeItems = new ArrayList<FriendsSongMenuGiftItem>();
            for (FriendsSongMenuGiftItem gift : gifts) {
                if (gift.isFreeTicket()) {
                    removeItems.add(gift);
                }
            }
            gifts.removeAll(removeItems);
        }
        layoutPages(gifts, pageSize);
    }
}
