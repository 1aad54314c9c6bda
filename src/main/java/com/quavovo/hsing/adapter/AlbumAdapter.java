/*
 * Shows a grid of album photos. Each photo is loaded from its path with Universal Image Loader,
 * and a cover and a check mark are laid over photos that are selected. The constructor builds one
 * set of display options for all items and passes the same photo list to setItems. Binding reads
 * that list by position. setItemHeight changes the row height and rebinds every item, and
 * bindItemViewHolder copies that height into each item layout. A click on an item layout reaches
 * the listener with the item's position, read from a view tag.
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
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Photo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class AlbumAdapter extends BaseLoadMoreAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<Photo> photos;
    private ItemClickListener clickListener;
    private AbsListView.LayoutParams itemLayoutParams;
    /**
     * Used for every bind. The placeholder shows while loading, for an empty path and on failure.
     * Results are cached in memory and on disk. Images are scaled down to exactly the target size
     * and decoded as RGB_565, which uses two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Stays 0 until setItemHeight is called. bindItemViewHolder compares each item's layout height
     * with this value.
     */
    private int itemHeight = 0;

    public AlbumAdapter(Context context, ArrayList<Photo> photos) {
        this.context = context;
        this.photos = photos;
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.empty_photo);
        builder.showImageForEmptyUri(R.drawable.empty_photo);
        builder.showImageOnFail(R.drawable.empty_photo);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = builder.build();
        setItems(this.photos);
    }

    public void setOnPhotoClickListener(ItemClickListener listener){
        clickListener = listener;
    }

    /**
     * Passing the current height again returns early, so nothing is rebound. Any other value
     * rebuilds the params and calls notifyDataSetChanged, so every shown item picks up the new
     * height.
     */
    public void setItemHeight(int height){
        if(height == itemHeight)
            return;
        itemHeight = height;
        // A new params object per height; its height is copied into each item that binds after the change.
        itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                itemHeight);
        notifyDataSetChanged();
    }

    @Override
    protected int getItemType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.grid_item_album_layout:
                clickListener.onItemClick(v.getId(), (Integer) v.getTag(R.id.grid_item_album_layout));
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.grid_item_album, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumHolder = (AlbumViewHolder) holder;

        // The holder's own params are changed and set back, so only the height changes. Before any
        // setItemHeight call, itemHeight is 0 and the height copied in is MATCH_PARENT.
        ViewGroup.LayoutParams params = albumHolder.itemLayout.getLayoutParams();
        if(params.height != itemHeight){
            params.height = itemLayoutParams.height;
            albumHolder.itemLayout.setLayoutParams(params);
        }

        Photo photo = photos.get(position);
        ImageLoader.getInstance().displayImage(photo.path, albumHolder.photoView, displayOptions);

        // Both overlays are set on every bind, because a recycled holder may still show the
        // selection state of an earlier photo.
        if (photo.isSelect) {
            albumHolder.coverView.setVisibility(View.VISIBLE);
            albumHolder.checkView.setVisibility(View.VISIBLE);
        }
        else {
            albumHolder.coverView.setVisibility(View.INVISIBLE);
            albumHolder.checkView.setVisibility(View.INVISIBLE);
        }

        // The adapter itself handles clicks. The tag is rewritten on each bind, so a recycled view
        // reports its current position.
        albumHolder.itemLayout.setOnClickListener(this);
        albumHolder.itemLayout.setTag(R.id.grid_item_album_layout, position);
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder{
        FrameLayout itemLayout;
        ImageView photoView;
        ImageView coverView;
        ImageView checkView;

        public AlbumViewHolder(View view) {
            super(view);
            itemLayout = (FrameLayout)view.findViewById(R.id.grid_item_album_layout);
            photoView = (ImageView) view.findViewById(R.id.grid_item_album_photo_iv);
            coverView = (ImageView) view.findViewById(R.id.grid_item_album_cover_iv);
            checkView = (ImageView) view.findViewById(R.id.grid_item_album_check_iv);
        }
    }
}
