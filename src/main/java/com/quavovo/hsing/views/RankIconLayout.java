package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.RankIconAdapter;

import java.util.ArrayList;

/**
 * Pages of four-column icon grids on BaseViewPage: onFinishInflate sets the dot drawables and the
 * four fixed shortcut items. populatePages splits the items into GridViews and hands them to the
 * base class's initViews and refresh. updateItemTitle renames the item with id 1 and refreshes
 * every page's adapter, so it relies on both steps having run.
 */
public class RankIconLayout extends BaseViewPage {
    private ArrayList<RankIconAdapter.RankIconItem> items;
    public RankIconLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void populatePages(AdapterView.OnItemClickListener clickListener) {
        pages = new ArrayList<>(pageCount);
        // Integer division gives the page count; with the four items built here, it is 4/5 + 1 = 1
        // page.
        pageCount = items.size() / 5 + 1;
        for (int i = 0; i < pageCount; i++) {
            int begin = i * 4;
            // Each page takes the items from i*4 up to i+4, capped at the list size; with four
            // items, page 0 shows indices 0 to 3.
            int end = items.size() > (i + 4) ? (i + 4) : items.size();
            GridView view = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.simple_gridview, pager, false);
            // The adapter holds the same item objects as items, so a title set later shows after
            // notifyDataSetChanged.
            view.setAdapter(new RankIconAdapter(getContext(), items.subList(begin, end), clickListener));
            view.setNumColumns(4);
            pages.add(view);
        }
        super.initViews();
        super.refresh();
    }

    public void updatePointers() {
        selectedDotRes = R.drawable.shape_circle_orange;
        normalDotRes = R.drawable.shape_circle_gray;
        RankIconAdapter.RankIconItem mActivity = new RankIconAdapter.RankIconItem(5, R.string.activity, R.drawable.icn_activity);
        RankIconAdapter.RankIconItem mChallenge = new RankIconAdapter.RankIconItem(1, R.string.hsing_good_voice, R.drawable.icn_goodvoice);
        RankIconAdapter.RankIconItem mNewSong = new RankIconAdapter.RankIconItem(3, R.string.new_song_list, R.drawable.new_song_rank);
        RankIconAdapter.RankIconItem mNearBy = new RankIconAdapter.RankIconItem(7, R.string.nearby, R.drawable.home_nearby);

        items = new ArrayList<>();
        items.add(mActivity);
        items.add(mChallenge);
        items.add(mNewSong);
        items.add(mNearBy);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        updatePointers();
    }

    public void updateItemTitle(String title) {
        for (RankIconAdapter.RankIconItem item : items) {
            // Id 1 is the item built with the hsing_good_voice title.
            if (item.id == 1) {
                item.setTitle(title);
                break;
            }
        }
        for (GridView pag : pages) {
            ((RankIconAdapter) pag.getAdapter()).notifyDataSetChanged();
        }
    }
}
