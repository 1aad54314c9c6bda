/*
 * Splits a category's clothes into pages of eight grid views and marks, on each page, the item
 * whose id matches the selected set. Item taps go through the ClothesSelector and the result is
 * reported to the AvatarClothesListener, while grids on other pages are cleared. onFinishInflate
 * must run before setClothes, and setClothesSelector must have been called too, since setClothes
 * uses the selector. Existing page grids are reused, surplus ones are dropped, and the base class
 * rebuilds the page dots afterwards.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.listener.AvatarClothesListener;
import com.quavovo.hsing.listener.ClothesSelector;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.AppPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ClothesBuyLayout extends BaseViewPage implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Stays null until the first setClothes, so setSelectedClothes has no effect before then.
	 */
	public HashSet<Clothes> selectedSet;
	public ArrayList<Clothes> clothesList;

	private NoDataView2 noDataView;

	private ClothesSelector clothesSelector;

	private AvatarClothesListener clothesListener;

	private int sex = 1;

	private AvatarUserInfo mAvatarInfo;

	/**
	 * Position and view id of the highlighted item; -1 means no highlight, so taps are not
	 * restricted.
	 */
	private int mHighlightPos = -1;

	private int mHighlightId = -1;

	public ClothesBuyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Creates the page and item lists, sets the dot drawables before the base views are built, and
	 * finds the empty-state view; it runs from onFinishInflate.
	 */
	private void updatePointers() {
		pages = new ArrayList<>();
		clothesList = new ArrayList<>();
		setDotResources(R.drawable.clothes_buy_black_point, R.drawable.clothes_buy_white_point);
		super.initViews();
		noDataView = (NoDataView2) findViewById(R.id.no_data);
		noDataView.setNoDataText(R.string.no_thing_here);
	}

	public void setClothes(ArrayList<Clothes> items, boolean clearOldPointers, boolean guide) {
		clothesList.clear();
		clothesList.addAll(items);
		clothesSelector.setClothesList(clothesList);
		// Only on the first call: each item that the selector reports as selected is announced to
		// the listener as selected.
		if (selectedSet == null) {
			selectedSet = new HashSet<>();
			ArrayList<Clothes> selectedList = clothesSelector.getSelectedClothes(clothesList);
			if (selectedList != null) {
				for (Clothes clothes : selectedList) {
					if (clothesListener != null && clothes != null) {
						clothesListener.onClothesSelected(clothes, true, false);
					}
				}
			}
		}
		int clothesCount = clothesList.size();
		if (clothesCount == 0) {
			noDataView.showAvatarEmpty();
		} else {
			noDataView.hide();
		}
		if (clothesList != null) {
			// 每页8个
			pageCount = clothesCount / 8 + (clothesCount % 8 == 0 ? 0 : 1);

			// 首次执行引导的时候，只创建一个页面
			if (guide && AppPrefs.getInstance().getBoolean("is_show_guide_avatar", true) && pageCount > 1)
				pageCount = 1;

			// Pages hold eight items, rounded up, so 17 items give 2 + 1 = 3 pages, the last
			// showing only item 16; the guide rule above can cut this to one page.
			for (int i = 0; i < pageCount; i++) {

				List<Clothes> currentPageItems = getPageItems(i, clothesList);
				int selectPos = -1;
				// Labeled loop that stops at the first item on the page whose id equals a selected
				// item's id; selectPos stays -1 when nothing matches.
				search:
				for (int k = 0; k < currentPageItems.size(); k++) {
					for (Clothes selected : selectedSet) {
						if (currentPageItems.get(k).id == selected.id) {
							selectPos = k;
							break search;
						}
					}
				}
				ClothesGridView child;
				// Reuses the grid already at this index when there is one, swapping only its items
				// and its selection.
				if (pages.size() > i && (child = (ClothesGridView) pages.get(i)) != null) {
					child.updateClothes(currentPageItems);
					child.setItemSelected(selectPos, false);
				} else {
					child = new ClothesGridView(getContext(), this, currentPageItems, sex, mAvatarInfo);
					child.setItemSelected(selectPos, false);
					pages.add(child);
				}
			}
			// Drops trailing grids left from a longer list so that pages matches pageCount before
			// the dots are rebuilt.
			while (pages.size() > pageCount) {
				pages.remove(pages.size() - 1);
			}

			super.rebuildPointers(clearOldPointers, true);
		}
	}

	/**
	 * Updates only the first page's grid; onItemClick also uses the stored values to restrict
	 * taps.
	 */
	public void setHighlight(int position, int id) {
		mHighlightPos = position;
		mHighlightId = id;
		if (!pages.isEmpty()) {
			GridView gridView = pages.get(0);
			if (gridView instanceof ClothesGridView) {
				((ClothesGridView) gridView).updateItem(position, id);
			}
		}
	}

	public GridView getFirstGridView() {
		if (pages.isEmpty()) {
			return null;
		}
		return pages.get(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updatePointers();
	}

	// 设置点击
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// 有高亮item时，只有点击当前高亮item才允许换装
		if (mHighlightPos != -1 && (mHighlightPos != position || mHighlightId != R.id.clothes_content_rl)) {
			return;
		}
		// Only the tapped grid changes selection through the selector, and every other page is
		// cleared, so at most one page shows a selected item; the cast holds because setClothes
		// adds only ClothesGridView pages.
		for (ClothesGridView grid : (ArrayList<ClothesGridView>) (ArrayList) pages) {
			boolean select;
			if (grid == parent) {
				select = clothesSelector.selectItem(grid, position);
				Clothes cloth = grid.getSelectedClothes();
				if (clothesListener != null && cloth != null) {
					clothesListener.onClothesSelected(cloth, select, false);
				}
			} else {
				grid.setItemSelected(AdapterView.INVALID_POSITION, false);
			}
		}
	}

	public void setClothesSelector(ClothesSelector selector) {
		this.clothesSelector = selector;
	}

	public void setOnClothesSelectedListener(AvatarClothesListener listener) {
		clothesListener = listener;
	}

	/**
	 * Returns a view of data for one page, not a copy; for page 2 of 17 items, start is 16 and end
	 * 24 is clamped to 17.
	 */
	private List<Clothes> getPageItems(int page, ArrayList<Clothes> data) {

		int start = page * 8;
		int end = start + 8;

		if (end >= data.size())
			end = data.size();

		return data.subList(start, end);
	}

	public void setAvatarInfo(int sex, AvatarUserInfo userInfo) {
		this.sex = sex;
		this.mAvatarInfo = userInfo;
	}

	/**
	 * Replaces the set's contents in place; a null argument just empties it.
	 */
	public void setSelectedClothes(HashSet<Clothes> data) {

		if (this.selectedSet == null) {
			return;
		}
		selectedSet.clear();
		if (data != null) {
			selectedSet.addAll(data);
		}
	}

}
