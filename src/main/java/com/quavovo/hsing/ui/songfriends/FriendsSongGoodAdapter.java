/*
 * Fills list rows for users who liked a song, showing each user's avatar with noble, VIP and
 * identity marks, plus the nick and recent medals. The items are fixed at construction, and the
 * has-more flag is turned off at once. Rows set no click handling of their own.
 */
package com.quavovo.hsing.ui.songfriends;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.model.FriendsSongGoodItem;
import com.quavovo.hsing.utils.MedalHelper;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class FriendsSongGoodAdapter extends BaseLoadMoreAdapter<FriendsSongGoodItem> {
	
	/**
	 * Items come only from the constructor list. setHasMore(false) follows setItems, so the base
	 * adapter starts with its has-more flag cleared.
	 */
	public FriendsSongGoodAdapter(ArrayList<FriendsSongGoodItem> data) {
		super();
		setItems(data);
		setHasMore(false);
	}

	@Override
	protected GoodViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
		View layout = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.friends_song_good_item, parent, false);
		return new GoodViewHolder(layout);
	}
	
	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		GoodViewHolder holder = (GoodViewHolder)viewholder;
		FriendsSongGoodItem data = getItem(position);
		
		holder.avatarView.setNobleScale(data.mUserInfo.isNoble(), data.mUserInfo.nb_type);
		// Here the nick layout receives the VIP flag directly, instead of this adapter choosing a
		// text color as the comment adapter does.
		holder.nickLayout.setNickText(data.mUserInfo.nick, data.mUserInfo.isVip());
		holder.nickLayout.applyNickStyle(data.mUserInfo.isNoble(), data.mUserInfo.nb_type);
		holder.avatarView.setAvatarUrl(data.mUserInfo.getSmallHeadImg());
		holder.avatarView.setVipInfo(data.mUserInfo.isVip(), data.mUserInfo.mVipLevel, data.mUserInfo.mIdentity);
		holder.avatarView.setIdentity(data.mUserInfo.mIdentity);
		// Fixed 13.33dp nick size. It is set after applyNickStyle, so it replaces any size that
		// call applied.
		holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
		holder.nickLayout.setIdentity(data.mUserInfo.mIdentity);
		// Passes the liking user and 1 to MedalHelper.showRecentMedals for this row's medal
		// layout.
		MedalHelper.showRecentMedals(holder.medalsLayout, data.mUserInfo, 1);
	}

	@Override
	protected int getItemType(int position) {
		// There is a single view type, so createItemViewHolder ignores itemType.
		return 0;
	}
	
	/**
	 * Looks up the avatar, nick and medal views once per inflated row.
	 */
	private final class GoodViewHolder extends RecyclerView.ViewHolder{
		GiftSenderView avatarView;
		NickLayout nickLayout;
		LinearLayout medalsLayout;

		public GoodViewHolder(View itemView) {
			super(itemView);
			bindViews(itemView);
		}
		private void bindViews(View root) {
			avatarView = (GiftSenderView) root.findViewById(R.id.friends_song_good_head);
			nickLayout = (NickLayout) root.findViewById(R.id.nick_layout);
			medalsLayout = (LinearLayout) root.findViewById(R.id.friends_song_good_medals_layout);
		}
	}
}
