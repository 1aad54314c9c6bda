/*
 * Hands a fling that starts partway down a scrolling list over to the AppBarLayout once the list
 * reaches its top, so the bar expands in the same gesture. onNestedPreScroll records the direction
 * of the latest nested scroll. onNestedFling uses that direction to fix the fling's sign. For a
 * fling toward the top in a RecyclerView or NestedScrollView, it attaches a one-shot listener that
 * replays half the velocity through the base behavior when the top is reached. A later fling or a
 * touch-down detaches a pending RecyclerView listener first.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Fling velocity 由 RecyclerView 转递给 AppBarLayout
 */
public class AppBarLayoutFlingBehavior extends AppBarLayout.Behavior {

    //AppBarLayout 是否向上滑动
    private boolean isScrollingDown;

    /**
     * The pending listener and the RecyclerView it is registered on; both are needed to remove it
     * before it fires.
     */
    private FlingScrollListener activeScrollListener;
    private RecyclerView trackedRecyclerView;
    private NestedScrollView nestedScrollView;

    public AppBarLayoutFlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, final View target,
                                 final float velocityX, float velocityY, boolean consumed) {
        // Forces the sign to match the last pre-scroll direction: positive when the last dy was
        // above zero, negative otherwise. For example, a velocityY of 3000 after a pre-scroll with
        // dy -5 becomes -3000.
        if(velocityY > 0 && !isScrollingDown || velocityY < 0 && isScrollingDown){
            velocityY = velocityY * -1;
        }

        if ((target instanceof RecyclerView) && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;

            final View firstChild = recyclerView.getChildAt(0);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // The list is away from its top when its first laid-out child has adapter position
            // above 0; a position of -1 (no position) leaves consumed false.
            consumed = childAdapterPosition > 0;
            if (consumed) {
                // Only one handoff may be pending, so an older listener is detached before the new
                // one is added.
                if (activeScrollListener != null && trackedRecyclerView != null) {
                    trackedRecyclerView.removeOnScrollListener(activeScrollListener);
                }
                final float dividedVelocityY = velocityY;
                activeScrollListener = new FlingScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if(layoutManager instanceof LinearLayoutManager) {
                            final LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                            // Fires when item 0 is fully visible, or when item 0 is the only
                            // visible item, which covers an item too tall to ever be completely
                            // visible.
                            if(lm.findFirstCompletelyVisibleItemPosition() == 0 ||
                                    (lm.findFirstVisibleItemPosition() == 0 && lm.findLastVisibleItemPosition() == 0))
                            {
                                //回传fling事件给AppBarLayout
                                AppBarLayoutFlingBehavior.super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, dividedVelocityY / 2.0f, false);
                                // Removing itself makes the handoff happen once per fling.
                                recyclerView.removeOnScrollListener(this);
                            }
                        }else if(layoutManager instanceof StaggeredGridLayoutManager) {
                            // Same test as the linear case, checked on the first span's entries
                            // only.
                            final int[] positionWithOffset = ((StaggeredGridLayoutManager)layoutManager).findFirstCompletelyVisibleItemPositions(null);
                            int[] first = ((StaggeredGridLayoutManager)layoutManager).findFirstVisibleItemPositions(null);
                            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                            if(positionWithOffset[0] == 0 ||
                                    (first[0] == 0 && last[0] == 0)){
                                AppBarLayoutFlingBehavior.super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, dividedVelocityY / 2.0f, false);
                                recyclerView.removeOnScrollListener(this);
                            }
                        }
                    }
                }; 
                recyclerView.addOnScrollListener(activeScrollListener);
                trackedRecyclerView = recyclerView;
            }
        }else if(target instanceof NestedScrollView && velocityY < 0){
            //当List为NestedScrollView 时执行
            nestedScrollView = (NestedScrollView) target;
            final float dividedVelocityY = velocityY;
            // A NestedScrollView holds a single listener here, so a newer fling replaces an older
            // pending one.
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int oldScrollX, int oldScrollY) {
                    // A new scroll Y at or below 0 means the view has reached its top; the
                    // listener then clears itself so the handoff runs once.
                    if (i1 <= 0) {
                        AppBarLayoutFlingBehavior.super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, dividedVelocityY / 2.0f, false);
                        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);
                    }
                }
            });
        }
        return super.onNestedFling(coordinatorLayout, appBarLayout, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // A new touch-down cancels any pending RecyclerView handoff, so a fling from an earlier
        // gesture cannot move the bar during the new one.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (activeScrollListener != null && trackedRecyclerView != null) {
                trackedRecyclerView.removeOnScrollListener(activeScrollListener);
            }
        }
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                  AppBarLayout child, View target, int dx, int dy,
                                  int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy,
                consumed);
        // True when this pre-scroll had dy above zero; read by the next onNestedFling.
        isScrollingDown = dy > 0;
    }


    /**
     * Empty subclass that gives the pending RecyclerView listener its own field type.
     */
    private class FlingScrollListener extends RecyclerView.OnScrollListener{

    }

}
