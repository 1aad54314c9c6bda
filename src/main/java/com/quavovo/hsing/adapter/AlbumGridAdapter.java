/*
 * Shows a grid of Photo objects as RecyclerView cells. Each cell loads its photo from the photo's
 * path through Universal Image Loader and lays a cover and a check mark over it when the photo is
 * selected. The photo list is handed to BaseLoadMoreAdapter through setItems, so the base class
 * places its load-more footer after the last photo and sends item binds here. setItemHeight
 * resizes all cells at any time. A click on a cell reports the clicked view's id and the cell's
 * position to the ItemClickListener given to the constructor.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Photo;

import java.util.ArrayList;

/**
 * 自定义相册Grid控件的Adapter
 */
public class AlbumGridAdapter extends BaseLoadMoreAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Photo> photos;
	private ItemClickListener clickListener;
	
	private AlbumItemClickListener itemClickListener;
	private AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Cell height in pixels. It stays 0 until setItemHeight is called, and bindItemViewHolder
	 * compares each cell's height against it to decide whether to resize that cell.
	 */
	private int itemHeight = 0;
	private DisplayImageOptions displayOptions;

	public AlbumGridAdapter(Context context, ArrayList<Photo> photos,
			ItemClickListener listener) {

		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.photos = photos;
		this.clickListener = listener;
		this.itemClickListener = new AlbumItemClickListener();
		// Both sizes start as FILL_PARENT, and setItemHeight later replaces the height with a
		// fixed value.
		this.itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnLoading(R.drawable.empty_photo);
		builder.showImageForEmptyUri(R.drawable.empty_photo);
		builder.showImageOnFail(R.drawable.empty_photo);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.imageScaleType(ImageScaleType.EXACTLY);
		// RGB_565 stores two bytes per pixel and no alpha channel, which is half the memory of
		// ARGB_8888.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = builder.build();

		// The base class keeps this same list reference, so its counts follow later changes made
		// to photos.
		setItems(photos);
	}
	
	public void setItemHeight(int height) {
		// An unchanged height returns early, which avoids a full rebind of every cell.
		if (height == itemHeight){
			return;
		}
		itemHeight = height;
		itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, itemHeight);
		notifyDataSetChanged();
	}
	
	public int getItemCount(){
		return super.getItemCount();
	}

	class AlbumViewHolder extends RecyclerView.ViewHolder {

		FrameLayout layout;
		ImageView photoImage, coverImage, checkImage;

		public AlbumViewHolder(View view) {
			super(view);

			layout = (FrameLayout) view.findViewById(R.id.grid_item_album_layout);
			photoImage = (ImageView) view.findViewById(R.id.grid_item_album_photo_iv);
			coverImage = (ImageView) view.findViewById(R.id.grid_item_album_cover_iv);
			checkImage = (ImageView) view.findViewById(R.id.grid_item_album_check_iv);
		}
	}

	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View convertView = inflater.inflate(R.layout.grid_item_album, parent, false);
		return new AlbumViewHolder(convertView);
	}

	@Override
	public void bindItemViewHolder(RecyclerView.ViewHolder basicHolder, int position) {
		
		AlbumViewHolder holder = (AlbumViewHolder)basicHolder;
		
		// Only a cell whose current height differs from itemHeight is resized. For example, after
		// setItemHeight(240), a recycled cell that is already 240 tall skips the requestLayout.
		if (holder.layout.getLayoutParams().height != itemHeight) {
			// The sizes are copied: the cell sits in a LinearLayout of a RecyclerView row, which
			// cannot take list-view params.
			holder.layout.getLayoutParams().width = itemLayoutParams.width;
			holder.layout.getLayoutParams().height = itemLayoutParams.height;
			holder.layout.requestLayout();
		}
		// AlbumItemClickListener reads this position back when the cell is clicked.
		holder.layout.setTag(position);

		holder.layout.setOnClickListener(itemClickListener);

		// No header offset is subtracted, so the position maps straight to the photo index only
		// while the base adapter's header is not shown.
		Photo photo = photos.get(position);

		ImageLoader.getInstance().displayImage(photo.path, holder.photoImage, displayOptions);

		// Both overlays are set on every bind because holders are reused. They become INVISIBLE
		// rather than GONE, so the cell keeps its layout space.
		if (photo.isSelect) {
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.checkImage.setVisibility(View.VISIBLE);
		} else {
			holder.coverImage.setVisibility(View.INVISIBLE);
			holder.checkImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected int getItemType(int position) {
		// Every photo cell uses the single type 0, which stays clear of the footer type -100 that
		// the base class reserves.
		return 0;
	}

	private class AlbumItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// v is the cell's FrameLayout, so the id passed is that layout's id and the tag is the
			// position stored in bindItemViewHolder.
			clickListener.onItemClick(v.getId(), (Integer)v.getTag());
		}
	}
}
