/*
 * Lays out its children in one row at the top, each using the first child's measured size,
 * starting 10dp from the left and splitting the leftover width into equal gaps.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quavovo.hsing.utils.ScreenUtils;

public class CoinsLayout extends ViewGroup {

	public CoinsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		if (count == 0) {
			return;
		}
		int wTotal = getMeasuredWidth();
		int w = getChildAt(0).getMeasuredWidth();
		int h = getChildAt(0).getMeasuredHeight();

		int space = ScreenUtils.dipToPx(getContext(), 10.0F);
		// The width left after the children and both 10dp margins is halved into gaps. With width
		// 300, child width 80, three children and space 20, offset is 10, the lefts are 20, 110
		// and 200, and the last child ends at 280, leaving 20 on the right.
		int offset = (wTotal - w * count - space * 2) / 2;

		int left = space;
		int top = 0;

		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			v.layout(left, top, left + w, top + h);
			left = left + w + offset;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so that onLayout can read the first child's size.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public CoinsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
