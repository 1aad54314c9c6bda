/*
 * Binds a list of gift items to grid cells and can highlight one selected position. Each cell
 * shows an icon, a name, a cost line and two corner tag images. getView reuses recycled cells
 * through a holder kept in the view tag. Before choosing a cost style it resets alpha, visibility,
 * icon background and compound drawables, because a reused cell keeps whatever the previous item
 * set. setSelectedPosition changes the shared selectedPosition and redraws, and updateChooseState
 * reads it for each cell. Images load through the ImageLoader singleton, and a task is cancelled
 * before a view is cleared so an earlier load cannot land on a reused cell.
 */
package com.quavovo.hsing.ui.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.fenvomex.karaokenow.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.FreeTicketManager;
import com.quavovo.hsing.utils.UserInfoManager;

import java.util.List;

public class GiftAdapter extends BaseAdapter  {

	protected Context context;
	protected List<FriendsSongMenuGiftItem> gifts;
	protected int layoutRes = 0;
    /**
     * -1 means no cell is highlighted, since adapter positions start at 0.
     */
    protected int selectedPosition = -1;
	private boolean pkMode = false;

	public class GiftViewHolder {
		public ImageView chooseIcon;
		public ImageView iconView;
		public TextView nameText;
		public TextView costText;
        public ImageView leftTagView;
        public ImageView rightTagView;
	}

	/**
	 * The context comes from the application instance, not the caller; layoutRes must contain all
	 * six view ids that getView looks up.
	 */
	public GiftAdapter(List<FriendsSongMenuGiftItem> gifts, int layoutRes) {
		this.context = HSingApplication.getInstance();
		this.gifts = gifts;
		this.layoutRes = layoutRes;
	}

    /**
     * Passing the position that is already selected clears it: with 2 selected, a call with 2
     * gives -1 and a call with 3 gives 3. The notify call rebinds the visible cells so the old
     * highlight goes away.
     */
    public void setSelectedPosition(int pos) {
        if(selectedPosition == pos){
            selectedPosition = -1;
        }else{
            selectedPosition = pos;
        }
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		// A null or empty list gives 0 cells.
		return (this.gifts == null || this.gifts.size() <= 0) ? 0 : this.gifts.size();
	}

	@Override
	public Object getItem(int position) {
		if (this.gifts == null
                || this.gifts.size() <= position) {
			return null;
		}

		return this.gifts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		GiftViewHolder holder = null;
		// A new cell is inflated and its views are looked up once; recycled cells get their holder
		// back from the tag.
		if(convertView == null){
			holder = new GiftViewHolder();
			
			convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
			holder.chooseIcon = (ImageView) convertView.findViewById(R.id.friends_song_menu_gift_item_choose);
			holder.iconView = (ImageView)convertView.findViewById(R.id.friends_song_menu_gift_item_iv);
			holder.nameText = (TextView)convertView.findViewById(R.id.friends_song_menu_gift_item_gift);
			holder.costText = (TextView)convertView.findViewById(R.id.friends_song_menu_gift_item_coins_layout_cost);
			holder.leftTagView = (ImageView) convertView.findViewById(R.id.friends_song_menu_gift_item_left_tag);
            holder.rightTagView = (ImageView) convertView.findViewById(R.id.friends_song_menu_gift_item_right_tag);
			convertView.setTag(holder);
		} else {
			holder = (GiftViewHolder)convertView.getTag();
		}

		FriendsSongMenuGiftItem gift = gifts.get(position);

        holder.nameText.setText(gift.mName);
        // An id of 0 uses the local gift_0 background. The pending load is cancelled and the
        // drawable cleared so an image from a previous item does not show over it. The other
        // branch resets the background to 0 so gift_0 left from an earlier binding disappears.
        if(gift.mId == 0){
            ImageLoader.getInstance().cancelDisplayTask(holder.iconView);
            holder.iconView.setImageDrawable(null);
            holder.iconView.setBackgroundResource(R.drawable.gift_0);
        }else {
            holder.iconView.setBackgroundResource(0);
            ImageLoader.getInstance().displayImage(gift.mImage, holder.iconView, HSingApplication.optionsGift);
        }
        // The branches below set only some of these properties. Without this reset, a cell dimmed
        // to 0.4 for a free ticket would stay dimmed when reused for another gift.
        holder.nameText.setAlpha(1.0f);
        holder.iconView.setAlpha(1.0f);
        holder.costText.setVisibility(View.VISIBLE);
        // From API 17 the relative variant is used, so the end slot follows layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.costText.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            holder.costText.setCompoundDrawables(null, null, null, null);
        }

        // The free-ticket check comes before the id 0 check, so a ticket item takes this branch
        // whatever its id. With no ticket left, the cell is dimmed and the ticket text shows. With
        // a ticket available, the cost line is hidden although its text is still set.
        if(gift.isFreeTicket()){        //免费票
            if(!FreeTicketManager.getInstance().hasFreeTicket()) {
                holder.nameText.setAlpha(0.4f);
                holder.iconView.setAlpha(0.4f);
                holder.costText.setVisibility(View.VISIBLE);
            } else {
                holder.costText.setVisibility(View.GONE);
            }
            holder.costText.setTextColor(context.getResources().getColor(R.color.orange));
            holder.costText.setText(FreeTicketManager.getInstance().getTicketText());
        }else if(gift.mId == 0){            //鲜花
			holder.costText.setTextColor(context.getResources().getColor(R.color.black));
			// The flower_left format string is filled with the user's remaining flower count.
			holder.costText.setText(String.format(context.getResources().getString(R.string.flower_left),
					UserInfoManager.getInstance().getUserInfo().flowerLeftCount));
		}else if(gift.isFree()){
			   holder.costText.setTextColor(context.getResources().getColor(R.color.black));
	        Drawable coinDrawable = HSingApplication.getInstance().getResources()
	                .getDrawable(R.drawable.gift_bean_s);
	        // setCompoundDrawables does not size a drawable itself, so bounds are set here to a
	        // 12dp square first.
	        coinDrawable.setBounds(0, 0, ScreenUtils.dipToPx(12.0f), ScreenUtils.dipToPx(12.0f));
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            holder.costText.setCompoundDrawablesRelative(null, null, coinDrawable, null);
	        } else {
	            holder.costText.setCompoundDrawables(null, null, coinDrawable, null);
            }
	        holder.costText.setText(String.valueOf(gift.mPrice));
		}else {                   //魅币礼物
	        holder.costText.setTextColor(context.getResources().getColor(R.color.orange));
	        Drawable coinDrawable = HSingApplication.getInstance().getResources()
	                .getDrawable(R.drawable.gift_coin_s);
	        coinDrawable.setBounds(0, 0, ScreenUtils.dipToPx(12.0f), ScreenUtils.dipToPx(12.0f));
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            holder.costText.setCompoundDrawablesRelative(null, null, coinDrawable, null);
	        } else {
	            holder.costText.setCompoundDrawables(null, null, coinDrawable, null);
            }
			holder.costText.setText(String.valueOf(gift.mPrice));
		}

        updateChooseState(holder, position);
        loadTags(holder, gift);
		
		return convertView;
	}

    /**
     * Matches against the shared selectedPosition. Non-selected cells get colour 0 so a recycled
     * cell loses an old highlight.
     */
    protected void updateChooseState(GiftViewHolder holder, int position){
	        if(position == selectedPosition){
                holder.chooseIcon.setBackgroundResource(R.drawable.shape_gift_item2);
        	}else{
                holder.chooseIcon.setBackgroundColor(0);
        	}
    }

	public void setPKMode(boolean pkMode) {
		this.pkMode = pkMode;
	}
	
	/**
	 * Each corner tag is handled on its own. A non-empty URL loads through an ImageViewAware
	 * wrapper without display options. A null or empty one cancels any pending load and clears the
	 * view.
	 */
	protected void loadTags(GiftViewHolder holder , FriendsSongMenuGiftItem gift){
        if(gift.mLTag != null && !gift.mLTag.isEmpty()){
            ImageLoader.getInstance().displayImage(gift.mLTag, new ImageViewAware(holder.leftTagView));
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.leftTagView);
            holder.leftTagView.setImageDrawable(null);
        }
        if(gift.mRTag != null && !gift.mRTag.isEmpty()){
            ImageLoader.getInstance().displayImage(gift.mRTag, new ImageViewAware(holder.rightTagView));
        } else {
            ImageLoader.getInstance().cancelDisplayTask(holder.rightTagView);
            holder.rightTagView.setImageDrawable(null);
        }
	}
}
