/*
 * Binds KRoomUserInfo entries into numbered rows with an avatar, nickname, sex icon, two level
 * badges and an accept button. The badge drawables are looked up by name at bind time. The accept
 * button is wired to one shared View.OnClickListener only when the current user's uid equals the
 * room owner's uid from KRoomHandler. The constructor's list is read directly, and getItemViewType
 * gives each position its own view type.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;

public class SeatApplyAdapter extends RecyclerView.Adapter {
	private Context context;
	private ArrayList<KRoomUserInfo> seats;
	private View.OnClickListener clickListener;

	public SeatApplyAdapter(Context context, ArrayList<KRoomUserInfo> seats){
		this.context = context;
		this.seats = seats;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return this.seats.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		SeatViewHolder seatViewHolder = (SeatViewHolder) holder;
		KRoomUserInfo info = this.seats.get(position);
		// A null entry skips binding entirely and leaves the holder's views unchanged.
		if(info != null){
			// The shown index is 1-based: position 0 displays "1".
			seatViewHolder.indexView.setText(String.valueOf(position+1));
			seatViewHolder.avatarView.setAvatarUrl(info.getSmallHeadImg());
			seatViewHolder.nickView.setNick(info.getName());
			// A sex value of 0 selects the man icon; any other value selects the woman icon.
			seatViewHolder.sexView.setBackgroundResource(info.getPropers().getSex() == 0 ? R.drawable.ic_man_42: R.drawable.ic_woman_42);
			// The drawable is found by name at runtime; a title level of 3 looks up
			// "song_friends_3" in the app package.
			seatViewHolder.titleRankView.setImageResource(HSingApplication.getInstance().getResources().
					getIdentifier("song_friends_"+info.getSingerTitleLv(), "drawable", HSingApplication.getInstance().getPackageName()));
			seatViewHolder.rankView.setImageResource(HSingApplication.getInstance().getResources().
					getIdentifier("song_friends_o"+ PageMath.pageCount(info.getSingerLv()), "drawable", HSingApplication.getInstance().getPackageName()));
			// Users other than the owner never see the button; for the owner, the row's
			// KRoomUserInfo is set as the button's tag so the shared click listener can tell which
			// row was tapped.
			if(KRoomHandler.getInstance().getOwnerInfo().getUid() != HSingApplication.getInstance().getUid()) {
				seatViewHolder.acceptButton.setVisibility(View.GONE);
			} else {
				seatViewHolder.acceptButton.setOnClickListener(clickListener);
				seatViewHolder.acceptButton.setTag(info);
			}
			// Only the last row shows line2 instead of line1; with three seats, only position 2
			// does so.
			if(position == this.seats.size() - 1){
				seatViewHolder.line1.setVisibility(View.GONE);
				seatViewHolder.line2.setVisibility(View.VISIBLE);
			} else {
				seatViewHolder.line1.setVisibility(View.VISIBLE);
				seatViewHolder.line2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView;
		itemView = LayoutInflater.from(context).inflate(R.layout.item_seat_apply, viewGroup, false);
		return new SeatViewHolder(itemView);
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position makes every row its own view type, so a holder bound for one
		// position is not recycled into another.
		return position;
	}

	class SeatViewHolder extends RecyclerView.ViewHolder {
		TextView indexView;
		GiftSenderView avatarView;
		NickLayout nickView;
		ImageView sexView;
		ImageView rankView;
		ImageView titleRankView;
		TextView acceptButton;
		View line1;
		View line2;
		public SeatViewHolder(View itemView) {
			super(itemView);
			this.indexView = (TextView) itemView.findViewById(R.id.seat_index);
			this.avatarView = (GiftSenderView) itemView.findViewById(R.id.seat_avatar);
			this.nickView = (NickLayout) itemView.findViewById(R.id.seat_nick);
			this.sexView = (ImageView) itemView.findViewById(R.id.seat_sex);
			this.rankView = (ImageView) itemView.findViewById(R.id.seat_hsing_rank);
			this.titleRankView = (ImageView) itemView.findViewById(R.id.seat_hsing_title_rank);
			this.acceptButton = (TextView) itemView.findViewById(R.id.accept_btn);
			// The button label is set once per holder when it is created, not on each bind.
			this.acceptButton.setText(ResourceManager.getInstance().getString(R.string.accept));
			this.line1 = itemView.findViewById(com.facebook.R.id.line1);
			this.line2 = itemView.findViewById(R.id.line2);
		}
	}
}
