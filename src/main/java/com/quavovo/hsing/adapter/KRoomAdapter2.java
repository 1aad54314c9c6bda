/*
 * Binds room entries into RecyclerView cards, using one of two card layouts chosen by mode. Each
 * bind first resets every optional badge on the reused holder. It then fills the card along one of
 * two paths, radio rooms or other rooms, and finally sets the activity tag and a click handler
 * that posts the room on the app EventBus. Cover images load through a sized target with shared
 * display options. When a holder is recycled, its cover bitmap is freed unless it is the shared
 * loading placeholder.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.RoomImageSizeTarget;

import java.util.ArrayList;
import java.util.Locale;

public class KRoomAdapter2 extends BaseLoadMoreAdapter<KRoom> {

    private Context mContext;
    /**
     * Chooses the card layout: 0 picks the room card and any other value picks the talk card. The
     * boolean constructor never assigns it, so it stays 0 there.
     */
    private int mode;

    public KRoomAdapter2(ArrayList<KRoom> items, Context context, int mode) {
        // Delegates to set the items and the context, then sets mode, which the other constructor
        // leaves at 0.
        this(items, context, true);
        this.mode = mode;
    }

    public KRoomAdapter2(ArrayList<KRoom> items, Context context, boolean isVoiceMode) {
        setItems(items);
        mContext = context;
    }

    @Override
    protected int getItemType(int position) {
        // Every position reports the same constant, so all cards share one view type.
        return -101;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // The holder's second argument picks the live badge text: 1 for the room card, 2 for the
        // talk card.
        if (mode == 0) {
            viewHolder = new KRoomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_khot_kroom, parent, false),1);
        } else {
            viewHolder = new KRoomViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_khot_talk, parent, false),2);
        }

        return viewHolder;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final KRoom item = getItem(position);
        KRoomViewHolder viewHolder = (KRoomViewHolder) holder;
        if (item != null) {
            Country country;
            int coverWidthHeight;
            // Two cards plus 33.33dp of spacing fill the screen width. For example, if the width
            // is 1080px and dipToPx(33.33f) returns 100, each cover is (1080 - 100) / 2 = 490px
            // high. Only the height is set here.
            coverWidthHeight = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(33.33f))/2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.coverImage.getLayoutParams();
            layoutParams.height = coverWidthHeight;
            // A new layout is requested so the changed height also applies to reused holders.
            viewHolder.coverImage.requestLayout();

            // Holders are reused, so every optional badge is reset here and each branch below
            // turns on only what applies to this item.
            viewHolder.lockImage.setVisibility(View.GONE);
            viewHolder.liveText.setVisibility(View.GONE);
            viewHolder.anchorNameText.setVisibility(View.GONE);
            viewHolder.tagLayout.setVisibility(View.GONE);
            viewHolder.shadowImage.setVisibility(View.GONE);
            viewHolder.talkTagText.setVisibility(View.INVISIBLE);
            viewHolder.listenCountText.setVisibility(View.INVISIBLE);
            viewHolder.modeTagText.setVisibility(View.GONE);

            // A zone of 0 hides the flag and clears its drawable, so a reused card drops the flag
            // of its earlier item.
            if (item.getCountryZone() == 0) {
                viewHolder.flagImage.setVisibility(View.GONE);
                viewHolder.flagImage.setImageDrawable(null);
            } else {
                viewHolder.flagImage.setVisibility(View.VISIBLE);
                country = CountryManager.getInstance().getCountry(item.getCountryZone());
                if (country != null) {
                    ImageLoader.getInstance().displayImage(country.url, viewHolder.flagImage);
                } else {
                    // Cancels any load still pending on this view, so a flag for the card's
                    // earlier item cannot arrive after it has been cleared.
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.flagImage);
                    viewHolder.flagImage.setImageDrawable(null);
                }
            }

            //电台
            if (item.isRadio()) {
                // Live radio rooms show the title, the anchor nick and the radio tag badge. The
                // others fall back to the room name and the owner nick.
                if (item.isLiving()) {
                    viewHolder.liveText.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setText(item.getTitle());
                    viewHolder.descText.setText(item.getAnchorNick());
                    viewHolder.talkTagText.setText(item.getRadio_tag());
                    viewHolder.talkTagText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.liveText.setVisibility(View.GONE);
                    viewHolder.titleText.setText(item.getRname());
                    viewHolder.descText.setText(item.getOwner_nick());
                }

                // 聊天室模式标签
                if(item.getMode() == 1){
                    viewHolder.modeTagText.setVisibility(View.VISIBLE);
                }
                // Radio cards show the user count in the listen badge, leave the online count
                // empty and always hide the PK label.
                viewHolder.listenCountText.setVisibility(View.VISIBLE);
                viewHolder.listenCountText.setText(String.valueOf(item.getUsers()));
                viewHolder.onlineCountText.setText("");
                viewHolder.pkModeText.setVisibility(View.GONE);

                //背景图
                ImageLoader.getInstance().displayImage(item.getPic_url(), viewHolder.coverTarget, HSingApplication.optionsRoomBg);
            } else {
                viewHolder.titleText.setText(item.getRname());
                // A null or empty intro shows the placeholder description instead.
                if (item.getIntro() != null && !item.getIntro().isEmpty()) {
                    viewHolder.descText.setText(item.getIntro());
                } else {
                    viewHolder.descText.setText(ResourceManager.getInstance().getString(R.string.no_kroom_desc));
                }
                viewHolder.onlineCountText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.online_num), item.getUsers()));
                // When the room is live, the anchor avatar replaces the room picture as the cover,
                // and the anchor name and shadow overlay appear.
                if (item.isLiving()) {
                    ImageLoader.getInstance().displayImage(item.getAnchorAvatar(), viewHolder.coverTarget, HSingApplication.optionsRoomBg);
                    viewHolder.liveText.setVisibility(View.VISIBLE);
                    viewHolder.anchorNameText.setVisibility(View.VISIBLE);
                    viewHolder.shadowImage.setVisibility(View.VISIBLE);
                    viewHolder.anchorNameText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.anchor_s), item.getAnchorNick()));
                } else {
                    ImageLoader.getInstance().displayImage(item.getPic_url(), viewHolder.coverTarget, HSingApplication.optionsRoomBg);
                    viewHolder.liveText.setVisibility(View.GONE);
                    viewHolder.anchorNameText.setVisibility(View.GONE);
                    viewHolder.shadowImage.setVisibility(View.GONE);
                }

                // Type 2 shows the lock and hides the live badge and anchor name set just above,
                // so this check must stay after the living branch. The shadow overlay keeps
                // whatever the living branch chose.
                if (item.getType() == 2) {
                    viewHolder.lockImage.setVisibility(View.VISIBLE);
                    viewHolder.liveText.setVisibility(View.GONE);
                    viewHolder.anchorNameText.setVisibility(View.GONE);
                } else {
                    viewHolder.lockImage.setVisibility(View.GONE);
                }

                // The PK label is set explicitly on both paths, because only the radio path hides
                // it otherwise.
                if(item.getPk() == 1){
                    viewHolder.pkModeText.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.pkModeText.setVisibility(View.GONE);
                }
            }

            // 活动标签
            if(!TextUtils.isEmpty(item.getTag())){
                // Start padding is 5.33dp and end padding 9.33dp, both converted to pixels. Types
                // 1 and 3 share the popularity background and differ only in whether the icon
                // shows; type 2 uses the activity background without the icon.
                int paddingH = ScreenUtils.dipToPx(5.33f);
                int paddingT = ScreenUtils.dipToPx(9.33f);
                switch (item.getTag_type()){
                    case 1:
                        viewHolder.tagLayout.setVisibility(View.VISIBLE);
                        viewHolder.tagLayout.setBackgroundResource(R.drawable.label_popularity);
                        // API 17 and later take start and end padding, so the tag mirrors in
                        // right-to-left layouts. Older versions set left and right padding
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            viewHolder.tagLayout.setPaddingRelative(paddingH,0,paddingT,0);
                        } else {
                            viewHolder.tagLayout.setPadding(paddingH,0,paddingT,0);
                        }
                        viewHolder.tagIcon.setVisibility(View.VISIBLE);
                        viewHolder.tagText.setText(item.getTag());
                        break;
                    case 2:
                        viewHolder.tagLayout.setVisibility(View.VISIBLE);
                        viewHolder.tagLayout.setBackgroundResource(R.drawable.label_activity);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            viewHolder.tagLayout.setPaddingRelative(paddingH,0,paddingT,0);
                        } else {
                            viewHolder.tagLayout.setPadding(paddingH,0,paddingT,0);
                        }
                        viewHolder.tagIcon.setVisibility(View.GONE);
                        viewHolder.tagText.setText(item.getTag());
                        break;
                    case 3:
                        viewHolder.tagLayout.setVisibility(View.VISIBLE);
                        viewHolder.tagLayout.setBackgroundResource(R.drawable.label_popularity);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            viewHolder.tagLayout.setPaddingRelative(paddingH,0,paddingT,0);
                        } else {
                            viewHolder.tagLayout.setPadding(paddingH,0,paddingT,0);
                        }
                        viewHolder.tagIcon.setVisibility(View.GONE);
                        viewHolder.tagText.setText(item.getTag());
                        break;
                    // An unknown tag type hides the tag and clears its text, the same as an empty
                    // tag does.
                    default: {
                        viewHolder.tagLayout.setVisibility(View.GONE);
                        viewHolder.tagText.setText("");
                    }
                    break;
                }
            } else {
                viewHolder.tagLayout.setVisibility(View.GONE);
                viewHolder.tagText.setText("");
            }


            // The info block is shown for every non-null item, and nothing in this adapter hides
            // it.
            viewHolder.infoLayout.setVisibility(View.VISIBLE);

            viewHolder.itemLayout.setTag(position);
            // A new listener is made on each bind and captures this item, so a click delivers the
            // item bound at that time without reading the position tag. It posts event 6601 with
            // the item as payloadH and a Bundle holding the item under extra_kroom_info as
            // payloadI.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("extra_kroom_info", item);
                    EventBus.EventMessage eventMessage = new EventBus.EventMessage(6601);
                    eventMessage.payloadH = item;
                    eventMessage.payloadI = bundle;
                    EventBus.getInstance().post(eventMessage);
                }
            });
        }
    }

    @Override
    public void onRecycleItem(RecyclerView.ViewHolder item) {
        KRoomViewHolder viewHolder = (KRoomViewHolder) item;
        Drawable drawable = viewHolder.coverImage.getDrawable();
        // The drawable is detached first so the ImageView never draws a bitmap after it has been
        // recycled.
        viewHolder.coverImage.setImageDrawable(null);
        // The placeholder is read from the shared display options. This cast expects the loading
        // image to be a BitmapDrawable.
        Bitmap defaultBitmap = ((BitmapDrawable)HSingApplication.optionsRoomBg.getImageOnLoading(HSingApplication.getInstance().getResources())).getBitmap();
        if(null != drawable && drawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            // The bitmap taken from optionsRoomBg is shared by many rows and is never
            // recycled. Only other bitmaps are.
            if(null != bitmap && bitmap != defaultBitmap){
                bitmap.recycle();
            }
        }
    }

    /**
     * Holds the card's views, found once per inflated card; the type argument only changes the
     * live badge text.
     */
    public class KRoomViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;

        RelativeLayout infoLayout;
        ImageView coverImage;
        RoomImageSizeTarget coverTarget;
        TextView titleText;        // 标题
        TextView onlineCountText;  // 在线人数

        TextView liveText;         // 直播中
        TextView anchorNameText;   // 主播名字
        ImageView shadowImage;     // 遮罩

        LinearLayout tagLayout; // 活动标签
        ImageView tagIcon; // 标签小图标
        TextView tagText;  // 标签文本
        TextView descText;  // 简介
        ImageView lockImage; // 锁
        ImageView flagImage; // 国旗
        TextView talkTagText; // 电台模式聊天室标签
        TextView listenCountText;// 收听人数

        TextView modeTagText;// 聊天室标签
        TextView pkModeText;// pk 模式标签


        public KRoomViewHolder(View itemView, int type) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.hot_layout);
            infoLayout = (RelativeLayout) itemView.findViewById(R.id.k_hot_room_info_layout);
            coverImage = (ImageView) itemView.findViewById(R.id.hot_room_cover_iv);
            // Cover loads go through this target, created with a 360 by 360 image size, rather
            // than straight to the ImageView.
            coverTarget = new RoomImageSizeTarget(coverImage, new ImageSize(360, 360));
            liveText = (TextView) itemView.findViewById(R.id.live_tv);
            // Type 1 gets the live text and type 2 the in-show text. Any other value leaves the
            // layout's own text.
            if (type == 1) {
                liveText.setText(ResourceManager.getInstance().getString(R.string.live));
            } else if (type == 2) {
                liveText.setText(ResourceManager.getInstance().getString(R.string.inshow));
            }
            tagLayout = (LinearLayout) itemView.findViewById(R.id.tag_rl);
            tagIcon = (ImageView) itemView.findViewById(R.id.tag_iv);
            tagText = (TextView) itemView.findViewById(R.id.tag_tv);
            shadowImage = (ImageView) itemView.findViewById(R.id.shadow_iv);
            anchorNameText = (TextView) itemView.findViewById(R.id.live_name);
            titleText = (TextView) itemView.findViewById(R.id.hot_room_name_tv);
            onlineCountText = (TextView) itemView.findViewById(R.id.room_online_count_tv);
            descText = (TextView) itemView.findViewById(R.id.hot_room_desc_tv);
            lockImage = (ImageView) itemView.findViewById(R.id.hot_room_lock_iv);
            flagImage = (ImageView) itemView.findViewById(R.id.hot_room_flag_iv);
            talkTagText = (TextView) itemView.findViewById(R.id.hot_room_talk_tag);
            listenCountText = (TextView) itemView.findViewById(R.id.hot_room_listen_count);
            modeTagText = (TextView) itemView.findViewById(R.id.hot_room_mode_tag);
            // The mode and PK labels get fixed text once here, and binding only toggles their
            // visibility.
            modeTagText.setText(ResourceManager.getInstance().getString(R.string.mode_multiple));

            pkModeText = (TextView) itemView.findViewById(R.id.hot_room_pk_mode);
            pkModeText.setText(ResourceManager.getInstance().getString(R.string.pkMode));
        }
    }
}
