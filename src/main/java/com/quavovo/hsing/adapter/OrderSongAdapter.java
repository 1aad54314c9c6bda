/*
 * Lists ordered songs, with one row, chosen by playingPosition, marked as playing. That row shows
 * a singing indicator instead of the cancel button, and the indicator animates only while
 * animating is true. Both setters store their state and call notifyDataSetChanged so that all rows
 * rebind. Clicks go out through the EventBus rather than a listener: cancelling saves the song as
 * deselected and posts event 6113, and tapping a row posts 6114, each carrying the position in
 * arg.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Song;

import java.util.ArrayList;

public class OrderSongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Song> songs = null;
	/**
	 * -1 means no row is marked as playing.
	 */
	private int playingPosition = -1;
	private boolean animating = false;
	private Context context;
	
	public OrderSongAdapter(Context context, ArrayList<Song> songs) {
		this.context = context;
		this.songs = songs;
	}

	public void setPlayingPosition(int playingPosition) {
		this.playingPosition = playingPosition;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		return songs.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
			int position) {
		OrderSongViewHolder viewHolder = (OrderSongViewHolder) holder;
		final Song item = songs.get(position);
		viewHolder.songNameView.setText(item.getSongName());
		// The playing row cannot be cancelled, so its click handler and cancel icon are removed.
		if (playingPosition == position) {
			viewHolder.cancelLayout.setOnClickListener(null);
			viewHolder.cancelView.setVisibility(View.GONE);
			viewHolder.singAnimView.setVisibility(View.VISIBLE);
			if (animating) {
				// The animation background is set again before each start. The isRunning check
				// stops an animation that is already running from being restarted.
				viewHolder.singAnimView.setBackgroundResource(R.drawable.kroom_sing_animation);
				AnimationDrawable drawable = (AnimationDrawable) viewHolder.singAnimView.getBackground();
				if(!drawable.isRunning()) {
					drawable.start();
				}
			} else {
				// Stops any running animation before it is replaced with a static frame.
				Drawable d = viewHolder.singAnimView.getBackground();
				if (d instanceof AnimationDrawable) {
					((AnimationDrawable) d).stop();
				}
				viewHolder.singAnimView.setBackgroundResource(R.drawable.mini_load1);
			}
		} else {
			viewHolder.cancelLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clears the selection, stamps the time and saves the song before posting, so
					// the save happens before any receiver runs. arg carries the position captured
					// at bind time.
					item.isSelectedRadio = false;
					item.selectedRadioTimeStamp = System.currentTimeMillis();
					SongDao.getInstance(HSingApplication.getInstance()).saveSong(item);
					EventBus.EventMessage message = new EventBus.EventMessage(6113);
					message.flag = true;
					message.arg = position;
					EventBus.getInstance().post(message);
				}
			});
			viewHolder.cancelView.setVisibility(View.VISIBLE);
			viewHolder.singAnimView.setVisibility(View.GONE);
			// Clears any animation frame left on a recycled holder.
			viewHolder.singAnimView.setBackground(null);
		}
		// Set on every bind so the posted position matches the current binding.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBus.EventMessage message = new EventBus.EventMessage(6114);
				message.flag = true;
				message.arg = position;
				EventBus.getInstance().post(message);
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item_order_song_list, parent, false);
		return new OrderSongViewHolder(itemView);
	}

	public void setAnimating(boolean show) {
		animating = show;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// All rows share a single view type.
		return 0;
	}
	
	private static class OrderSongViewHolder extends RecyclerView.ViewHolder {
		public TextView songNameView;
		public RelativeLayout cancelLayout;
		private ImageView singAnimView;
		private ImageView cancelView;
		public OrderSongViewHolder(View itemView){
			super(itemView);
			songNameView = (TextView) itemView.findViewById(R.id.song_name);
			cancelLayout = (RelativeLayout) itemView.findViewById(R.id.cancel_layout);
			singAnimView = (ImageView) itemView.findViewById(R.id.sing_anim_iv);
			cancelView = (ImageView) itemView.findViewById(R.id.cancel_order);
		}
	}
}
