/*
 * Supplies grid cells for a clothing shop list whose layout and tap handling depend on a mode
 * fixed at construction. getView sends modes 1 to 3 through createItemView, which reuses or
 * inflates grid_item_clothes_buy and then runs one frame binder and one content binder: mode 1
 * uses bindFrame and bindTagAndPrice, mode 2 uses bindFrame and bindPriceState, and mode 3 uses
 * bindCompactFrame and bindLockAndGrade. Binders store a state code, the Clothes and the list
 * position as tags on the buy area, and onClick reads them back to post EventBus messages.
 * setSelectedPosition drives the selected frame, and setPendingClick limits which mode 1 taps are
 * acted on.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.List;
import java.util.Locale;

public class ClothesBuyAdapter extends BaseAdapter implements View.OnClickListener {
	
	private List<Clothes> clothesList;
	/**
	 * Set once in the constructor with no setter, so every cell of one adapter uses the same
	 * binders and the same click rules.
	 */
	private int mode;
	private Context context;
	
	//当前选中服装在列表中的位置
	private int selectedPosition = -1;
	//上一次选中服装的位置
	private int lastSelectedPosition = -1;
	
	//用户信息
	private AvatarUserInfo userInfo;
	
	//等待处理的点击：列表位置与控件 id
	private int pendingPosition = -1;
	/**
	 * Both stay -1 until setPendingClick is called. While either is not -1, mode 1 ignores every
	 * tap except one on the buy area at pendingPosition, and only when pendingViewId equals
	 * clothes_buy_rl.
	 */
	private int pendingViewId = -1;
	
	/**
	 * @param clothesList 列表数据
	 * @param mode 列表类型：1、2、3
	 * @param userInfo 
	 */
	public ClothesBuyAdapter(List<Clothes> clothesList, int mode, AvatarUserInfo userInfo) {
		// Inflation and dip conversion use the application context, so the adapter holds no
		// Activity.
		this.context = HSingApplication.getInstance();
		this.clothesList = clothesList;
		this.mode = mode;
		this.userInfo = userInfo;
	}
	
	/**
	 * 设置当前选择的位置
	 * @param position 
	 * @param showFrame 为 true 时再次选择同一位置则取消选中
	 * @return true-选中；false-取消选中
	 */
	public boolean setSelectedPosition(int position, boolean showFrame) {
		
		boolean isWear = true;
		
		// With item 2 selected, (2, true) clears selectedPosition and returns false while
		// lastSelectedPosition stays 2, and (2, false) keeps it selected and returns true. Passing
		// -1 always deselects.
		if (position == -1 || (position == selectedPosition && showFrame)) {
			this.selectedPosition = -1;
			isWear = false;
		} else {
			this.selectedPosition = position;
			this.lastSelectedPosition = position;
			isWear = true;
		}
		
		// Redraws every cell, so the old and new selection both switch between the selected and
		// plain frame drawables.
		notifyDataSetChanged();
		
		return isWear;
	}
	
	/**
	 * 获取当前选中的服装
	 */
	public Clothes getSelectedClothes() {
		// This reads lastSelectedPosition, so after a deselect it still returns the item chosen
		// before. It returns null only if nothing was ever selected.
		if (lastSelectedPosition == -1) {
			return null;
		} else {
			return clothesList.get(lastSelectedPosition);
		}
	}

	@Override
	public int getCount() {
		return (clothesList != null && clothesList.size() > 0) ? clothesList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (clothesList != null && clothesList.size() > position) ? clothesList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Clothes clothes = clothesList.get(position);
		View v = convertView;
		//其他类型直接返回 convertView
		switch (mode) {
		case 1:
			v = createItemView(position, convertView, parent, clothes);
			break;
		case 2:
			v = createItemView(position, convertView, parent, clothes);
			break;
		case 3:
			v = createItemView(position, convertView, parent, clothes);
			break;
		default:
			break;
		}
		
		return v;
	}
	
	/**
	 * Picks the card and price-button backgrounds by gender, using the selected card variant when
	 * firstInc is true. Genders other than 0 and 1 leave whatever backgrounds a reused view
	 * already had.
	 */
	private void bindFrame(Clothes clothes, ClothesViewHolder holder, boolean firstInc) {
		
		/*
		 *  服装边框图样：性别
		 *  0-女装：frame_girl button_price_girl
		 *  1-男装：frame_man button_price_man
		 */
		
		switch (clothes.gender) {
		case 0:
			holder.contentLayout.setBackgroundResource(firstInc ? R.drawable.frame_selected_girl :  R.drawable.frame_girl);
			holder.buyLayout.setBackgroundResource(R.drawable.button_price_girl);
			break;
		case 1:
			holder.contentLayout.setBackgroundResource(firstInc ? R.drawable.frame_selected_man :  R.drawable.frame_man);
			holder.buyLayout.setBackgroundResource(R.drawable.button_price_man);
			break;
		default:
			break;
		}
	}
	
	private void bindPriceState(int position, Clothes clothes, ClothesViewHolder holder) {
		
		//点击状态：1-已购买；2-过期
		if (clothes.leftTime == 0) {
			Drawable diamond;
			
			if(clothes.priceType == 1) {
				diamond = HSingApplication.getInstance().getResources().getDrawable(R.drawable.market_bean_s);
			} else {
				diamond = HSingApplication.getInstance().getResources().getDrawable(R.drawable.price_new);
			}
			// The icon is sized to a 13.33 dip square first, because setCompoundDrawables uses the
			// bounds the drawable already has.
			diamond.setBounds(0, 0, ScreenUtils.dipToPx(context, 13.33f), ScreenUtils.dipToPx(context, 13.33f));
			holder.priceView.setCompoundDrawables(diamond, null, null, null);
	        holder.priceView.setCompoundDrawablePadding(ScreenUtils.dipToPx(3f));
        	holder.priceView.setText(String.valueOf(clothes.price));
			holder.ownView.setVisibility(View.VISIBLE);
			holder.ownView.setBackgroundResource(R.drawable.over_due);
			holder.buyLayout.setOnClickListener(this);
			holder.buyLayout.setTag(2);
			// The Clothes is kept under the clothes_buy_rl key so that postBuyEvent and the 6723
			// message can read it back from the tapped view. The plain tag holds the state code
			// that onClick reads.
			holder.buyLayout.setTag(R.id.clothes_buy_rl, clothes);
			//列表位置保存在键 -12 下
			holder.buyLayout.setTag(-12, position);
		} else {
			holder.priceView.setText(formatRemainTime(clothes.leftTime));
			// Removing the icon keeps a recycled cell from showing a price icon beside the
			// remaining time.
			holder.priceView.setCompoundDrawables(null, null, null, null);
			holder.ownView.setVisibility(View.GONE);
			holder.buyLayout.setOnClickListener(this);
			holder.buyLayout.setTag(1);
			holder.buyLayout.setTag(R.id.clothes_buy_rl, clothes);
			holder.buyLayout.setTag(-12, position);
		}
		
		if (clothes.isNew) {
			holder.tagView.setBackgroundResource(R.drawable.tag_new);
			holder.tagView.setVisibility(View.VISIBLE);
		} else {
			holder.tagView.setVisibility(View.GONE);
		}
		
		/*
		 * 服装等阶：
		 * 1-S级：grade_s；2-A级：grade_a；3-B级：grade_b；4-C级：grade_c；5-D级：grade_d；
		 */
		
		switch (clothes.level) {
		case 1:
			holder.gradeView.setBackgroundResource(R.drawable.grade_s);
			break;
		case 2:
			holder.gradeView.setBackgroundResource(R.drawable.grade_a);
			break;
		case 3:
			holder.gradeView.setBackgroundResource(R.drawable.grade_b);
			break;
		case 4:
			holder.gradeView.setBackgroundResource(R.drawable.grade_c);
			break;
		case 5:
			holder.gradeView.setBackgroundResource(R.drawable.grade_d);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adds one to the truncated count of days when pay is above 23 hours, and to the truncated
	 * count of hours otherwise. For example, 90000 gives 90000/86400+1 = 2 days, 83000 gives 0+1 =
	 * 1 day, 3600 gives 1+1 = 2 hours, and 0 gives 1 hour.
	 */
	public String formatRemainTime(long pay) {

		String content = "";

		if (pay > 23 * 3600) {
			int day = (int) (pay / (24 * 3600)) + 1;
			content = String.format(Locale.US, ResourceManager.getInstance()
					.getString(R.string.remain_day_d), day);
		} else {
			int hour = (int) (pay / (3600)) + 1;
			content = String.format(Locale.US, ResourceManager.getInstance()
					.getString(R.string.remain_hour_d), hour);
		}
		return content;
	}
	
	private void bindLockAndGrade(int position, Clothes clothes, ClothesViewHolder holder) {
		/*
		 * 服装等阶：
		 * 1-S级：grade_s；2-A级：grade_a；3-B级：grade_b；4-C级：grade_c；5-D级：grade_d；
		 */
		
		switch (clothes.level) {
		case 1:
			holder.gradeView.setBackgroundResource(R.drawable.grade_s);
			break;
		case 2:
			holder.gradeView.setBackgroundResource(R.drawable.grade_a);
			break;
		case 3:
			holder.gradeView.setBackgroundResource(R.drawable.grade_b);
			break;
		case 4:
			holder.gradeView.setBackgroundResource(R.drawable.grade_c);
			break;
		case 5:
			holder.gradeView.setBackgroundResource(R.drawable.grade_d);
			break;
		default:
			break;
		}
		
		// The lock label shows only when the user's level is below the item's userLevel, with that
		// level formatted into unlock_rank_d.
		if (userInfo.getLevel() >= clothes.userLevel) {			
			holder.lockView.setVisibility(View.GONE);
		} else {
			holder.lockView.setVisibility(View.VISIBLE);
			holder.lockView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(
					R.string.unlock_rank_d), clothes.userLevel));
		}
		
		// This runs after bindCompactFrame set the buy area to GONE, so in mode 3 the buy area
		// ends up INVISIBLE and keeps its space.
		holder.buyLayout.setVisibility(View.INVISIBLE);
	}
	
	private void bindCompactFrame(Clothes clothes, ClothesViewHolder holder, boolean firstInc) {
		holder.buyLayout.setVisibility(View.GONE);
		
		// In mode 3 every card gets a fixed 95.67 dip height. Because the mode never changes, a
		// reused view never needs that height restored.
		holder.contentLayout.getLayoutParams().height = ScreenUtils.dipToPx(95.67f);
		
		/*
		 *  服装边框图样
		 *  0-女装：frame_girl_full
		 *  1-男装：frame_man_full
		 */
		
		switch (clothes.gender) {
		case 0:
			holder.contentLayout.setBackgroundResource(firstInc ? R.drawable.frame_selected_girl_full
					: R.drawable.frame_girl_full);
			break;
		case 1:
			holder.contentLayout.setBackgroundResource(firstInc ? R.drawable.frame_selected_man_full
					: R.drawable.frame_man_full);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Holds the child views that are looked up once per inflated cell; createItemView stores it as
	 * the view's tag and reads it back on reuse.
	 */
	final class ClothesViewHolder {
		RelativeLayout contentLayout; 
		ImageView imageView;
		TextView nameView;
		ImageView tagView;
		ImageView gradeView;
		TextView lockView;
		RelativeLayout buyLayout;
		TextView priceView;
		ImageView ownView;
	}
	
	private View createItemView(int position, View convertView, ViewGroup parent, Clothes clothes) {
		
		ClothesViewHolder holder;
		
		View v =  convertView;
		if (v == null) {
			holder = new ClothesViewHolder();
			v = LayoutInflater.from(context).inflate(R.layout.grid_item_clothes_buy, parent, false);
			holder.contentLayout = (RelativeLayout) v.findViewById(R.id.clothes_content_rl);
			holder.imageView = (ImageView) v.findViewById(R.id.clothes_image);
			holder.nameView = (TextView) v.findViewById(R.id.clothes_name);
			holder.tagView = (ImageView) v.findViewById(R.id.clothes_tag_iv);
			holder.gradeView = (ImageView) v.findViewById(R.id.clothes_grade_iv);
			holder.lockView = (TextView) v.findViewById(R.id.clothes_lock_tv);
			holder.buyLayout = (RelativeLayout) v.findViewById(R.id.clothes_buy_rl);
			holder.priceView = (TextView) v.findViewById(R.id.clothes_buy_tv);
			holder.ownView = (ImageView) v.findViewById(R.id.clothes_own);
			v.setTag(holder);
		} else {
			holder = (ClothesViewHolder) v.getTag();
		}
		
		// The lock label's top margin is moved to 27.33 dip on each bind whenever ApiConfig
		// reports the special channel.
		if (ApiConfig.isSpecialChannel()) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holder.lockView.getLayoutParams();
			p.topMargin = ScreenUtils.dipToPx(27.33f);
			holder.lockView.setLayoutParams(p);
			holder.lockView.requestLayout();
		}
		
		holder.nameView.setText(clothes.name);
		holder.imageView.setImageBitmap(AvatarManager.loadThumbAvatar(clothes.id));		
		
		boolean isSelected = false;
		
		switch (mode) {
		case 1:
			// selectedPosition is -1 after a deselect, so no position matches and every frame
			// draws plain.
			isSelected = (position == selectedPosition ? true : false);
			bindFrame(clothes, holder,isSelected);
			bindTagAndPrice(position, clothes, holder);
			
			break;
		case 2:
			isSelected = (position == selectedPosition ? true : false);
			bindFrame(clothes, holder,isSelected);
			bindPriceState(position, clothes, holder);
			
			break;
		case 3:
			isSelected = (position == selectedPosition ? true : false);
			bindCompactFrame(clothes, holder, isSelected);
			bindLockAndGrade(position, clothes, holder);
			
			break;

		default:
			break;
		}
		
		return v;
	}
	
	private void bindTagAndPrice(int position, Clothes clothes, ClothesViewHolder holder) {
		// The tag is hidden first, so tag 0 and any value outside 1 to 6 leave a reused view with
		// no tag icon.
		holder.tagView.setVisibility(View.GONE);
		switch (clothes.tag) {
		case 0:
			
			break;
		case 1:
			holder.tagView.setBackgroundResource(R.drawable.tag_new);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.tagView.setBackgroundResource(R.drawable.tag_vip);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.tagView.setBackgroundResource(R.drawable.tag_hot);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		case 4:
			holder.tagView.setBackgroundResource(R.drawable.tag_free);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		case 5:
			holder.tagView.setBackgroundResource(R.drawable.tag_activity);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		case 6:
			holder.tagView.setBackgroundResource(R.drawable.tag_limited);
			holder.tagView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		/*
		 * 服装等阶：
		 * 1-S级：grade_s；2-A级：grade_a；3-B级：grade_b；4-C级：grade_c；5-D级：grade_d；
		 */
		
		switch (clothes.level) {
		case 1:
			holder.gradeView.setBackgroundResource(R.drawable.grade_s);
			break;
		case 2:
			holder.gradeView.setBackgroundResource(R.drawable.grade_a);
			break;
		case 3:
			holder.gradeView.setBackgroundResource(R.drawable.grade_b);
			break;
		case 4:
			holder.gradeView.setBackgroundResource(R.drawable.grade_c);
			break;
		case 5:
			holder.gradeView.setBackgroundResource(R.drawable.grade_d);
			break;
		default:
			break;
		}
		
		/*
		 * 货币类型
		 * 1-beans:market_bean_s
		 * 其他:price_new
		 */
		
		Drawable priceTag;
		if(clothes.priceType == 1) {
			priceTag = HSingApplication.getInstance().getResources().getDrawable(R.drawable.market_bean_s);
		} else {
			priceTag = HSingApplication.getInstance().getResources().getDrawable(R.drawable.price_new);
		}
		priceTag.setBounds(0, 0, ScreenUtils.dipToPx(context, 13.33f), ScreenUtils.dipToPx(context, 13.33f));
		holder.priceView.setCompoundDrawables(priceTag, null, null, null);
        holder.priceView.setCompoundDrawablePadding(ScreenUtils.dipToPx(3f));
		holder.priceView.setText(String.valueOf(clothes.price));
		
		//点击状态：1-未购买；2-已购买；3-性别不符
		if (userInfo.getGender() == clothes.gender) {
			if(clothes.isOwn) {
				holder.ownView.setVisibility(View.VISIBLE);
				holder.ownView.setBackgroundResource(R.drawable.already_purchased);
				holder.buyLayout.setOnClickListener(this);
				holder.buyLayout.setTag(2);
				holder.buyLayout.setTag(R.id.clothes_buy_rl, clothes);
				holder.buyLayout.setTag(-12, position);
			} else {
				holder.ownView.setVisibility(View.GONE);
				holder.buyLayout.setOnClickListener(this);
				holder.buyLayout.setTag(1);
				holder.buyLayout.setTag(R.id.clothes_buy_rl, clothes);
				holder.buyLayout.setTag(-12, position);
			}
		} else {
			holder.ownView.setVisibility(View.GONE);
			holder.buyLayout.setOnClickListener(this);
			holder.buyLayout.setTag(3);
			holder.buyLayout.setTag(R.id.clothes_buy_rl, clothes);
			holder.buyLayout.setTag(-12, position);
		}
		
		// The lock label appears only for items of the matching gender whose userLevel is above
		// the user's level; items of the other gender never show it.
		if (userInfo.getGender() == clothes.gender) {
			if (userInfo.getLevel() >= clothes.userLevel) {			
				holder.lockView.setVisibility(View.GONE);
			} else {
				holder.lockView.setVisibility(View.VISIBLE);
				holder.lockView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.unlock_rank_d), clothes.userLevel));
			}
		} else {
			holder.lockView.setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clothes_buy_rl:
			// Only buy areas bound by bindTagAndPrice or bindPriceState get this listener, and
			// both of those methods also set the state code read here.
			int tag = (Integer) v.getTag();
			switch (mode) {
			case 1:
				//没有等待处理的点击，或点击的正是等待处理的那一项
				if ((pendingViewId == -1 && pendingPosition == -1) ||
						((Integer) v.getTag(-12) == pendingPosition && pendingViewId == R.id.clothes_buy_rl)) {					
					switch (tag) {
					case 0:
						break;
					case 1:
						//未购买
						postBuyEvent(v);
						break;
					case 2:
						//已购买
						postBuyEvent(v);
						break;
					case 3:
						//性别不符
						EventBus.EventMessage msgGotoOutfit = new EventBus.EventMessage(6723);
						Clothes clothes = (Clothes) v.getTag(R.id.clothes_buy_rl);
						msgGotoOutfit.data = clothes;
						EventBus.getInstance().post(msgGotoOutfit);
						break;
					default:
						break;
					}
				}
				break;
			case 2:
				//1-已购买；2-过期
				if (tag == 1 || tag == 2) {
					//已购买，过期
					postBuyEvent(v);
				}
				break;
			case 3:
				
				// The mode 3 binders never attach this listener, so nothing is done here.
				break;
			default:
				break;
			}
			
			break;

		default:
			break;
		}
    }
	
	private void postBuyEvent(View v) {
		// Posts message 6722 with the Clothes. In mode 1, extra carries isOwn; in mode 2, extra
		// carries whether leftTime is above 0, and that value is also written into clothes.isOwn,
		// which changes the shared list item.
		EventBus.EventMessage msgBuy = new EventBus.EventMessage(6722);
		Clothes clothes = (Clothes) v.getTag(R.id.clothes_buy_rl);
		switch (mode) {
		case 1:
			msgBuy.extra = clothes.isOwn;
			break;
		case 2:
			// A leftTime of 0 sends false and marks the item as not owned, while a leftTime of
			// 5000 sends true.
			msgBuy.extra = clothes.leftTime > 0 ? true : false;
			clothes.isOwn = (Boolean) msgBuy.extra;
			break;

		default:
			break;
		}
		
		msgBuy.data = clothes;
		EventBus.getInstance().post(msgBuy);
	}

	/**
	 * Passing -1 for both arguments restores normal mode 1 taps. No redraw is triggered.
	 */
	public void setPendingClick(int position, int viewId) {
		this.pendingPosition = position;
		this.pendingViewId = viewId;
	}
}
