/*
 * Shows up to three songs from the first RecomModule as cards with the singer's avatar, nickname
 * and song name. getItemCount caps the count at 3, and onBindViewHolder reads the same song list
 * by position. When a listener has been set, a tap on a card reports the card's position to
 * IndexCallback.onIndexChanged. The module list must hold at least one module, since both methods
 * read index 0 without a check.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;

import java.util.ArrayList;

public class GoodVoiceAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
	private Context context;
	private ArrayList<RecomModule> recomModules;
	public IndexCallback songClickListener;
	private LayoutInflater inflater;
	
	public GoodVoiceAdapter2(Context context, ArrayList<RecomModule> songModuleList) {
		this.context = context;
		 this.recomModules = songModuleList;
        this.inflater = LayoutInflater.from(this.context);
  
	}
	public void setOnSongClickListener(IndexCallback listener) {
		// The listener is only stored here, so cards bound before this call get no click handler
		// until they are bound again.
		songClickListener = listener;
	}
	

	
	
	@Override
	public int getItemCount() {
		// 最多显示3项
		if(recomModules.get(0).getSongList()==null)
		return 0;
		else if(recomModules.get(0).getSongList().size()>3)
		{
			// For example, a module with 5 songs shows 3 cards, and one with 2 songs shows 2.
			return 3;
		}
		return recomModules.get(0).getSongList().size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		GoodVoiceViewHolder mHolder = (GoodVoiceViewHolder) holder;
		// The position is below 3 because of the cap in getItemCount.
		final SongFriendsCircleItem songModule = recomModules.get(0).getSongList().get(position);
	
		mHolder.nickText.setText(songModule.userNick);
		// The shadow and song name are made visible and the tag icon hidden on every bind, so
		// reused holders always look the same.
		mHolder.shadowLayout.setVisibility(View.VISIBLE);
		mHolder.songNameText.setVisibility(View.VISIBLE);
		mHolder.songNameText.setText(songModule.mSong.songName);
		ImageLoader.getInstance().displayImage(songModule.userAvatar,mHolder.portrait);
		mHolder.tagIcon.setVisibility(View.GONE);
		
		if (songClickListener!=null) {
			// onClick unboxes the position stored here and passes it on unchanged.
			mHolder.itemView.setTag(position);
			mHolder.itemView.setOnClickListener(this);
		}
		
	
	}

	@Override
	public void onClick(View v) {
		 int position = (int) v.getTag();
		 songClickListener.onIndexChanged(position);
		
	}


	@Override
	public GoodVoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    // Every card uses the single item_in_goodvoice layout; viewType is not consulted.
		    View convertView = inflater.inflate(R.layout.item_in_goodvoice, parent, false);
			return new GoodVoiceViewHolder(convertView);
	}
	
	public static class GoodVoiceViewHolder extends RecyclerView.ViewHolder {
		ImageView portrait,tagIcon;
		TextView nickText;
		LinearLayout shadowLayout;
		TextView songNameText;
		public GoodVoiceViewHolder(View itemView) {
			super(itemView);
			portrait = (ImageView)itemView.findViewById(R.id.item_in_goodvoice_portrait);
			nickText = (TextView)itemView.findViewById(R.id.item_in_goodvoice_text);
			tagIcon=(ImageView)itemView.findViewById(R.id.goodvoice_tag);
			shadowLayout = (LinearLayout)itemView.findViewById(R.id.item_in_goodvoice_shadle);
			songNameText = (TextView)itemView.findViewById(R.id.item_in_module_songname);
		}
		
	}
}
