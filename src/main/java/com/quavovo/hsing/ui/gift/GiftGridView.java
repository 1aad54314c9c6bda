/*
 * Shows one page of a paged gift picker as a fixed four-column grid. The constructor copies this
 * page's slice of the full item list into its own list and wraps it in a GiftAdapter. onMeasure
 * records the size, and onDraw then draws divider lines over the cells. setSelection forwards to
 * the adapter's toggling highlight rather than moving the grid.
 */
package com.quavovo.hsing.ui.gift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.fenvomex.karaokenow.R;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftGridView extends GridView {
    
	protected GiftAdapter adapter = null;

	protected int pageIndex;
	/**
	 * Size of the full list across all pages, not of this page.
	 */
	protected int itemCount;

	private Paint dividerPaint;
	private int viewHeight;
	private int viewWidth;

	private int midY;

	private int columnWidth;
	private boolean fourColumns;
	
	public GiftGridView(Context context, int page, AdapterView.OnItemClickListener itemClickListener, ArrayList<FriendsSongMenuGiftItem> items, int every) {
		super(context);
		pageIndex = page;
		itemCount = items.size();

		setOnItemClickListener(itemClickListener);
		setNumColumns(4);
		setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setVerticalSpacing(ScreenUtils.dipToPx(1.0f));

		// With four items per page there is one row, so no middle divider is drawn.
		fourColumns = every == 4;

		List<FriendsSongMenuGiftItem> pageItems = new ArrayList<>();
		
		// Set page's items.
		pageItems.addAll(sliceItems(items, every));
		
		setAdapterItems(pageItems);

		dividerPaint = new Paint();
		dividerPaint.setColor(context.getResources().getColor(R.color.divider_color));
		dividerPaint.setStrokeWidth(ScreenUtils.dipToPx(0.33f));
	}
	
	protected void setAdapterItems(List<FriendsSongMenuGiftItem> pageItems) {
		adapter = new GiftAdapter(pageItems, R.layout.input_gift_item);
		setAdapter(adapter);
	}
	
	/**
	 * The end is capped at itemCount. For example, pageIndex 1, every 8 and 10 items give start 8
	 * and end 10, a last page of two items.
	 */
	private List<FriendsSongMenuGiftItem> sliceItems(ArrayList<FriendsSongMenuGiftItem> items, int every){
		int start, end;
		start = pageIndex * every;
		end = start + every < itemCount ? start + every : itemCount;

		return items.subList(start, end);
	}

	@Override
	public void setSelection(int position) {
		if(adapter != null) {
            adapter.setSelectedPosition(position);
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The sizes are read after super.onMeasure, taken straight from the incoming specs.
		viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		// A width of 1080 gives columnWidth 270, so onDraw places vertical lines at 270, 540 and
		// 810.
		columnWidth = viewWidth / 4;

		midY = viewHeight / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for(int i = 1; i < 4; i++){
			canvas.drawLine(i * columnWidth, 0, i * columnWidth , 1000, dividerPaint);
		}

		if(!fourColumns) {
			// The middle line spans the full screen width rather than the view width.
			canvas.drawLine(0, midY, ScreenUtils.getScreenWidth(), midY, dividerPaint);
		}
	}
}
