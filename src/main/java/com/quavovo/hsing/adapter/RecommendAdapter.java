/*
 * Feeds one recommendation section to a RecyclerView, holding either song entries or rooms. The
 * room list wins whenever it is not empty. Both setters clear both lists before filling one, so
 * after a setter call at most one list holds items. All positions in a section share one view
 * type: 1 for songs with spanCount 1 (a duet card with two portraits), 2 for other song grids, and
 * 3 for room cards inflated at 96dp width. Binding fills the nickname, count, cover image, rank
 * badge and tag label for each type, loading images with Universal Image Loader. When a click
 * listener is set, each item view is tagged with its position, and clicks are passed on with the
 * section id from the last setter.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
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
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.RoomImageSizeTarget;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.RoundImageView1;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    /**
     * Created once from the constructor's context and reused by onCreateViewHolder.
     */
    private LayoutInflater inflater;

    private ArrayList<SongFriendsCircleItem> songItems;
    private ArrayList<KRoom> roomItems;

    /**
     * True when the last setter received spanCount 1. It selects the duet type only while the room
     * list is empty.
     */
    private boolean isDuet;
    /**
     * Below 4, each portrait is made square after layout. At 4 or more, RecoViewHolder fixes the
     * portrait at 98 by 96 dp when the holder is created.
     */
    private int spanCount;
    private boolean showRank;
    /**
     * Returned unchanged with every click, so the listener can tell sections apart.
     */
    private int sectionId;

    /**
     * While this is null, bound items get no click listener from this adapter.
     */
    public OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public RecommendAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(this.context);
        songItems = new ArrayList<SongFriendsCircleItem>();
        roomItems = new ArrayList<KRoom>();
    }

    @Override
    public int getItemCount() {
        if(roomItems.isEmpty()){
            return songItems.size();
        }else{
            return roomItems.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(isDuet && roomItems.isEmpty()){
            return 1;
        }else{
            if(!roomItems.isEmpty()){
                return 3;
            }else{
                return 2;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);

        SongFriendsCircleItem songItem = null;
        KRoom roomItem = null;

        // Reset because a recycled holder may have been hidden by an earlier song item that had no
        // user info.
        holder.itemView.setVisibility(View.VISIBLE);
        boolean isShowRoom = !roomItems.isEmpty();

        if(isShowRoom){
            roomItem = this.roomItems.get(position);
        } else {
            songItem = this.songItems.get(position);
            // Song items with no user info are hidden and not bound further. Every later step
            // therefore reads mUserInfo without its own null check.
            if (songItem.mUserInfo == null) {
                holder.itemView.setVisibility(View.INVISIBLE);
                return;
            }
        }

        switch(viewType){
            case 1: // Duet 合唱
                DuetViewHolder duetHolder = (DuetViewHolder)holder;

                // Old bitmaps are cleared before the loads start, so a recycled card does not show
                // the previous pair of faces while the new ones arrive.
                duetHolder.portraitView1.setImageBitmap(null);
                duetHolder.portraitView2.setImageBitmap(null);

                // The names read as the partner's nick, then " & ", then the singer's nick. A
                // partner A and a singer B give "A & B"; with no partner, only the singer's nick
                // remains.
                String names = "";
                if(songItem.mPartnerUserInfo != null){
                    ImageLoader.getInstance().displayImage(songItem.mPartnerUserInfo.getMiddleHeadImg(),
                            duetHolder.portraitCover1, HSingApplication.optionsDefault);
                    names += songItem.mPartnerUserInfo.nick + " & ";
                }
                if(songItem.mUserInfo != null){
                    ImageLoader.getInstance().displayImage(songItem.mUserInfo.getMiddleHeadImg(),
                            duetHolder.portraitCover2, HSingApplication.optionsDefault);
                    names += songItem.mUserInfo.nick;
                }
                duetHolder.userNamesView.setText(names);
                // Joining with an empty string turns the numeric count into text.
                duetHolder.listenCountView.setText("" + songItem.mListenCount);
                // 设置歌曲详情
                duetHolder.songNameView.setText(songItem.mSong.getSongName());

                // The position goes into the item's tag so the shared onClick can recover it.
                if(itemClickListener != null){
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(this);
                }
                break;
            case 2:
            case 3:
                final RecoViewHolder recoHolder = (RecoViewHolder)holder;

                // The layout listener returns while the width is still 0. After the first measured
                // pass it removes itself and sets the height equal to the width, so a portrait 300
                // px wide becomes 300 px tall.
                if(spanCount < 4) {
                    recoHolder.portraitLayout.getViewTreeObserver()
                            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    ViewGroup.LayoutParams params = recoHolder.portraitLayout.getLayoutParams();
                                    int width = recoHolder.portraitLayout.getWidth();
                                    if(width == 0)
                                        return;
                                    recoHolder.portraitLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    params.height = width;
                                    recoHolder.portraitLayout.setLayoutParams(params);
                                }

                            });
                }

                // Song cards show the singer's nick with the VIP flag and the listen-count icon,
                // and never show a tag label.
                if(!isShowRoom){
                    recoHolder.nickLayout.setNickText(songItem.mUserInfo.nick, songItem.mUserInfo.isVip());
                    recoHolder.headphoneView.setBackgroundResource(R.drawable.ic_listen_count);
                    recoHolder.tagLayout.setVisibility(View.GONE);
                    recoHolder.tagTextView.setText("");
                }else {
                    // Rooms show the room name with the VIP flag off, and the people icon.
                    recoHolder.nickLayout.setNickText(roomItem.getRname(), false);
                    recoHolder.headphoneView.setBackgroundResource(R.drawable.icn_people);

                    // Tag type 1 uses the first tag background with the icon. Type 2 uses the
                    // second background without the icon, and type 3 the first background without
                    // the icon. Any other type, or an empty tag, hides the label and clears its
                    // text. Padding is 4dp at the start and 6dp at the end, and is relative from
                    // API 17.
                    if(!TextUtils.isEmpty(roomItem.getTag())){
                        int leftPadding = ScreenUtils.dipToPx(4.0f);
                        int rightPadding = ScreenUtils.dipToPx(6.0f);
                        int type = roomItem.getTag_type();
                        switch (type){
                            case 1:
                                recoHolder.tagLayout.setVisibility(View.VISIBLE);
                                recoHolder.tagLayout.setBackgroundResource(R.drawable.shape_live_tag1);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                    recoHolder.tagLayout.setPaddingRelative(leftPadding, 0, rightPadding, 0);
                                else
                                    recoHolder.tagLayout.setPadding(leftPadding, 0, rightPadding, 0);
                                recoHolder.tagIconView.setVisibility(View.VISIBLE);
                                recoHolder.tagTextView.setText(roomItem.getTag());
                                break;
                            case 2:
                                recoHolder.tagLayout.setVisibility(View.VISIBLE);
                                recoHolder.tagLayout.setBackgroundResource(R.drawable.shape_live_tag2);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                    recoHolder.tagLayout.setPaddingRelative(leftPadding, 0, rightPadding, 0);
                                else
                                    recoHolder.tagLayout.setPadding(leftPadding, 0, rightPadding, 0);
                                recoHolder.tagIconView.setVisibility(View.GONE);
                                recoHolder.tagTextView.setText(roomItem.getTag());
                                break;
                            case 3:
                                recoHolder.tagLayout.setVisibility(View.VISIBLE);
                                recoHolder.tagLayout.setBackgroundResource(R.drawable.shape_live_tag1);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                    recoHolder.tagLayout.setPaddingRelative(leftPadding, 0, rightPadding, 0);
                                else
                                    recoHolder.tagLayout.setPadding(leftPadding, 0, rightPadding, 0);
                                recoHolder.tagIconView.setVisibility(View.GONE);
                                recoHolder.tagTextView.setText(roomItem.getTag());
                                break;
                            default:
                                recoHolder.tagLayout.setVisibility(View.GONE);
                                recoHolder.tagTextView.setText("");
                                break;
                        }
                    }else{
                        recoHolder.tagLayout.setVisibility(View.GONE);
                        recoHolder.tagTextView.setText("");
                    }
                }

                // Nick styling is applied on every bind, for songs and rooms alike: 13.33dp text,
                // at most 5 ems, in black.
                TextView nickView = recoHolder.nickLayout.getNickTextView();
                nickView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
                nickView.setMaxEms(5);
                nickView.setTextColor(this.context.getResources().getColor(R.color.black));
                // With showRank on, positions 0 to 2 use a drawable looked up by name, rank_1 to
                // rank_3, with empty text. Positions 3 to 98 show position plus one on rank_other,
                // so position 10 shows 11. From position 99 on, or with showRank off, the badge is
                // hidden.
                if(position < 3 && showRank) {
                    recoHolder.rankView.setVisibility(View.VISIBLE);
                    recoHolder.rankView.setText("");
                    String imgName = "rank_" + (position + 1);
                    int resId = this.context.getResources()
                            .getIdentifier(imgName, "drawable", this.context.getPackageName());
                    recoHolder.rankView.setBackgroundResource(resId);
                }else if (position < 99  && showRank){
                    recoHolder.rankView.setVisibility(View.VISIBLE);
                    recoHolder.rankView.setText(String.valueOf(position + 1));
                    recoHolder.rankView.setBackgroundResource(R.drawable.rank_other);
                } else {
                    recoHolder.rankView.setVisibility(View.GONE);
                }

                // Room cards hide the song name and the chorus tag, reset the portrait and the
                // identity, and show the room's user count in the count field.
                if (isShowRoom) {
                    //show room
                    recoHolder.modeTagView.setVisibility(View.VISIBLE);
                    recoHolder.songNameView.setVisibility(View.GONE);
                    recoHolder.chorusTagView.setVisibility(View.GONE);
                    recoHolder.portraitView.setImageBitmap(null);
                    recoHolder.nickLayout.setIdentity(0);

                    recoHolder.listenCountView.setText(""+roomItem.getUsers());

                    if(roomItem.isLiving()){
                        //直播时显示主播头像
                        ImageLoader.getInstance().displayImage(roomItem.getAnchorAvatar(),
                                recoHolder.portraitCoverSmall, HSingApplication.optionsListBg);
                    }else{
                        // Rooms that are not live show their own picture. Both cases load through
                        // the 128 px target.
                        ImageLoader.getInstance().displayImage(roomItem.getPic_url(),
                                recoHolder.portraitCoverSmall, HSingApplication.optionsListBg);
                    }
                    // The mode tag is chosen in this order: pk equal to 1 first, then radio, then
                    // live, and otherwise the sing icon. So a live PK room shows the PK icon.
                    if(roomItem.getPk() == 1){
                        recoHolder.modeTagView.setBackgroundResource(R.drawable.home_pk);
                    } else if (roomItem.isRadio()) {
                        recoHolder.modeTagView.setBackgroundResource(R.drawable.home_voice);
                    } else if (roomItem.isLiving()) {
                        recoHolder.modeTagView.setBackgroundResource(R.drawable.home_live);
                    } else {
                        recoHolder.modeTagView.setBackgroundResource(R.drawable.home_sing);
                    }
                    recoHolder.mvPlayView.setVisibility(View.GONE);

                } else {
                    //show song item
                    recoHolder.modeTagView.setVisibility(View.GONE);
                    // Song cards show the identity, song name and listen count. The chorus tag is
                    // hidden and the portrait cleared here, and the branches below may show the
                    // tag again.
                    recoHolder.nickLayout.setIdentity(songItem.mUserInfo.mIdentity);
                    recoHolder.songNameView.setVisibility(View.VISIBLE);
                    recoHolder.songNameView.setText(songItem.mSong.getSongName());
                    recoHolder.listenCountView.setText("" + songItem.mListenCount);
                    recoHolder.chorusTagView.setVisibility(View.GONE);
                    recoHolder.portraitView.setImageBitmap(null);
                    // Mode 1 marks a chorus and is checked before type 1. A chorus of type 1 gets
                    // the MV chorus tag and the MV cover, but no play icon. Type 1 on its own gets
                    // the MV tag, the MV cover and the play icon. Anything else shows the singer's
                    // head image. Covers load through the 256 px target.
                    if(songItem.mMode == 1){
                        recoHolder.chorusTagView.setVisibility(View.VISIBLE);
                        recoHolder.chorusTagView.setBackgroundResource(R.drawable.tag_chorus);
                        recoHolder.chorusTagView.setText(R.string.chorus);
                        recoHolder.mvPlayView.setVisibility(View.GONE);
                        if(songItem.mType == 1) {
                            recoHolder.chorusTagView.setBackgroundResource(R.drawable.tag_chorus_mv);
                            recoHolder.chorusTagView.setText(R.string.mv_chorus);
                            ImageLoader.getInstance().displayImage(songItem.mMVCover,
                                    recoHolder.portraitCover, HSingApplication.optionsListBg);
                        } else {
                            ImageLoader.getInstance().displayImage(songItem.mUserInfo.getMiddleHeadImg(),
                                    recoHolder.portraitCover, HSingApplication.optionsListBg);
                        }
                    } else if(songItem.mType == 1){
                        recoHolder.chorusTagView.setVisibility(View.VISIBLE);
                        recoHolder.chorusTagView.setBackgroundResource(R.drawable.tag_mv2);
                        recoHolder.chorusTagView.setText(R.string.mv);
                        ImageLoader.getInstance().displayImage(songItem.mMVCover,
                                recoHolder.portraitCover, HSingApplication.optionsListBg);
                        recoHolder.mvPlayView.setVisibility(View.VISIBLE);
                    }else{
                        ImageLoader.getInstance().displayImage(songItem.mUserInfo.getMiddleHeadImg(),
                                recoHolder.portraitCover, HSingApplication.optionsListBg);
                        recoHolder.mvPlayView.setVisibility(View.GONE);
                    }
                }

                // Tagged the same way as the duet card.
                if(itemClickListener != null){
                    holder.itemView.setTag(position);
                    holder.itemView.setOnClickListener(this);
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        itemClickListener.onItemClick(v, position, sectionId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1: //合唱
                view = inflater.inflate(R.layout.item_in_reco_module2, parent, false);
                return new DuetViewHolder(view);
            case 2:
                view = inflater.inflate(R.layout.item_in_reco_module, parent, false);
                return new RecoViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.item_in_reco_module, parent, false);
                view.getLayoutParams().width = ScreenUtils.dipToPx(96.0f);
                return new RecoViewHolder(view);
            default:
                break;
        }
        return null;
    }

    /**
     * Clearing the room list makes songs the active list, and null data leaves the section empty.
     * spanCount 1 selects the duet card. notifyDataSetChanged rebinds every item, so position tags
     * and ranks follow the new data.
     */
    public void setSongData(ArrayList<SongFriendsCircleItem> data, int sectionId, int spanCount, boolean showRank){
        this.sectionId = sectionId;
        this.songItems.clear();
        this.roomItems.clear();

        if(data != null)
            this.songItems.addAll(data);
        this.spanCount = spanCount;
        this.isDuet = (spanCount == 1);
        this.showRank = showRank;

        notifyDataSetChanged();
    }

    /**
     * Replaces the section with rooms and empties the song list; null data leaves the section
     * empty. spanCount 1 does not select the duet layout for rooms.
     */
    public void setRoomData(ArrayList<KRoom> data, int sectionId, int spanCount, boolean showRank){
        this.sectionId = sectionId;
        this.songItems.clear();
        this.roomItems.clear();

        if(data != null)
            this.roomItems.addAll(data);
        this.spanCount = spanCount;
        this.isDuet = (spanCount == 1);
        this.showRank = showRank;

        notifyDataSetChanged();
    }

    /**
     * Holds the views of a song or room card. The portrait size is chosen from the adapter's
     * spanCount when the holder is created, so a recycled holder keeps that size even if a later
     * setter changes spanCount.
     */
    public class RecoViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout portraitLayout;
        private RoomImageSizeTarget portraitCover;
        private RoomImageSizeTarget portraitCoverSmall;
        private ImageView mvPlayView;
        private TextView listenCountView;
        private RoundImageView1 portraitView;

        protected RelativeLayout tagLayout;
        protected ImageView tagIconView;
        protected TextView tagTextView;
        protected NickLayout nickLayout;
        protected TextView rankView;
        protected TextView songNameView;
        protected TextView chorusTagView;
        protected ImageView headphoneView;
        protected ImageView modeTagView;

        public RecoViewHolder(View view) {
            super(view);
            portraitLayout = (RelativeLayout) view.findViewById(R.id.item_in_module_portrait_rl);
            listenCountView = (TextView) view.findViewById(R.id.item_in_module_num);
            headphoneView = (ImageView) view.findViewById(R.id.item_in_module_headphone);
            songNameView = (TextView) view.findViewById(R.id.item_in_module_songname);
            mvPlayView = (ImageView) view.findViewById(R.id.mv_cover_play);
            portraitView = (RoundImageView1) view.findViewById(R.id.item_in_module_portrait);
            portraitView.setBorder(0.33f, context.getResources().getColor(R.color.bg_color));
            portraitView.setType(1);
            portraitView.setBorderRadius(4.0f);
            // Both image targets wrap this same portrait view. They request images of 256 by 256
            // and 128 by 128 pixels; binding uses the larger for songs and the smaller for rooms.
            portraitCover = new RoomImageSizeTarget(portraitView, new ImageSize(256, 256));
            portraitCoverSmall = new RoomImageSizeTarget(portraitView, new ImageSize(128, 128));

            chorusTagView = (TextView) view.findViewById(R.id.chorus_tag);

            //label
            tagLayout = (RelativeLayout) view.findViewById(R.id.tag_rl);
            tagIconView = (ImageView) view.findViewById(R.id.tag_iv);
            tagTextView = (TextView) view.findViewById(R.id.tag_tv);

            nickLayout = (NickLayout) view.findViewById(R.id.nick_layout);

            rankView = (TextView)view.findViewById(R.id.rank_tv);

            modeTagView = (ImageView)view.findViewById(R.id.item_in_module_modetag);

            // Grids of 4 or more columns get a fixed 98 by 96 dp portrait with 2dp start padding,
            // instead of the square sizing done during binding.
            if(spanCount >= 4){
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) portraitLayout.getLayoutParams();
                params.width = ScreenUtils.dipToPx(98.0f);
                params.height = ScreenUtils.dipToPx(96.0f);
                portraitLayout.setLayoutParams(params);
                portraitLayout.requestLayout();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    portraitLayout.setPaddingRelative(ScreenUtils.dipToPx(2.0f), 0, 0, 0);
                else
                    portraitLayout.setPadding(ScreenUtils.dipToPx(2.0f), 0, 0, 0);
            }
        }
    }

    /**
     * Holds the chorus card with two portraits. Each portrait has its own 72 by 72 pixel image
     * target and a 2.0 ring in bg_color.
     */
    public class DuetViewHolder extends RecyclerView.ViewHolder {

        private TextView listenCountView;
        private RoundImageView portraitView1;
        private RoundImageView portraitView2;
        private RoomImageSizeTarget portraitCover1;
        private RoomImageSizeTarget portraitCover2;
        private TextView songNameView;
        private TextView userNamesView;

        public DuetViewHolder(View view) {
            super(view);
            portraitView1 = (RoundImageView) view.findViewById(R.id.portrait_iv1);
            portraitView2 = (RoundImageView) view.findViewById(R.id.portrait_iv2);
            portraitCover1 = new RoomImageSizeTarget(portraitView1, new ImageSize(72, 72));
            portraitCover2 = new RoomImageSizeTarget(portraitView2, new ImageSize(72, 72));
            songNameView = (TextView) view.findViewById(R.id.song_name);
            userNamesView = (TextView) view.findViewById(R.id.user_names);
            listenCountView = (TextView) view.findViewById(R.id.song_listen);
            portraitView1.setRing(2.0f, context.getResources().getColor(R.color.bg_color));
            portraitView2.setRing(2.0f, context.getResources().getColor(R.color.bg_color));
        }
    }

    /**
     * Receives the clicked item view, the position tagged on it, and the section id from the last
     * setter call.
     */
    public interface OnItemClickListener{
        public void onItemClick(View view, int position, int sectionID);
    }

}
