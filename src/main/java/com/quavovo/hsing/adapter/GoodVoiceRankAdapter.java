/*
 * Shows a "good voice" ranking with one inflated row per GoodVoiceRankItem: avatar, rank badge,
 * song name, nick and rank value. Every row shares one constant view type. The adapter itself is
 * the click listener for each row's root layout. At bind time the row's position is stored as a
 * view tag keyed by R.id.total_rl, and onClick reads it back and passes it to the
 * ItemClickListener.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.UserNickTextView;

import java.util.ArrayList;

public class GoodVoiceRankAdapter extends BaseLoadMoreAdapter implements View.OnClickListener {
	private ArrayList<GoodVoiceRankItem> items;
	private ItemClickListener listener;
	public GoodVoiceRankAdapter(Context context, ArrayList<GoodVoiceRankItem> items, ItemClickListener listener){
		this.items = items;
		this.listener = listener;
		setItems(items);
	}

	@Override
	protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View listItem = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.list_item_good_voice_rank, parent, false);
		return new GoodVoiceRankViewHolder(listItem);
	}

	@Override
	public int getItemCount() {
		// The count is the list size alone, which overrides the base class's count.
		return items.size();
	}

	@Override
	protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		GoodVoiceRankItem item = items.get(position);
		GoodVoiceRankViewHolder holder = (GoodVoiceRankViewHolder)viewHolder;
		ImageLoader.getInstance().displayImage(item.mUserInfo.headImg, holder.headView);
		// The top three use drawables looked up by name, e.g. position 0 gives "gift_list_1".
		// Other rows show position + 1, e.g. position 5 shows "6", and the badge background is
		// removed.
		if (position < 3) {
			holder.positionView.setText("");
			holder.positionView.setBackgroundResource(HSingApplication.getInstance().getResources().getIdentifier("gift_list_" + (position + 1), "drawable", HSingApplication.getInstance().getPackageName()));
		} else {
			holder.positionView.setText(String.valueOf(position + 1));
			holder.positionView.setBackgroundDrawable(null);
		}
		holder.songView.setText(item.mSongItem.mSong.getSongName());
		holder.nameView.setNickText(item.mUserInfo.nick, item.mUserInfo.isVip());
		holder.valueView.setText(String.valueOf(item.mRankValue));
		//监听
		holder.rankLayout.setOnClickListener(this);
		// The tag is rewritten on every bind, so a recycled row reports its current position
		// rather than an old one.
		holder.rankLayout.setTag(R.id.total_rl, position);
	}


	public class GoodVoiceRankViewHolder extends RecyclerView.ViewHolder{
		private RelativeLayout rankLayout;
		private TextView positionView;
		private TextView songView;
		private UserNickTextView nameView;
		private TextView valueView;
		private RoundImageView headView;
		public GoodVoiceRankViewHolder(View itemView){
			super(itemView);
			rankLayout = (RelativeLayout) itemView.findViewById(R.id.total_rl);
			positionView = (TextView)itemView.findViewById(R.id.list_item_good_voice_rank_position_tv);
			songView = (TextView)itemView.findViewById(R.id.list_item_good_voice_rank_song_tv);
			nameView = (UserNickTextView)itemView.findViewById(R.id.list_item_good_voice_rank_name_tv);
			valueView = (TextView)itemView.findViewById(R.id.list_item_good_voice_rank_value_tv);
			headView = (RoundImageView)itemView.findViewById(R.id.list_item_good_voice_rank_head_iv);
		}
	}


	@Override
	protected int getItemType(int position) {
		// One fixed view type for every row.
		return -101;
	}

	@Override
	public void onClick(View v) {
		// Only the row layout's id is handled. The listener is called with no null check, so it
		// must be given in the constructor.
		switch (v.getId()) {
			case R.id.total_rl:
				listener.onItemClick(R.id.total_rl, (Integer) v.getTag(R.id.total_rl));
				break;
		}
	}
}
