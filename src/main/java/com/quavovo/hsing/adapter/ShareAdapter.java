/*
 * Shows share targets in a RecyclerView grid, binding each ShareItem's icon and title. The item
 * itself is stored as the row's tag, and a click forwards it to an optional listener. A null list
 * counts as zero items.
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
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	public interface OnShareItemClickListener {
		public void onShareItemClick(ShareItem shareItem);
	}

	static class ShareViewHolder extends RecyclerView.ViewHolder {

		ImageView iconView;
		TextView titleView;

		public ShareViewHolder(View view) {
			super(view);
			iconView = (ImageView) view.findViewById(R.id.grid_item_share_iv);
			titleView = (TextView) view.findViewById(R.id.grid_item_share_tv);
		}
	}

	private Context context;
	private OnShareItemClickListener listener;

	private ArrayList<ShareItem> items;

	/**
	 * The list is kept as passed, not copied.
	 */
	public ShareAdapter(Context context, ArrayList<ShareItem> shareItems) {
		this.context = context;
		items = shareItems;
	}

	public void setOnShareItemClickListener(OnShareItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		ShareItem shareItem = items.get(pos);
		ShareViewHolder viewHolder = (ShareViewHolder) holder;
		viewHolder.iconView.setImageResource(shareItem.mResId);
		viewHolder.titleView.setText(shareItem.mTitle);
		// The ShareItem is stored as the row's tag for onClick to read; with no listener set,
		// clicks are ignored.
		viewHolder.itemView.setOnClickListener(this);
		viewHolder.itemView.setTag(shareItem);
	}

	@Override
	public void onClick(View v) {
		ShareItem tag = (ShareItem) v.getTag();
		if (listener != null)
			listener.onShareItemClick(tag);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.grid_item_share, parent, false);
		return new ShareViewHolder(v);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
