/*
 * Shows gift quantity choices as a vertical column of text rows, one row per entry in
 * GiftSender.quantityPresetsB, with a thin divider between rows. The constructor inflates the
 * container, sizes the window and builds the rows, and callers then fill the labels with setCounts
 * or setCountsWithDefine. Each row uses its index as its view id and carries an Integer tag (0 for
 * a plain quantity, 1 for the custom-amount row). The shared click listener reads both to tell the
 * rows apart.
 */
package com.quavovo.hsing.ui.gift;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class GiftCountPopup extends PopupWindow {

	protected Context context;
	protected int count;
	protected View.OnClickListener listener;
	/**
	 * One TextView per row, indexed the same as the row's view id and the preset arrays.
	 */
	protected TextView[] countViews;
	protected LinearLayout parent;

	public GiftCountPopup(Context context, View.OnClickListener listener) {
		super(context);
		this.context = context;
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.friends_song_gift_count_pop, null);
		parent = layout;
		setContentView(layout);
		setWidth(ScreenUtils.dipToPx(context, 96.67f));
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimationPopFromBottom);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		this.listener = listener;
		// The row count is fixed here, so every array later passed to setCounts must have at least
		// this many entries.
		count = GiftSender.quantityPresetsB.length;
		countViews = new TextView[count];
		buildItems();
	}

	/**
	 * Labels each row with its number followed by the localized suffix and marks it as a plain
	 * quantity with tag 0.
	 */
	public void setCounts(int[] counts) {
		for (int i = 0; i < count; i++) {
			TextView tv = countViews[i];
			tv.setText(counts[i] + ResourceManager.getInstance().getString(R.string.friends_song_muen_gift_count));
			tv.setTag(0);
		}
	}

	/**
	 * The last row becomes the custom-amount entry (tag 1), and the others read "X" plus the
	 * number. With five rows, rows 0 to 3 show counts[0] to counts[3], row 4 shows the custom
	 * text, and counts[4] is never read.
	 */
	public void setCountsWithDefine(int[] counts) {
		for (int i = 0; i < count; i++) {
			TextView tv = countViews[i];
			if (i == count - 1) {
				tv.setText(ResourceManager.getInstance().getString(R.string.define_by_self));
				tv.setTag(1);
			} else {
				tv.setText("X" + counts[i]);
				tv.setTag(0);
			}
		}
	}

	private void buildItems() {
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ScreenUtils.dipToPx(context, 30f));
		LinearLayout.LayoutParams dividerLllp = new LinearLayout.LayoutParams(
				ScreenUtils.dipToPx(context, 76.67f), ScreenUtils.dipToPx(context, 0.33f));
		dividerLllp.gravity = Gravity.CENTER_HORIZONTAL;
		for (int i = 0; i < count; i++) {
			// A divider goes before every row except the first, so n rows get n - 1 dividers.
			if (i != 0) {
				View divider = new View(context);
				divider.setLayoutParams(dividerLllp);
				divider.setBackgroundColor(context.getResources().getColor(R.color.divider_color));
				parent.addView(divider);
			}

			TextView itemView = new TextView(context);

			itemView.setLayoutParams(lllp);
			itemView.setGravity(Gravity.CENTER);
			// The listener's onClick matches these small ids (0, 1, 2 and so on) to know which
			// quantity row was tapped.
			itemView.setId(i);
			itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.33f);
			itemView.setTextColor(context.getResources().getColor(R.color.black));
			itemView.setBackgroundResource(R.drawable.selector_list_item);
			itemView.setOnClickListener(listener);
			parent.addView(itemView);
			countViews[i] = itemView;
		}
	}
}
