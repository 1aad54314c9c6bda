/*
 * Pairs a horizontal strip of clothing categories with a ClothesBuyLayout that pages through the
 * chosen category's items. loadConfigs fills the category list for a sex, sizes the strip to one
 * fixed-width column per category and selects the first. Tapping a category, or calling
 * refreshType, passes that category's items to the buy layout. Most setters forward to the buy
 * layout, so initViews must have run first, and setClothesSelector must come before loadConfigs
 * because setClothes uses the selector.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ClothesTypeAdapter;
import com.quavovo.hsing.listener.AvatarClothesListener;
import com.quavovo.hsing.listener.ClothesSelector;
import com.quavovo.hsing.model.AvatarConfig;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class ClothsTypeLayout extends LinearLayout {

	private GridView typeGrid;
	private ClothesTypeAdapter typeAdapter;
	private ArrayList<AvatarConfig.Config> types;
	private ClothesBuyLayout buyLayout;

	private int category;
	/**
	 * Passed to setClothes as its guide flag, which can limit a guided first display to one page.
	 */
	private boolean isSnap;
	private HorizontalScrollView scrollViewClothesType;

	public ClothsTypeLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.layout_cloths_type, this);
		initViews();
	}

	public ClothsTypeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		// Needs the inflated children, so it runs from onFinishInflate, or once the one-argument
		// constructor has inflated them.
		buyLayout = (ClothesBuyLayout) findViewById(R.id.avatar_buy_layout);
		scrollViewClothesType = (HorizontalScrollView) findViewById(R.id.scrollview_clothes_type);

		types = new ArrayList<AvatarConfig.Config>();
		// The adapter shares the types list, so the later clear and addAll in loadConfigs change
		// what it shows.
		typeAdapter = new ClothesTypeAdapter(getContext(), types, 0);
		typeGrid = (GridView) findViewById(R.id.gridview_clothes_type);
		typeGrid.setAdapter(typeAdapter);
		typeGrid.setStretchMode(GridView.NO_STRETCH);

		typeGrid.setHorizontalSpacing(0);
		// A transparent selector hides the grid's default press highlight.
		typeGrid.setSelector(new ColorDrawable(0));

		typeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectType(position);
			}
		});
	}

	private void selectType(int position) {
		boolean reset;
		// Tapping the already selected category passes reset as true for setClothes'
		// clearOldPointers flag; a different category passes false.
		if (typeAdapter.getSelectedPosition() == position) {
			reset = true;
		} else {
			// 另一种分类
			typeAdapter.setSelectedPosition(position);
			reset = false;
		}
		typeAdapter.notifyDataSetChanged();
		ArrayList<Clothes> clothes = types.get(position).getItems();
		buyLayout.setClothes(clothes, reset, isSnap);
	}

	/**
	 * Counts the child views attached to the first page's grid, not the clothes in the category.
	 */
	public int getItemCount() {
		View view = buyLayout.getFirstGridView();
		if (view != null) {
			return ((GridView) view).getChildCount();
		}
		return 0;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	public void setClothesSelector(ClothesSelector selector) {
		buyLayout.setClothesSelector(selector);
	}

	public void setClothesTypeEnable(boolean enabled) {
		typeGrid.setEnabled(enabled);
	}

	public void setOnClothesSelectedListener(AvatarClothesListener listener) {
		buyLayout.setOnClothesSelectedListener(listener);
	}

	public void setAvatarInfo(int sex, AvatarUserInfo userInfo, boolean snap) {
		this.category = sex;
		isSnap = snap;
		buyLayout.setAvatarInfo(category, userInfo);

		typeAdapter.setMode(category);
	}

	public void setSelectedClothes(HashSet<Clothes> data) {
		buyLayout.setSelectedClothes(data);
	}

	public void refreshType() {
		selectType(typeAdapter.getSelectedPosition());
	}

	/**
	 * @param position
	 * @param id
	 */
	public void setHighlight(int position, int id) {
		buyLayout.setHighlight(position, id);
	}

	/**
	 * Falls back to this layout when the first page has no child at position, so callers always
	 * get a view.
	 */
	public View getItemView(int position) {
		View view = buyLayout.getFirstGridView();
		if (view != null) {
			if (((GridView) view).getChildCount() > position) {
				return ((GridView) view).getChildAt(position);
			}
		}
		return this;
	}

	public void loadConfigs(int sex) {
		ArrayList<AvatarConfig.Config> allConfigs;
		// Sex 0 loads the woman configs and the pink theme; any other value loads the man configs.
		if (0 == sex) {
			allConfigs = AvatarManager.getConfig().getWomanConfig();
			scrollViewClothesType.setBackgroundResource(R.drawable.switch_girl);
			typeAdapter.setSex(sex);
			this.setBackgroundColor(Color.parseColor("#FFF4FC"));
		} else {
			allConfigs = AvatarManager.getConfig().getManConfig();
			scrollViewClothesType.setBackgroundResource(R.drawable.switch_man);
			typeAdapter.setSex(sex);
			this.setBackgroundColor(Color.parseColor("#DFF6FF"));
		}
		types.clear();
		types.addAll(allConfigs);
		// Each column is 61.33dp, and the grid's width is set to the column width times the number
		// of categories so that the scroll view spans all of them.
		int width = ScreenUtils.dipToPx(61.33F);
		typeGrid.setColumnWidth(width);
		typeGrid.setNumColumns(typeAdapter.getCount());
		ViewGroup.LayoutParams slp = typeGrid.getLayoutParams();
		slp.width = width * types.size();
		// Throws IndexOutOfBoundsException when the config list is empty, because selectType reads
		// types.get(0).
		selectType(0);
	}
}
