/*
 * Renders a list of FaceEffectView.FilterItem entries as FilterSelectTextView rows and reports
 * taps to one optional OnItemClickListener. onCreateViewHolder inflates the row, and
 * FilterViewHolder looks up its text view once per holder. onBindViewHolder then fills the icon,
 * text and selected state from the item at that position. The caller's list is kept by reference,
 * so changes to it show only after the caller notifies the adapter.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.views.FaceEffectView;
import com.quavovo.hsing.views.FilterSelectTextView;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {
	private List<FaceEffectView.FilterItem> items;
	private Context context;

	public FilterAdapter(Context context, List<FaceEffectView.FilterItem> items){
		this.context = context;
		this.items = items;
	}
	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		FilterViewHolder viewHolder = (FilterViewHolder) holder;
		final FaceEffectView.FilterItem item = this.items.get(position);
		// The icon bitmap is decoded from the item's resource id on every bind, using the
		// application's resources rather than the adapter's context.
		viewHolder.filterView.setIconWithPosition(BitmapFactory.decodeResource(HSingApplication.getInstance().getResources(), item.getIconRes()), 1);
		viewHolder.filterView.setText(item.getTextRes());
		viewHolder.filterView.setFilterSelected(item.isSelected());
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null){
					// position and item are the values captured when this row was bound; the
					// listener receives both, with item typed as Object.
					listener.onItemClick(position, item);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView;
		itemView = LayoutInflater.from(this.context).inflate(R.layout.filter_select_textview, viewGroup, false);
		return new FilterViewHolder(itemView);

	}

	class FilterViewHolder extends RecyclerView.ViewHolder{
		FilterSelectTextView filterView;
		public FilterViewHolder(View itemView) {
			super(itemView);
			this.filterView = (FilterSelectTextView) itemView.findViewById(R.id.filter_select_tv);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(int position, Object item);
	}
	private OnItemClickListener listener;
	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}
}
