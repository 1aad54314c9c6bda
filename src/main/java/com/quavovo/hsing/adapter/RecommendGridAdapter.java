/*
 * Shows a grid of recommended songs, each cell bound from a SongFriendsCircleItem: rank badge,
 * nick, zone, song name, description, listen count, tag and cover image. getItemType always
 * returns 1. createItemViewHolder builds holders only for type 1, and bindItemViewHolder binds
 * only when the resolved view type is 1. Cell clicks reach OnItemChildClickListener through the
 * adapter's onClick, using the position tagged on the cell. When a holder is recycled,
 * onRecycleItem recycles its portrait bitmap unless that bitmap is the shared loading placeholder.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoomImageSizeTarget;
import com.quavovo.hsing.views.RoundImageView1;

import java.util.ArrayList;

public class RecommendGridAdapter extends BaseLoadMoreAdapter implements View.OnClickListener{
    protected Context context;
    protected LayoutInflater inflater;
    protected ArrayList<SongFriendsCircleItem> songs;
    protected boolean showZone = true;//默认显示地区
    private boolean rankHidden = false;//排名是否需要隐藏
    protected OnItemClickListener itemClickListener;
    /**
     * When this is null at bind time, cells get no click handler.
     */
    protected OnItemChildClickListener childClickListener;

    public RecommendGridAdapter(Context context, ArrayList<SongFriendsCircleItem> songs) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
        this.setItems(this.songs);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    	// Any type other than 1 gets no holder from this method.
    	if (viewType != 1) {
    		return null;
    	}
    	View convertView = inflater.inflate(R.layout.grid_item_recommend, parent, false);
    	return new RecommendGridViewHolder(convertView, context);
    }
    
    protected void bindRecommendItem(RecyclerView.ViewHolder viewHolder, int position) {
    	RecommendGridViewHolder holder = (RecommendGridViewHolder) viewHolder;
        final SongFriendsCircleItem song = songs.get(position);
        // A song without a user is hidden but still takes its grid space, because INVISIBLE keeps
        // the layout slot where GONE would not.
        if (song.mUserInfo == null) {
            holder.itemView.setVisibility(View.INVISIBLE);
            return;
        }
        // Visibility is restored because the holder may be reused from a hidden cell.
        holder.itemView.setVisibility(View.VISIBLE);
        // Positions 0 to 2 use drawables found by name, e.g. position 0 gives "rank_1". Positions
        // 3 to 98 show a number on rank_other, e.g. position 10 shows "11". Position 99 and later,
        // or any position after hideRankNumbers, show no badge.
        if (position < 3 && !rankHidden) {
            holder.rankView.setVisibility(View.VISIBLE);
            holder.rankView.setText("");
            holder.rankView.setBackgroundResource(context.getResources().getIdentifier("rank_" + (position + 1), "drawable", context.getPackageName()));
        } else if (position < 99 && !rankHidden) {
            holder.rankView.setVisibility(View.VISIBLE);
            holder.rankView.setText(String.valueOf(position + 1));
            holder.rankView.setBackgroundResource(R.drawable.rank_other);
        } else {
            holder.rankView.setVisibility(View.GONE);
        }
        holder.nickView.setNickText(song.mUserInfo.nick, song.mUserInfo.isVip());
        holder.nickView.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
        // Keeps long nicks to about five characters wide in the narrow cell.
        holder.nickView.setMaxEms(5);
        holder.nickView.setIdentity(song.mUserInfo.mIdentity);
        if (showZone) {
            holder.zoneView.setText(song.mUserInfo.zone);
        } else {
            // Cleared rather than left alone so a recycled holder shows no zone from an earlier
            // song.
            holder.zoneView.setText("");
        }
        holder.songView.setText(song.mSong.getSongName());
        // collapse repeated line breaks in the description
        String desc = song.mSong.desc.replaceAll("(\r\n){2,}","\r\n").replaceAll("\r{2,}","\r").replaceAll("\n{2,}","\n");
        // E.g. "a\n\n\nb\n" collapses to "a\nb\n", and trim then gives "a\nb".
        desc = desc.trim();
        holder.descView.setText(desc);
        int listenCount = song.mListenCount;
        holder.listenCountView.setText(StringUtils.formatCount(listenCount));
        // The position tag is set only along with the click handler, because onClick reads it.
        if (childClickListener != null) {
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(this);
        }
        // Tag and play icon are reset on every bind and then shown only by the cases below.
        holder.tagView.setVisibility(View.GONE);
        holder.playIcon.setVisibility(View.GONE);
        // Mode 1 is a chorus with the user's avatar. If its type is also 1, the tag changes to MV
        // chorus and a second image load puts the MV cover on the same target in place of the
        // avatar.
        if (song.mMode == 1) {
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setBackgroundResource(R.drawable.tag_chorus);
            holder.tagView.setText(ResourceManager.getInstance().getString(R.string.chorus));
            ImageLoader.getInstance().displayImage(song.mUserInfo.getMiddleHeadImg(), holder.portraitBinder, HSingApplication.optionsListBgAlt);
            if (song.mType == 1) {
                holder.tagView.setBackgroundResource(R.drawable.tag_chorus_mv);
                holder.tagView.setText(ResourceManager.getInstance().getString(R.string.mv_chorus));
                holder.playIcon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(song.mMVCover, holder.portraitBinder, HSingApplication.optionsListBgAlt);
            }
        }else {
            // A non-chorus song shows the avatar, and type 1 switches it to the MV tag, play icon
            // and cover.
            ImageLoader.getInstance().displayImage(song.mUserInfo.getMiddleHeadImg(), holder.portraitBinder, HSingApplication.optionsListBgAlt);
            if (song.mType == 1) {
                holder.tagView.setVisibility(View.VISIBLE);
                holder.tagView.setBackgroundResource(R.drawable.tag_mv2);
                holder.tagView.setText(ResourceManager.getInstance().getString(R.string.mv));
                holder.playIcon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(song.mMVCover, holder.portraitBinder, HSingApplication.optionsListBgAlt);
            }
        }
    }

    /**
     * Nothing is refreshed here, so the change shows on the next bind and cannot be undone.
     */
    public void hideRankNumbers() {
        rankHidden = true;
    }

    public interface OnItemChildClickListener {
        public void onChildClick(View view, int position);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position set in bindRecommendItem.
        int position = (Integer) v.getTag();
        childClickListener.onChildClick(v, position);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    	// Uses the view type as the base class resolves it for this position.
    	if (getItemViewType(position) == 1) {
    		bindRecommendItem(viewHolder, position);
    	}
    }

    public void setChildClickListener(OnItemChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    //回收bitmap
	@Override
    public void onRecycleItem(RecyclerView.ViewHolder holder) {
    	if (holder instanceof RecommendGridViewHolder) {
    		RecommendGridViewHolder viewHolder = (RecommendGridViewHolder) holder;
    		// The drawable is detached before its bitmap is recycled so the view never draws a
    		// recycled bitmap.
    		Drawable drawable = viewHolder.portrait.getDrawable();
    		viewHolder.portrait.setImageDrawable(null);
    		// The placeholder bitmap is shared, so it is kept out of recycling. This cast requires
    		// the placeholder to be a BitmapDrawable.
    		Bitmap noRecycle = ((BitmapDrawable) HSingApplication.optionsListBgAlt.getImageOnLoading(HSingApplication.getInstance().getResources())).getBitmap();
    		if (drawable != null && drawable instanceof BitmapDrawable) {
    			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
    			if (bitmap != null && bitmap != noRecycle) {
    				bitmap.recycle();
    			}
    		}
    	}
    }

	@Override
	protected int getItemType(int position) {
		// Every position is a recommend cell.
		return 1;
	}
	
	public static class RecommendGridViewHolder extends RecyclerView.ViewHolder{
        ImageView playIcon;
        TextView rankView;
        NickLayout nickView;
        TextView zoneView;
        TextView tagView;
        RoundImageView1 portrait;
        TextView songView;
        TextView descView;
        TextView listenCountView;
        RoomImageSizeTarget portraitBinder;
		public RecommendGridViewHolder(View convertView, Context context) {
			super(convertView);
            RelativeLayout gridItemLayout = (RelativeLayout) convertView.findViewById(R.id.grid_item_recommend_grid_item);
            RelativeLayout infoLayout = (RelativeLayout) convertView.findViewById(R.id.grid_item_recommend_info_layout);
            portrait = (RoundImageView1) convertView.findViewById(R.id.grid_item_recommend_portrait);
            // Image loads for the portrait are decoded at a 360 by 360 target size.
            portraitBinder = new RoomImageSizeTarget(portrait, new ImageSize(360, 360));
            playIcon = (ImageView) convertView.findViewById(R.id.mv_cover_play);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) portrait.getLayoutParams();
            // once laid out, make the portrait as tall as it is wide
            portrait.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A right edge of 0 means the view is not laid out yet. The right edge is used
                    // as the height, and it equals the width when the portrait starts at the
                    // parent's left edge. The listener removes itself after the first sizing, so
                    // it runs once per holder.
                    if (portrait.getRight() > 0) {
                        params.height = portrait.getRight();
                        int offset = (portrait.getHeight() - ScreenUtils.dipToPx(48f)) / 2;
                        portrait.requestLayout();
                        portrait.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            rankView = (TextView) convertView.findViewById(R.id.grid_item_recommend_rank_tv);
            nickView = (NickLayout) convertView.findViewById(R.id.nick_layout);
            songView = (TextView) convertView.findViewById(R.id.grid_item_recommend_song);
            descView = (TextView) convertView.findViewById(R.id.grid_item_recommend_desc);
            listenCountView = (TextView) convertView.findViewById(R.id.grid_item_recommend_listen_count);
            zoneView = (TextView) convertView.findViewById(R.id.grid_item_recommend_zone);
            tagView = (TextView) convertView.findViewById(R.id.grid_item_recommend_tag);
            // On this channel the zone text is hidden for the life of the holder.
            if (ApiConfig.isSpecialChannel()) {
                zoneView.setVisibility(View.GONE);
            }
        }
 
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view);
    }

}
