/*
 * ListView that compares its on-screen top with a limit set by setListViewMaxTop. When a touch
 * starts with the list at or above that limit, it calls setScrollLocked(true). It calls
 * setScrollLocked(false) when the finger moves down while the list is still at or above the limit
 * and the first item is visible. Touch events are always passed on to ListView.
 */
package com.quavovo.hsing.ui.songfriends;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class FriendsSongListView extends ListView {
	
	/**
	 * Screen y limit compared with the list's top; it stays 0 until setListViewMaxTop is called.
	 */
	private int maxTop;
	private int lastTouchY;
	
	public FriendsSongListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int[] location = new int[2];
			getLocationOnScreen(location);
			if (location[1] <= maxTop) {
				setScrollLocked(true);
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw Y is used so the finger position is in screen coordinates, like getLocationOnScreen.
		int touchY = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = touchY;
			break;
		case MotionEvent.ACTION_MOVE:
			int[] location = new int[2];
			getLocationOnScreen(location);
			// lastTouchY minus touchY below 0 means the finger moved down since the previous
			// event.
			if(location[1] <= maxTop && lastTouchY-touchY<0 && getFirstVisiblePosition() == 0) {
				setScrollLocked(false);
			}
			lastTouchY = touchY;
			break;
		case MotionEvent.ACTION_UP:
			// Cleared at the end of a gesture; the next ACTION_DOWN sets it again.
			lastTouchY = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			lastTouchY = 0;
			break;
		}
		
		return super.onTouchEvent(event);
	}

	private void setScrollLocked(boolean lock) {
	}
	
	public void setListViewMaxTop(int maxTop) {
		this.maxTop = maxTop;
	}
}
