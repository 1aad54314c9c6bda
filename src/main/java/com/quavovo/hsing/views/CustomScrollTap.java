/*
 * Shows a horizontal strip of record-mode tabs on a RecyclerView with a RecordModeAdapter, where
 * swipes and taps move the selected tab. onTouchEvent consumes every touch. On release, a move
 * wider than 10dp steps the selection one tab left or right and scrolls by one item width (a fifth
 * of the screen width), while a shorter move selects the tab under the down position. Each change
 * updates the adapter's highlight and notifies the OnTapSelectListener. A scroll listener realigns
 * the strip each time scrolling stops.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavovo.hsing.adapter.RecordModeAdapter;
import com.quavovo.hsing.listener.OnTapSelectListener;
import com.quavovo.hsing.utils.ScreenUtils;

public class CustomScrollTap extends RecyclerView {
    private Context context;
    /**
     * Kept within 0..maxIndex by the clamps in onTouchEvent and the range check on tapped
     * positions.
     */
    private int selectedIndex = 1;//列表是从0开始，默认在第2项
    private RecordModeAdapter adapter;
    private int itemWidth = 0;
    private OnTapSelectListener tapSelectListener;
    private int maxIndex = 3;//最大可选下标
    private LinearLayoutManager layoutManager;
    /**
     * Horizontal distance in pixels that separates a swipe from a tap.
     */
    private float touchSlop;
    private float downX;

    public CustomScrollTap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the aligning scroll listener added in init.
        clearOnScrollListeners();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Brings the default tab into view once the layout is inflated.
        scrollToPosition(selectedIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true without calling super, so RecyclerView's own dragging and flinging
        // never run; only the down and up positions count.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                // With touchSlop 30px, a down at 200 and an up at 120 is a left swipe, so
                // selectedIndex 1 becomes 2 and the strip scrolls forward one item width.
                if (Math.abs(downX - upX) > touchSlop) {
                    if (upX > downX) {
                        //向右滑动,选择了其左边一个tab页
                        selectedIndex--;
                        if (selectedIndex >= 0) {
                            smoothScrollBy(-itemWidth, 0);
                        }
                    } else {
                        //向左滑动
                        selectedIndex++;
                        if (selectedIndex <= maxIndex) {
                            smoothScrollBy(itemWidth, 0);
                        }
                    }
                    // At either end the index is clamped and the strip does not move.
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else if (selectedIndex > maxIndex) {
                        selectedIndex = maxIndex;
                    }

                    // The adapter and listener are updated even when the clamp left the index
                    // unchanged.
                    adapter.setSelectedIndex(selectedIndex);
                    if (tapSelectListener != null) {
                        tapSelectListener.onTapSelected(selectedIndex);
                    }

                } else {
                    // A short move counts as a tap at the down position, and only indices
                    // 0..maxIndex are accepted.
                    int downIndex = positionForX(downX);
                    if (downIndex >= 0 && downIndex <= maxIndex) {
                        selectTab(downIndex);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setOnTapSelectListener(OnTapSelectListener tapSelectListener) {
        this.tapSelectListener = tapSelectListener;
    }

    private void init(Context context) {
        this.context = context;
        touchSlop = ScreenUtils.dipToPx(10);
        // One fifth of the screen width; every swipe and tab scroll moves in whole multiples of
        // it.
        itemWidth = ScreenUtils.getScreenWidth() / 5;
        adapter = new RecordModeAdapter(this.context);
        layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        setOverScrollMode(OVER_SCROLL_NEVER);
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the strip scrolls by the first visible item's left
                    // offset so its edge lines up with the start; if that item is not the selected
                    // one, the next item is aligned instead.
                    int index = layoutManager.findFirstVisibleItemPosition();
                    View firstVisibleItem = layoutManager.findViewByPosition(index);
                    int left = firstVisibleItem.getLeft();

                    if (index != selectedIndex) {
                        left = layoutManager.findViewByPosition(index + 1).getLeft();
                    }
                    smoothScrollBy(left, 0);
                }
            }
        });
    }

    /**
     * 根据位置选择相应的tab
     *
     * @param index
     */
    private void selectTab(int index) {
        // Scrolls the tab distance; from index 1 to 3 with itemWidth 216px it scrolls 432px
        // forward, and tabs to the left give a negative amount.
        int left = (index - selectedIndex) * itemWidth;
        smoothScrollBy(left, 0);
        selectedIndex = index;
        adapter.setSelectedIndex(selectedIndex);//更新已选
        if (tapSelectListener != null) {
            tapSelectListener.onTapSelected(selectedIndex);
        }
    }

    private int positionForX(float x) {
        // Adds the whole item widths to x onto the first visible position, then subtracts 2; first
        // visible 0, itemWidth 216 and x 500 give 0 + 2 - 2 = 0.
        return layoutManager.findFirstVisibleItemPosition() + (int) (x / itemWidth) - 2;
    }


}
